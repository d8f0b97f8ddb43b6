/*
 * Shows a list of users who pushed an alert, one row each, with avatar, sex icon, nickname, a
 * voice play button and a follow toggle. Rows come from the PushAlertUserInfo list filled through
 * add, and getView recycles row views through a Holder stored in the view tag. Both buttons send
 * clicks to this adapter's onClick, which gets the row's record from the button tag. Playback and
 * follow requests run through DTCallBack classes that change flags on the shared records and call
 * notifyDataSetChanged so the icons redraw.
 */
package me.clock.main.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import java.util.ArrayList;

import me.clock.core.DTApplicationContext;
import me.clock.core.DTAsyncTask;
import me.clock.core.DTCallBack;
import me.clock.core.DTException;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.PushAlertUserInfo;
import me.clock.core.model.UserInfo;
import me.clock.db.DTSqlite;
import me.clock.util.DTPublicToast;
import me.clock.util.DTRecordUtil;
import me.clock.util.view.CircleImage;
import me.zenroria.R;

/**
 * One listener serves every row's buttons, and the class also handles share-response events as an
 * IWXAPIEventHandler.
 */
@SuppressLint("SimpleDateFormat")
public class DTRankRedAdapter extends BaseAdapter implements View.OnClickListener,IWXAPIEventHandler{

	private Activity activity;
	/**
	 * Created with the adapter, so the row-building code never meets a null list.
	 */
	private ArrayList<PushAlertUserInfo> list = new ArrayList<PushAlertUserInfo>();
	/**
	 * Read once at construction and used only to hide the follow button on the signed-in user's
	 * own row.
	 */
	private UserInfo mUser;
	/**
	 * One recorder serves all rows, so starting another clip and stopPlay both act on the same
	 * player.
	 */
	private DTRecordUtil mRecord;

