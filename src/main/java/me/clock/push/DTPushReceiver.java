/*
 * Handles events from the push library. A successful bind sets the stored bind flag and, while a
 * session exists, posts the device's push user id and channel id to the server on a background
 * task through PushInfo; an unbind clears the flag. A pass-through message is parsed as JSON. A
 * private message (type 1) is handed to every registered EventHandler, and the settings then
 * decide whether a notification is shown, unless it came from the user of the open chat. Tapping a
 * notification reopens the screen for its type through getIntent, the same mapping
 * showNotification uses, and both message paths do nothing without a logged-in session.
 */
package me.clock.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import me.clock.core.DTApplicationContext;
import me.clock.core.DTAsyncTask;
import me.clock.core.DTCallBack;
import me.clock.core.DTException;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.db.DTSqlite;
import me.clock.main.view.DTMainActivity;
import me.clock.msg.DTFollowMsgActivity;
import me.clock.msg.DTMsgActivity;
import me.clock.msg.DTPersonActivity;
import me.clock.msg.DTReplyMsgActivity;
import me.clock.util.DTFileNameUtil;
import me.clock.util.DTLog;
import me.zenroria.R;

/**
 * 百度推送接收：绑定后把推送 id 告诉服务器；透传消息 {"type":"1","from_user_id":"12","text":"…"}
 * （type 1 私信，2 关注，3 叫醒声音，5 回复；from_user_id 发送者的用户 id；两者都按 getString 读，
 * 与聊天页 DTPersonActivity 读的一样）：私信交给打开的聊天页，其余或没有打开的聊天页时按设置显示通知。
 */
public class DTPushReceiver extends FrontiaPushMessageReceiver {

	/** A screen that wants the raw push text while it is shown (the open chat). */
	public interface EventHandler {
		void onMessage(String message);
	}

	/**
	 * Static, so a handler added by any screen stays in the list until it is removed. A type 1
	 * message skips its notification only when this list is not empty.
	 */
	public static ArrayList<EventHandler> ehList = new ArrayList<EventHandler>();

	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		DTLog.error("onBind errorCode=" + errorCode + " userId=" + userId + " channelId=" + channelId);
		// Only errorCode 0 counts as a successful bind; any other code leaves the stored flag as
		// it was.
		if (errorCode == 0) {
			Utils.setBind(context, true);
			// Only a logged-in user can be told apart by the server.
			if (DTSqlite.getInstance().getSession() != null) {
				// executeOnExecutor exists from API 11 on, so older versions fall back to execute.
				// The two ids are given in the order PushInfo reads them, params[0] then
				// params[1].
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new DTAsyncTask(new PushInfo()).executeOnExecutor(DTApplicationContext.EXECUTOR, userId, channelId);
				} else {
					new DTAsyncTask(new PushInfo()).execute(userId, channelId);
				}
			}
		}
	}

	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		if (errorCode == 0) {
			Utils.setBind(context, false);
		}
	}

	@Override
	public void onSetTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {
	}

	@Override
	public void onDelTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {
	}

	@Override
	public void onListTags(Context context, int errorCode,
			List<String> tags, String requestId) {
	}

	@Override
	public void onMessage(Context context, String message,
			String customContentString) {
		DTLog.error("透传消息 message=\"" + message + "\" customContentString=" + customContentString);
		// Messages for a device with no logged-in user are dropped, not shown.
		if (TextUtils.isEmpty(message) || DTSqlite.getInstance().getSession() == null) {
			return;
		}
		try {
			JSONObject json = new JSONObject(message);
			// A missing "type" throws JSONException and a non-numeric one throws
			// NumberFormatException. Both are caught below, and the message is then dropped
			// without a notification.
			int type = Integer.parseInt(json.getString("type"));
			// A private message goes to the open chat, which refreshes itself; one from its own
			// user needs no notification.
			if (type == 1 && !ehList.isEmpty()) {
				for (EventHandler handler : ehList) {
					handler.onMessage(message);
				}
				// from_user_id is read only here, after the handlers have run. For example, with
				// the chat open to user 12, a message from "12" shows no notification, while one
				// from "7" still notifies. A missing id throws here, so no notification is shown
				// either.
				if (Integer.parseInt(json.getString("from_user_id")) == DTPersonActivity.getToUserId()) {
					return;
				}
			}
			// optString gives "" for a missing text, so showNotification falls back to that type's
			// default text.
			showNotification(context, type, json.optString("text"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
		if (TextUtils.isEmpty(customContentString) || DTSqlite.getInstance().getSession() == null) {
			return;
		}
		try {
			JSONObject json = new JSONObject(customContentString);
			// An unknown type gives a null intent, so the tap opens nothing.
			Intent intent = getIntent(context, Integer.parseInt(json.getString("type")));
			if (intent != null) {
				context.startActivity(intent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/** The screen a notification of this type opens: 1 messages, 2 follows, 3 home, 5 replies. */
	private Intent getIntent(Context context, int type) {
		Class<?> target;
		switch (type) {
		case 1:
			target = DTMsgActivity.class;
			break;
		case 2:
			target = DTFollowMsgActivity.class;
			break;
		case 3:
			target = DTMainActivity.class;
			break;
		case 5:
			target = DTReplyMsgActivity.class;
			break;
		default:
			return null;
		}
		Intent intent = new Intent(context, target);
		// The context here is the receiver's, not an activity's, so the new activity needs its own
		// task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Shows the notification the settings allow: notify_person for private messages, notify_follow
	 * for follows, notify_voice for wake-up voices sent to me, notify_reply for replies.
	 */
	private void showNotification(Context context, int type, String text) {
		SharedPreferences set = context.getSharedPreferences(DTFileNameUtil.CLOCK_SET, Context.MODE_PRIVATE);
		String key;
		String defaultText;
		switch (type) {
		case 1:
			key = DTFileNameUtil.NOTIFY_PERSON;
			defaultText = "你收到一条新私信";
			break;
		case 2:
			key = DTFileNameUtil.NOTIFY_FOLLOW;
			defaultText = "有人关注了你";
			break;
		case 3:
			key = DTFileNameUtil.NOTIFY_VOICE;
			defaultText = "好友给你录了一段叫醒声音";
			break;
		case 5:
			key = DTFileNameUtil.NOTIFY_REPLY;
			defaultText = "你的声音有新的回复";
			break;
		default:
			return;
		}
		// Each setting defaults to true, so a type notifies until the user turns its setting off.
		if (!set.getBoolean(key, true)) {
			return;
		}
		// The request code is the type, as is the notify id below, so each type keeps its own
		// pending intent. Types that reach here are the four getIntent maps, so the intent is
		// never null.
		PendingIntent pending = PendingIntent.getActivity(context, type,
				getIntent(context, type), PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.dt_icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(TextUtils.isEmpty(text) ? defaultText : text)
				.setContentIntent(pending)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification per type; a newer one replaces the older.
		manager.notify(type, notification);
	}

	/** Tells the server this device's push ids for the logged-in user. */
	class PushInfo implements DTCallBack {

		@Override
		public Object onCallBackStart(Object... params) {
			try {
				// On DTException the task returns null. onCallBackFinish ignores the result, so a
				// failed post is not retried until the next bind.
				return DTHttpClient.postinfo("post", DTHttpUrl.PUSH_INFO,
						new String[] { "push_user_id", "channel_id" },
						new Object[] { params[0], params[1] });
			} catch (DTException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onCallBackFinish(Object result) {
		}
	}
}
