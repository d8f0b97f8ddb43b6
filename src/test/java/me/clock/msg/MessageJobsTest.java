/*
 * Drives the app's messaging under Robolectric against the stub server. It covers the inbox with
 * its unread marks and paging, and a chat that loads older pages, sends text and voice, and copies
 * text. It also covers voices recorded with no mounted card, a chat brought back from under
 * another, and pushes that refresh the open chat or raise notifications. Each test creates its
 * users with user, which leaves the newest one logged in, and posts data through DTHttpClient as
 * that user. It then switches with as before opening screens. The helpers read the server back
 * through the same client (newest, voices), fake touches on lists and the record button, and send
 * the push service's broadcast.
 */
package me.clock.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import me.clock.DTTestBase;
import me.clock.center.view.DTCenterMeNewActivity;
import me.clock.center.view.DTCenterOtherNewActivity;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.LoginUser;
import me.clock.core.model.Msg;
import me.clock.core.model.PersonMsg;
import me.clock.db.DTSqlite;
import me.clock.main.view.DTMainActivity;
import me.clock.push.DTPushReceiver;
import me.clock.record.view.DTOtherRecordReplyListActivity;
import me.clock.util.DTFileNameUtil;
import me.clock.util.view.DTListView;
import me.zenroria.R;
import stub.server.StubServer;

public class MessageJobsTest extends DTTestBase {

	/** Screens a test leaves open are never paused, so they would stay on the push receiver's list. */
	@After
	public void dropOpenChats() {
		// Clearing the list after every test means each test starts with no chat registered with
		// the push receiver.
		DTPushReceiver.ehList.clear();
	}

	@Test
	public void messagesShowUnreadNoticesAndThreadsPageByPageAndOpenTheirScreens() throws Exception {
		// The sound is posted as me and read back from me's record list to get its id, which the
		// reply below needs.
		LoginUser me = user("13900000001", "阿明");
		post(DTHttpUrl.VOICE_TO_SERVER, "sound_address_mp3", "http://cdn.alarmsvc.example/a.mp3", "sound_duration", 5,
				"is_privated", 0);
		int sound = new JSONObject(DTHttpClient.getinfo("get", String.format(DTHttpUrl.MY_RECORD_LIST, id(me)),
				new String[] { "page" }, new String[] { "0" })).getJSONArray("clock_push_list").getJSONObject(0).getInt("id");
		user("13900000002", "小红");
		post(DTHttpUrl.FOLLOW, "to_user_id", id(me));
		post(DTHttpUrl.SOUND_REPLY, "sound_id", sound, "text", "好听");
		// 21 senders, with phones 13900000110 to 13900000130, give 21 threads: one more than the
		// first page holds. That leaves the footer a second page to load. Each user call logs the
		// new sender in before the post.
		for (int i = 0; i < 21; i++) {
			user("139000001" + (10 + i), "朋友" + i);
			post(DTHttpUrl.SEND_PERSON_MSG, "to_user_id", id(me), "type", 0, "message", "早" + i);
		}
		// Switches back to me, so the screens load me's inbox.
		as(me);

		Activity center = open(DTCenterMeNewActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				DTCenterMeNewActivity.class));
		click(center, R.id.center_msg_btn);
		Activity inbox = openNext();
		DTListView list = (DTListView) inbox.findViewById(R.id.dt_list);
		// The first two data rows are the reply and follow notices, then the threads, so one page
		// gives 2 + 20 rows.
		waitFor("the first page of threads", () -> rows(list) == 2 + 20);
		waitFor("the unread marks", () -> sign(list, 1) && sign(list, 2));
		// The footer loads the next page.
		row(list, list.getAdapter().getCount() - 1).performClick();
		waitFor("the second page of threads", () -> rows(list) == 2 + 21);
		// The last row holds the first friend's message, so threads run newest first and row 3 is
		// the last friend, whose chat title is checked below.
		assertEquals("早0", ((Msg) list.getAdapter().getItem(2 + 21)).getText());