	public DTRankRedAdapter(Activity activity) {
		this.activity = activity;
		mUser = DTSqlite.getInstance().getUser();
		mRecord = new DTRecordUtil();
	}
    public void stopPlay(){
    	mRecord.stop();
    }
	/**
	 * A null or empty list is ignored. Items are appended, not replaced, and the caller must call
	 * notifyDataSetChanged itself.
	 */
	public void add(ArrayList<PushAlertUserInfo> list) {
		if (list != null && list.size() != 0) {
			this.list.addAll(list);
		}
	}
	/**
	 * Removes the first element equal to item, so the result depends on PushAlertUserInfo's
	 * equals.
	 */
	public void removeItem(PushAlertUserInfo item) {
		list.remove(item);
	}
	public void clearList() {
		if(list != null){
			list.clear();
		}
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public PushAlertUserInfo getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Views are inflated and looked up only when no recycled view is given; the Holder tag
		// lets later calls skip findViewById.
		if(convertView == null){
			Holder holder = new Holder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.rank_reds_item, null);
            holder.avatar = (CircleImage)convertView.findViewById(R.id.record_avatar);
            holder.sex = (ImageView)convertView.findViewById(R.id.record_sex);
            holder.nickname = (TextView)convertView.findViewById(R.id.record_nickname);
            holder.play = (ImageView)convertView.findViewById(R.id.record_play);
            holder.follow = (ImageView)convertView.findViewById(R.id.record_follow);
			convertView.setTag(holder);
		}
		Holder holder = (Holder)convertView.getTag();
		final PushAlertUserInfo record = list.get(position);
		UserInfo user = record.getFrom_user();
		DTApplicationContext.getInstance().mImageFetcher.loadImage(user.getAvatar(), holder.avatar);
		// Any sex value other than exactly "MALE", including null, shows the female icon.
		if("MALE".equals(user.getSex())){
			holder.sex.setImageResource(R.drawable.icon_male);
		}else{
			holder.sex.setImageResource(R.drawable.icon_female);
		}
		holder.nickname.setText(user.getNickname());
		if(record.isPlay()){
			holder.play.setImageResource(R.drawable.btn_info_page_pause_btn);
		}else{
			holder.play.setImageResource(R.drawable.btn_info_page_play_btn);
		}
		// When the row's author is the current user, the follow button is hidden; otherwise its
		// icon reflects isIs_followed.
		if(record.getFrom_user().getId() == mUser.getId()){
			holder.follow.setVisibility(View.GONE);
		}else{
			holder.follow.setVisibility(View.VISIBLE);
			if(record.getFrom_user().isIs_followed()){
				holder.follow.setImageResource(R.drawable.btn_focused_btn);
			}else{
				holder.follow.setImageResource(R.drawable.btn_focus_btn);
			}
		}
		// Tags carry the row's record, because recycled buttons share one listener and position is
		// not passed to onClick.
		holder.play.setTag(record);
		holder.follow.setTag(record);
		holder.play.setOnClickListener(this);
		holder.follow.setOnClickListener(this);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.record_play:
			PushAlertUserInfo record = (PushAlertUserInfo)v.getTag();
			// VoiceCallBack flips the record's isPlay flag at start and finish, switching this
			// row's icon between pause and play.
			mRecord.play(record.getSound_address_mp3(),new VoiceCallBack(record));
			break;
		case R.id.record_follow:
			final PushAlertUserInfo user = (PushAlertUserInfo)v.getTag();
			UserInfo info = user.getFrom_user();
			// Unfollowing asks for confirmation first, while following is sent at once with no
			// dialog.
			if(info.isIs_followed()){
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(activity.getString(R.string.att_cancel));
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// From HONEYCOMB on, the task runs on the shared application executor;
						// older versions use plain execute.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {  
							new DTAsyncTask(new FollowNo(user)).executeOnExecutor(DTApplicationContext.EXECUTOR);
						} else {  
							new DTAsyncTask(new FollowNo(user)).execute();
						}  
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();					
					}
				});
				builder.create().show();
			}else{
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {  
					new DTAsyncTask(new Follow(user)).executeOnExecutor(DTApplicationContext.EXECUTOR);
				} else {  
					new DTAsyncTask(new Follow(user)).execute();
				} 
			}
			break;
		}
	}
	class Follow implements DTCallBack{
		private PushAlertUserInfo user;
		public Follow(PushAlertUserInfo user) {
			this.user = user;
		}
		@Override
		public Object onCallBackStart(Object... obj) {
			Object result = null;
			try {
				// A failed request leaves result null, so onCallBackFinish changes nothing.
				result = DTHttpClient.postinfo("post", DTHttpUrl.FOLLOW, new String[]{"to_user_id"}, new Object[]{user.getFrom_user().getId()});
			} catch (final DTException e) {
				// The error toast is posted through runOnUiThread rather than shown directly from
				// this method.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DTPublicToast.makeText(e.getMsg());
					}
				});
			}
			return result;
		}
		@Override
		public void onCallBackFinish(Object obj) {
			// A non-null result counts as success: the flag is set on the shared UserInfo and the
			// list is redrawn.
			if(obj != null){
				user.getFrom_user().setIs_followed(true);
				DTPublicToast.makeText(R.string.follow_success);
				notifyDataSetChanged();
			}
		}
	}
	class FollowNo implements DTCallBack{
		private PushAlertUserInfo user;
		public FollowNo(PushAlertUserInfo user) {
			this.user = user;
		}
		@Override
		public Object onCallBackStart(Object... obj) {
			Object result = null;
			try {
				// FOLLOW_NO is a format string filled with the target user's id and sent with
				// "delete".
				result = DTHttpClient.getinfo("delete", String.format(DTHttpUrl.FOLLOW_NO, user.getFrom_user().getId()));
			} catch (final DTException e) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DTPublicToast.makeText(e.getMsg());
					}
				});
			}
			return result;
		}
		@Override
		public void onCallBackFinish(Object obj) {
			// Same as Follow, but clears the followed flag so the row shows the follow icon again.
			if(obj != null){
				user.getFrom_user().setIs_followed(false);
				DTPublicToast.makeText(R.string.follow_no_success);
				notifyDataSetChanged();
			}
		}
	}
	class VoiceCallBack implements DTCallBack{
		private PushAlertUserInfo record;
		public VoiceCallBack(PushAlertUserInfo record) {
			this.record = record;
		}
		@Override
		public Object onCallBackStart(Object... obj) {
			// Marking the record as playing and redrawing shows the pause icon while the clip
			// runs.
			record.setPlay(true);
			notifyDataSetChanged();
			return null;
		}
		@Override
		public void onCallBackFinish(Object obj) {
			record.setPlay(false);
			notifyDataSetChanged();
		}
	}
	class Holder{
		CircleImage avatar;
		ImageView sex,play,follow;
		TextView nickname;
	}
	@Override
	public void onReq(BaseReq req) {
	}
	@Override
	public void onResp(BaseResp resp) {
		// Shows a toast only for denied, OK and cancelled codes; every other error code is ignored
		// silently.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			DTPublicToast.makeText("发送被拒绝");
			break;
		case BaseResp.ErrCode.ERR_OK:
			DTPublicToast.makeText("发送成功");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			DTPublicToast.makeText("发送取消");
			break;
		}		
	}
}
