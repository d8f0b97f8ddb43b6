/*
 * Shows a paged list of messages requested with type "2" under the follow-notification title. Each
 * load-more runs MsgListCallBack, which fetches the page named by the cursor it stored last,
 * parses it into MsgList and appends the rows to the adapter. A new callback instance, created on
 * create and on each new intent, starts the cursor again at 0. Tapping a row stamps the current
 * user's read time and opens the other party's profile.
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
import me.clock.core.model.MsgList;
import me.clock.core.model.UserInfo;
import me.clock.util.DTLog;
import me.clock.util.DTPublicToast;
import me.clock.util.view.DTListView;
import me.clock.util.view.DTListViewListener;
import me.zenroria.R;

public class DTFollowMsgActivity extends DTActivity implements DTListViewListener, AdapterView.OnItemClickListener{
	
	private DTListView mList;
	private DTFollowMsgAdapter mAdapter;
	/**
	 * Owns the page cursor, so replacing this instance is how paging is reset.
	 */
	private MsgListCallBack mMsgCall;
	private ImageView mListImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DTLog.info("msg.onCreate");
		setContentView(R.layout.dt_msg);
		((TextView)findViewById(R.id.title)).setText(R.string.follow_notify);
		mList = (DTListView) findViewById(R.id.dt_list);
		mListImage = (ImageView) findViewById(R.id.dt_list_image);
		mAdapter = new DTFollowMsgAdapter(this, mUser.getId());
		// Pull-to-refresh is off and onDTListRefresh is empty, so rows arrive only through
		// load-more.
		mList.setPullRefreshEnable(false);
		mList.setPullLoadEnable(true);
		mList.setXListViewListener(this);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		mAdapter.clearList();
		mAdapter.notifyDataSetChanged();
		mMsgCall = new MsgListCallBack();
		onDTListLoadMore();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		DTLog.info("msg.onNewIntent");
		// No notify call is made here. The cleared list is redrawn in onResume, which follows a
		// new intent, or when the new load finishes.
		mAdapter.clearList();
		mMsgCall = new MsgListCallBack();
		onDTListLoadMore();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mAdapter.notifyDataSetChanged();
	}
	
	public static void interActivity(Context context){
		Intent intent = new Intent(context, DTFollowMsgActivity.class);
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
		
		/**
		 * Starts at 0 and is sent through String.valueOf on a double, so the first request carries
		 * page "0.0" and a stored 2 is sent as "2.0".
		 */
		private double page;
		
		@Override
		public Object onCallBackStart(Object... obj) {
			MsgList mModel = null;
			try {
				String res = DTHttpClient.getinfo( "get",DTHttpUrl.MSG_LIST,
						new String[]{"page", "type"},
						new String[]{String.valueOf(page),"2"});
				Gson gson = new Gson();
				mModel = gson.fromJson(res, MsgList.class);
			} catch (final DTException e) {
				DTFollowMsgActivity.this.runOnUiThread(new Runnable() {
					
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
				// A response page of 0 leaves the cursor unchanged, so the next load-more asks for
				// the same page again.
				if(mModel.getPage()!=0){
					page = mModel.getPage();
				}
				mAdapter.notifyDataSetChanged();
			}
			// This runs even when the load failed. It shows a transparent image when rows exist
			// and the empty-state image otherwise.
			if(mAdapter.getCount()>0){
				mListImage.setImageResource(R.drawable.dt_trans);
			}else{
				mListImage.setImageResource(R.drawable.bg_no_msg);
			}
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions count one leading row ahead of the adapter, so position 0 is ignored and
		// position n maps to adapter item n-1.
		if(position<=0){
			return;
		}
		UserInfo user;
		// The read time is stored in seconds, the same unit the adapter compares with send time.
		// The unread sign clears once the list is redrawn in onResume.
		if(mAdapter.getItem(position-1).getFrom_user_id()==mUser.getId()){
			user = mAdapter.getItem(position-1).getTo_user();
			mAdapter.getItem(position-1).setFrom_user_read_time(System.currentTimeMillis()/1000);
		}else{
			user = mAdapter.getItem(position-1).getFrom_user();
			mAdapter.getItem(position-1).setTo_user_read_time(System.currentTimeMillis()/1000);
		}
		DTCenterOtherNewActivity.interActivity(this, user);
	}
}