		clickRow(list, 1);
		Activity replies = openNext();
		DTListView replyList = (DTListView) replies.findViewById(R.id.dt_list);
		waitFor("the reply notice", () -> rows(replyList) == 1);
		clickRow(replyList, 1);
		assertEquals(DTOtherRecordReplyListActivity.class.getName(), nextActivityName());

		clickRow(list, 2);
		Activity follows = openNext();
		DTListView followList = (DTListView) follows.findViewById(R.id.dt_list);
		waitFor("the follow notice", () -> rows(followList) == 1);
		clickRow(followList, 1);
		assertEquals(DTCenterOtherNewActivity.class.getName(), nextActivityName());

		clickRow(list, 3);
		Activity chat = openNext();
		assertEquals("朋友20", ((TextView) chat.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void aChatLoadsOlderPagesSendsTextAndVoiceOfTwoSecondsAndCopiesText() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LoginUser me = user("13900000021", "阿明");
		LoginUser friend = user("13900000022", "小红");
		for (int i = 0; i < 25; i++) {
			post(DTHttpUrl.SEND_PERSON_MSG, "to_user_id", id(me), "type", 0, "message", "第" + i + "条");
		}
		// The first load fails (the server doesn't know the session); a pull tries it again.
		DTSqlite.getInstance().insertUser(me.getUser(), "00000000000000000000000000000000");
		DTPersonActivity.interActivity(Robolectric.setupActivity(Activity.class), friend.getUser());
		Activity chat = openNext();
		DTListView list = (DTListView) chat.findViewById(R.id.list);
		waitFor("the refusal", () -> "请先登录".equals(lastToast()));
		// The sleep and idle let the failed load finish before the real session is restored, so
		// the pull below is what loads the first page.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		as(me);
		pullDown(list);
		// A page holds 20 messages, oldest at the top, so the newest one sits at position 20.
		waitFor("the newest page", () -> rows(list) == 20);
		assertEquals("第24条", item(list, 20).getText());
		pullDown(list);
		// The second pull puts the five older messages on top, giving 25 rows with the oldest at
		// position 1.
		waitFor("the older page", () -> rows(list) == 25);
		assertEquals("第0条", item(list, 1).getText());

		((TextView) chat.findViewById(R.id.person_et_text)).setText("在吗\n\n");
		// The text was typed with trailing newlines. The bubble at row 26 is checked at once,
		// before any idle or wait, and shows the text without them.
		click(chat, R.id.person_send_button);
		assertEquals("在吗", item(list, 26).getText());
		waitFor("the text on the server", () -> newest(friend).optString("text").equals("在吗"));

		// The listener is called directly with row 26. The copy button of the dialog it opens must
		// put that bubble's text on the clipboard.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 26), 26, 26);
		ShadowDialog.getLatestDialog().findViewById(R.id.copy).performClick();
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("在吗", clipboard.getText().toString());

		// Switches input to voice, which must make the record button visible.
		click(chat, R.id.person_send_type);
		View record = chat.findViewById(R.id.person_recoder_btn);
		assertEquals(View.VISIBLE, record.getVisibility());
		// A one-second press gives the too-short toast and adds no row. A two-second press adds
		// row 27, which reaches the server with duration 2 and an address under the media host.
		hold(record, 1000);
		assertEquals(chat.getString(R.string.sound_time_short), lastToast());
		assertEquals(26, rows(list));
		hold(record, 2000);
		assertEquals(27, rows(list));
		waitFor("the voice on the server", () -> newest(friend).optInt("type") == 1);
		assertTrue(newest(friend).getString("sound_address").startsWith("http://media.example/"));
		assertEquals(2, newest(friend).getInt("sound_duration"));
		// A second take must get its own file name, or it would overwrite the first one's audio.
		hold(record, 2000);
		assertEquals(28, rows(list));
		assertNotEquals("two voice messages share a file", item(list, 27).getSound_address(),
				item(list, 28).getSound_address());
	}

	@Test
	public void voicesRecordedBackToBackWithoutAMountedCardAreEachSentWithTheirOwnTake() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		LoginUser friend = user("13900000051", "小红");
		user("13900000052", "阿明");
		// The last user call leaves the second user logged in, who then opens the chat with the
		// friend.
		Activity chat = openChat(friend);
		click(chat, R.id.person_send_type);
		View record = chat.findViewById(R.id.person_recoder_btn);
		// The second press starts before the first voice's upload has begun.
		take(record, "take one");
		// take never idles the looper, so the second press happens before the first voice's upload
		// has started. The idle then runs both uploads.
		take(record, "take two");
		shadowOf(Looper.getMainLooper()).idle();
		waitFor("both voices on the server", () -> voices(friend).size() == 2);
		// Compared as sets, so the order in which the server lists the two voices does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("take one", "take two")), new HashSet<String>(voices(friend)));

		// A press whose take was never written is not sent, and the chat says so.
		take(record, null);
		waitFor("the notice", () -> chat.getString(R.string.net_error).equals(lastToast()));
		assertEquals(2, voices(friend).size());

		// Android recreates the chat after the process was killed.
		TextView title = (TextView) recreatedInNewProcess(chat, "mShownUser").findViewById(R.id.title);
		// The chat created again must still show the friend's nickname in its title.
		assertEquals("小红", title.getText().toString());
	}

