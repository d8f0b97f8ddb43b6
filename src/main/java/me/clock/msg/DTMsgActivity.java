/*
 * Runs the message centre. Two fixed entries, reply notifications and follow notifications, are
 * followed by paged messages requested with type "1". onCreate and onNewIntent rebuild the list
 * with the same two entries and restart paging through a new callback. Each onResume fetches
 * counts through MsgSignCall, which changes the fixed entries' send time in place before a redraw.
 * Taps on the first two rows open the reply and follow screens, and later rows are marked read and
 * routed by message type.
 */
package me.clock.msg;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import me.clock.center.view.DTCenterOtherNewActivity;
import me.clock.core.DTActivity;
import me.clock.core.DTApplicationContext;
import me.clock.core.DTAsyncTask;
import me.clock.core.DTCallBack;
import me.clock.core.DTException;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.Msg;
import me.clock.core.model.MsgCountModel;
import me.clock.core.model.MsgList;
import me.clock.core.model.UserInfo;
import me.clock.record.view.DTOtherRecordReplyListActivity;
import me.clock.util.DTLog;
import me.clock.util.DTPublicToast;
import me.clock.util.view.DTListView;
import me.clock.util.view.DTListViewListener;
import me.zenroria.R;

public class DTMsgActivity extends DTActivity implements DTListViewListener,AdapterView.OnItemClickListener{
	
	private DTListView mList;
	private DTMsgAdapter mAdapter;
	private MsgListCallBack mMsgCall;
	/**
	 * The two fixed entries are kept as fields so onNewIntent can re-add the same objects and
	 * MsgSignCall can change them after they are in the adapter.
	 */
	private Msg mReplyMsg;
	private Msg mFollowMsg;
	private ImageView mListImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DTLog.info("msg.onCreate");
		setContentView(R.layout.dt_msg);
		((TextView)findViewById(R.id.title)).setText(R.string.msg);
		mList = (DTListView) findViewById(R.id.dt_list);
		mListImage = (ImageView) findViewById(R.id.dt_list_image);
		mAdapter = new DTMsgAdapter(this, mUser.getId());
		mList.setPullRefreshEnable(false);
		mList.setPullLoadEnable(true);
		mList.setXListViewListener(this);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		mAdapter.clearList();
		mReplyMsg = new Msg();
		mReplyMsg.setText(getString(R.string.reply_notify));
		mReplyMsg.setIcon_id(R.drawable.icon_notifi_msg);
		mFollowMsg = new Msg();
		mFollowMsg.setText(getString(R.string.follow_notify));
		mFollowMsg.setIcon_id(R.drawable.icon_notifi_focus);
		// Order matters: the reply entry lands at list position 1 and the follow entry at position
		// 2, which is what onItemClick expects.
		mAdapter.addItem(mReplyMsg);
		mAdapter.addItem(mFollowMsg);
		mAdapter.notifyDataSetChanged();
		mMsgCall = new MsgListCallBack();
		onDTListLoadMore();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		DTLog.error("msg.onNewIntent");
		mAdapter.clearList();
		mAdapter.addItem(mReplyMsg);
		mAdapter.addItem(mFollowMsg);
		mMsgCall = new MsgListCallBack();
		onDTListLoadMore();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A count request is made on every resume, separate from the paged list load.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			new DTAsyncTask(new MsgSignCall()).executeOnExecutor(DTApplicationContext.EXECUTOR);
		}else{
			new DTAsyncTask(new MsgSignCall()).execute();
		}
		mAdapter.notifyDataSetChanged();
	}
	
	public static void interActivity(Context context){
		Intent intent = new Intent(context, DTMsgActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	public void onDTListRefresh() {
		
	}

	@Override
	public void onDTListLoadMore() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			new DTAsyncTask(mMsgCall).executeOnExecutor(DTApplicationContext.EXECUTOR);
		}else{
			new DTAsyncTask(mMsgCall).execute();
		}
	}
	
	class MsgListCallBack implements DTCallBack{
		
		private double page;
		
		@Override
		public Object onCallBackStart(Object... obj) {
			MsgList mModel = null;
			try {
				String res = DTHttpClient.getinfo( "get",DTHttpUrl.MSG_LIST,
						new String[]{"page", "type"},
						new String[]{String.valueOf(page),"1"});
				Gson gson = new Gson();
				mModel = gson.fromJson(res, MsgList.class);
			} catch (final DTException e) {
				DTMsgActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mList.stopLoadMore();
						DTPublicToast.makeText(e.getMsg());
					}
				});
			}
			return mModel;
		}

		@Override
		public void onCallBackFinish(Object obj) {
			mList.stopLoadMore();
			if(obj!=null){
				MsgList mModel = (MsgList) obj;
				mAdapter.add(mModel.getMsg_list());
				if(mModel.getPage()!=0){
					page = mModel.getPage();
				}
				mAdapter.notifyDataSetChanged();
			}
			if(mAdapter.getCount()>0){
				mListImage.setImageResource(R.drawable.dt_trans);
			}else{
				mListImage.setImageResource(R.drawable.bg_no_msg);
			}
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(position<=0){
			return;
		}
		// Example: position 1 is adapter item 0, the reply entry, and position 2 is the follow
		// entry. Position 3 maps to item 2, the first fetched message.
		if(position==1){
			DTReplyMsgActivity.interActivity(this);
			return;
		}
		if(position==2){
			DTFollowMsgActivity.interActivity(this);
			return;
		}
		UserInfo user;
		if(mAdapter.getItem(position-1).getFrom_user_id()==mUser.getId()){
			user = mAdapter.getItem(position-1).getTo_user();
			mAdapter.getItem(position-1).setFrom_user_read_time(System.currentTimeMillis()/1000);
		}else{
			user = mAdapter.getItem(position-1).getFrom_user();
			mAdapter.getItem(position-1).setTo_user_read_time(System.currentTimeMillis()/1000);
		}
		// The read time has already been stamped before routing. Type 1 opens the person screen
		// and type 5 opens the reply list for the message's sound. Every other type opens the
		// other user's centre.
		switch(mAdapter.getItem(position-1).getType()){
			case 1:
				DTPersonActivity.interActivity(this, user);
				break;
			case 5:
				DTOtherRecordReplyListActivity.interActivity(this, mAdapter.getItem(position-1).getSound());
				break;
			default:
				DTCenterOtherNewActivity.interActivity(this, user);
		}
	}
	
	class MsgSignCall implements DTCallBack{

		@Override
		public Object onCallBackStart(Object... obj) {
			// A DTException is printed and null is returned, and onCallBackFinish ignores null, so
			// both entries keep their previous send time.
			MsgCountModel mModel;
			try {
				String res = DTHttpClient.getinfo( "get",DTHttpUrl.MSG_SIGN);
				Gson gson = new Gson();
				mModel = gson.fromJson(res, MsgCountModel.class);
			} catch (DTException e) {
				e.printStackTrace();
				mModel = null;
			}
			return mModel;
		}

		@Override
		public void onCallBackFinish(Object obj) {
			if(obj!=null){
				MsgCountModel mModel = (MsgCountModel) obj;
				// A positive count sets the entry's send time to 5, and zero or less sets it to 0.
				// The two entries are set independently and then redrawn together.
				if(mModel.getFollow_count()>0){
					mFollowMsg.setSend_time(5);
				}else{
					mFollowMsg.setSend_time(0);
				}
				if(mModel.getReview_count()>0){
					mReplyMsg.setSend_time(5);
				}else{
					mReplyMsg.setSend_time(0);
				}
				mAdapter.notifyDataSetChanged();
			}
		}
		
	}
}