	@Test
	public void aChatLeftBehindSendsToItsOwnUserAndIsTheOneThePushReceiverSeesAgain() throws Exception {
		LoginUser friend = user("13900000041", "小红");
		LoginUser other = user("13900000042", "小刚");
		user("13900000043", "阿明");
		// A chat with friend is opened, then a bare DTPersonActivity is set up and asked to open a
		// chat with other.
		DTPersonActivity.interActivity(Robolectric.setupActivity(Activity.class), friend.getUser());
		ActivityController<DTPersonActivity> first = Robolectric.buildActivity(DTPersonActivity.class).setup();
		DTPersonActivity.interActivity(first.get(), other.getUser());
		first.pause();
		// The chat with other opens on top, then Back brings the first chat to the screen again.
		Robolectric.buildActivity(DTPersonActivity.class).setup().pause();
		first.resume();
		// After first resumes, the static getToUserId must name friend again, even though a chat
		// with other was set up after it. The send below then has to reach friend.
		assertEquals(id(friend), DTPersonActivity.getToUserId());
		((TextView) first.get().findViewById(R.id.person_et_text)).setText("在吗");
		click(first.get(), R.id.person_send_button);
		waitFor("the text on the server", () -> newest(friend).optString("text").equals("在吗"));
	}

	@Test
	public void pushBindsAtStartAndNewMessagesRefreshTheOpenChatOrNotifyAsTheSettingsAllow() throws Exception {
		LoginUser friend = user("13900000031", "小红");
		LoginUser other = user("13900000033", "小刚");
		LoginUser me = user("13900000032", "阿明");
		Context app = RuntimeEnvironment.getApplication();
		open(DTMainActivity.class, new Intent(app, DTMainActivity.class));
		// Opening the main screen must register the push ids. waitFor polls until the stub server
		// holds a channel_id for me.
		waitFor("the push ids on the server", () -> StubServer.pushInfo(id(me)).get("channel_id") != null);

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Follow notices are off, so the type 2 push raises nothing, while the type 1 push raises
		// one notification showing the pushed text.
		app.getSharedPreferences(DTFileNameUtil.CLOCK_SET, Context.MODE_PRIVATE).edit()
				.putBoolean(DTFileNameUtil.NOTIFY_FOLLOW, false).commit();
		push("{\"type\":\"2\",\"from_user_id\":\"" + id(friend) + "\",\"text\":\"小红 关注了你\"}");
		assertEquals(0, shadowOf(notifications).size());
		push("{\"type\":\"1\",\"from_user_id\":\"" + id(friend) + "\",\"text\":\"小红：在吗\"}");
		assertEquals(1, shadowOf(notifications).size());
		// Looks up the notification posted under id 1.
		assertEquals("小红：在吗", shadowOf(shadowOf(notifications).getNotification(1)).getContentText());
		notifications.cancelAll();

		Activity chat = openChat(friend);
		DTListView list = (DTListView) chat.findViewById(R.id.list);
		// The message is posted as friend so the server has it when the push arrives. as(me) then
		// switches back.
		as(friend);
		post(DTHttpUrl.SEND_PERSON_MSG, "to_user_id", id(me), "type", 0, "message", "起床了吗");
		as(me);
		push("{\"type\":\"1\",\"from_user_id\":\"" + id(friend) + "\",\"text\":\"小红：起床了吗\"}");
		// With the chat with friend open, a push from friend adds the row instead of notifying. A
		// push from another user still raises a notification.
		waitFor("the pushed message in the chat", () -> rows(list) == 1);
		assertEquals("起床了吗", item(list, 1).getText());
		assertEquals(0, shadowOf(notifications).size());
		push("{\"type\":\"1\",\"from_user_id\":\"" + id(other) + "\",\"text\":\"小刚：早\"}");
		assertEquals("a message from someone else still notifies", 1, shadowOf(notifications).size());
	}

	/** A new user, logged in (the cached user of any earlier log-in dropped first). */
	private static LoginUser user(String phone, String nickname) throws Exception {
		logout();
		return loginAs(phone, nickname);
	}

	private static int id(LoginUser user) {
		return user.getUser().getId();
	}

	/** Makes user the logged-in one again. */
	private static void as(LoginUser user) {
		logout();
		// Puts the saved user and session back into DTSqlite without logging in on the server
		// again.
		DTSqlite.getInstance().insertUser(user.getUser(), user.getSession_id());
	}

	private static void post(String url, Object... keysAndValues) throws Exception {
		// Splits alternating keys and values: (url, "a", 1, "b", 2) gives keys {a, b} and values
		// {1, 2}. Integer division means an unpaired trailing item is left out.
		String[] keys = new String[keysAndValues.length / 2];
		Object[] values = new Object[keys.length];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = (String) keysAndValues[2 * i];
			values[i] = keysAndValues[2 * i + 1];
		}
		DTHttpClient.postinfo("post", url, keys, values);
	}

	/** The newest message of the logged-in user's chat with other, as the server has it. */
	private static JSONObject newest(LoginUser other) {
		try {
			JSONArray page = new JSONObject(DTHttpClient.getinfo("get", String.format(DTHttpUrl.PERSON_MSG_LIST, id(other)),
					new String[] { "page" }, new String[] { "0" })).getJSONArray("person_msg");
			// Page 0 is read and its first entry taken. An empty page gives an empty object, so
			// optString and optInt callers get defaults instead of an exception.
			return page.length() == 0 ? new JSONObject() : page.getJSONObject(0);
		} catch (Exception e) {
			// Checked exceptions are wrapped so the method can be called inside waitFor's lambdas.
			throw new RuntimeException(e);
		}
	}

	/** The chat with user, opened from the user's profile (as a search result opens it). */
	private static Activity openChat(LoginUser user) {
		DTCenterOtherNewActivity.interActivity(Robolectric.buildActivity(Activity.class).setup().get(), user.getUser());
		Activity profile = openNext();
		click(profile, R.id.center_msg_btn);
		return openNext();
	}

	/** The rows between the list's own header and footer. */
	private static int rows(DTListView list) {
		// Subtracts the list's own header and footer, so data rows sit at positions 1 to rows.
		return list.getAdapter().getCount() - 2;
	}

	private static PersonMsg item(DTListView list, int position) {
		return (PersonMsg) list.getAdapter().getItem(position);
	}

	private static View row(DTListView list, int position) {
		// Builds a fresh row view from the adapter instead of reading a visible child, so rows
		// scrolled off screen work too.
		return list.getAdapter().getView(position, null, list);
	}

	private static boolean sign(DTListView list, int position) {
		return row(list, position).findViewById(R.id.msg_sign).getVisibility() == View.VISIBLE;
	}

	private static void clickRow(DTListView list, int position) {
		// The idle lets the click's started activity or loads run before the caller checks them.
		list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scrolls to the top and drags the list down well past its header, then lets go. */
	private static void pullDown(DTListView list) {
		// Selecting position 0 and idling 100 ms brings the list to its top, so the drag counts as
		// a pull.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		// After the down at y 50, seven moves from y 100 to 400 in steps of 50 drag the list 300
		// pixels.
		for (int y = 100; y <= 400; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Holds the record button for millis of real time (the chat times the press with the system
	 * clock), then lets go; the take goes into the file the new voice bubble names (the host's
	 * recorder writes none) before its upload starts.
	 */
	private static void hold(View button, long millis) throws Exception {
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The press is timed with the wall clock while the looper is idled in 10 ms steps, so the
		// chat's queued work keeps running during the press.
		long pressed = System.currentTimeMillis();
		while (System.currentTimeMillis() - pressed < millis) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		DTListView list = (DTListView) button.getRootView().findViewById(R.id.list);
		// The last data row is the bubble just added. Only a voice, type 1, gets bytes written
		// into its file.
		PersonMsg sent = item(list, rows(list));
		if (sent.getType() == 1) {
			try (FileOutputStream out = new FileOutputStream(sent.getSound_address())) {
				out.write("#!AMR\n not really speech".getBytes("UTF-8"));
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Presses the record button for two seconds of real time without letting the chat's tasks run,
	 * then lets go and writes the take (if any) into the file the new voice bubble names.
	 */
	private static void take(View button, String take) throws Exception {
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Sleeps 2100 ms with no looper idle, so the press lasts over two seconds of real time but
		// nothing queued runs meanwhile.
		Thread.sleep(2100);
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		DTListView list = (DTListView) button.getRootView().findViewById(R.id.list);
		if (take != null) {
			// Written after the release, into the path the newest bubble names.
			try (FileOutputStream out = new FileOutputStream(item(list, rows(list)).getSound_address())) {
				out.write(take.getBytes("UTF-8"));
			}
		}
	}

	/** What the voices of the logged-in user's chat with other hold, as the server has them. */
	private static List<String> voices(LoginUser other) {
		try {
			JSONArray page = new JSONObject(DTHttpClient.getinfo("get", String.format(DTHttpUrl.PERSON_MSG_LIST, id(other)),
					new String[] { "page" }, new String[] { "0" })).getJSONArray("person_msg");
			List<String> takes = new ArrayList<String>();
			for (int i = 0; i < page.length(); i++) {
				// Each message's sound_address is opened as a URL and read as UTF-8, to compare
				// with what take wrote. A message without that field makes getString throw.
				try (InputStream in = new URL(page.getJSONObject(i).getString("sound_address")).openStream()) {
					takes.add(new String(in.readAllBytes(), "UTF-8"));
				}
			}
			return takes;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Sends the broadcast the push service sends for a pushed message, and lets it be handled. */
	private static void push(String message) {
		Context app = RuntimeEnvironment.getApplication();
		// setPackage keeps the broadcast to the app's own receivers. The idle lets the receiver
		// handle it before the caller's assertions.
		app.sendBroadcast(new Intent(PushManager.ACTION_MESSAGE).setPackage(app.getPackageName())
				.putExtra(PushManager.EXTRA_MESSAGE, message));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
