/*
 * Shows the current user's reply notifications as a list that pages in from the bottom. Each load
 * runs a DTAsyncTask around MsgListCallBack. The callback fetches one page of MSG_LIST with type
 * "5" and parses it with Gson into MsgList. It then appends the messages to DTReplyMsgAdapter and
 * remembers the page the server returned. Creating a new callback resets paging, which is how
 * onNewIntent starts over. Tapping a row stamps the user's read time on that message and opens its
 * reply list.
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

import me.clock.core.DTActivity;
import me.clock.core.DTApplicationContext;
import me.clock.core.DTAsyncTask;
import me.clock.core.DTCallBack;
import me.clock.core.DTException;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.MsgList;
import me.clock.record.view.DTOtherRecordReplyListActivity;
import me.clock.util.DTLog;
import me.clock.util.DTPublicToast;
import me.clock.util.view.DTListView;
import me.clock.util.view.DTListViewListener;
import me.zenroria.R;

public class DTReplyMsgActivity extends DTActivity implements DTListViewListener, AdapterView.OnItemClickListener {
	private DTListView mList;
	private ImageView mListImage;
	private DTReplyMsgAdapter mAdapter;
	private MsgListCallBack mMsgCall;

	public static void interActivity(Context context) {
		Intent intent = new Intent(context, DTReplyMsgActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DTLog.info("msg.onCreate");
		setContentView(R.layout.dt_msg);
		TextView mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.reply_notify);

		mList = (DTListView) findViewById(R.id.dt_list);
		mListImage = (ImageView) findViewById(R.id.dt_list_image);
		// The adapter needs the user id to decide which side of each message is the other party.
		mAdapter = new DTReplyMsgAdapter(this, mUser.getId());

		// Only the bottom load-more gesture is active; onDTListRefresh does nothing.
		mList.setPullRefreshEnable(false);
		mList.setPullLoadEnable(true);
		mList.setXListViewListener(this);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		mAdapter.clearList();
		mAdapter.notifyDataSetChanged();

		// A fresh callback starts with page 0, and onDTListLoadMore then fetches the first batch.
		mMsgCall = new MsgListCallBack();
		onDTListLoadMore();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		DTLog.info("msg.onNewIntent");
		mAdapter.clearList();
		// Clearing and replacing the callback together restart paging from 0.
		mMsgCall = new MsgListCallBack();
		onDTListLoadMore();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws so read times set in onItemClick clear the unread sign when the user comes back.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDTListRefresh() {
	}

	@Override
	public void onDTListLoadMore() {
		// From Honeycomb on, the task runs on the shared DTApplicationContext.EXECUTOR; older
		// versions use plain execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new DTAsyncTask(mMsgCall).executeOnExecutor(DTApplicationContext.EXECUTOR);
		} else {
			new DTAsyncTask(mMsgCall).execute();
		}
	
	}

	class MsgListCallBack implements DTCallBack {
		/**
		 * Last non-zero page the server returned; it is sent through String.valueOf of a double,
		 * so 0 goes out as "0.0".
		 */
		private double page;

		@Override
		public Object onCallBackStart(Object... params) {
			try {
		String result = DTHttpClient.getinfo("get", DTHttpUrl.MSG_LIST, new String[]{"page", "type"}, 
				new String[]{String.valueOf(page), "5"});				
		        Gson gson = new Gson();
			return gson.fromJson(result, MsgList.class);
			} catch (final DTException e) {
				// On failure the footer is stopped and the error shown on the UI thread; returning
				// null makes onCallBackFinish skip the append.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mList.stopLoadMore();
						DTPublicToast.makeText(e.getMsg());
					}
				});
				return null;
			}
		}

		@Override
		public void onCallBackFinish(Object result) {
			mList.stopLoadMore();
			if (result != null) {
				MsgList msgList = (MsgList) result;
				mAdapter.add(msgList.getMsg_list());
				// A page of 0 from the server keeps the previous value.
				if (msgList.getPage() != 0) {
					page = msgList.getPage();
				}
				mAdapter.notifyDataSetChanged();
			}

			// The background switches to bg_no_msg only while the adapter holds no rows.
			if (mAdapter.getCount() > 0) {
				mListImage.setImageResource(R.drawable.dt_trans);
			} else {
				mListImage.setImageResource(R.drawable.bg_no_msg);
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// List positions are one ahead of adapter indices, and position 0 is ignored.
		if (position > 0) {
			if (mAdapter.getItem(position - 1).getFrom_user_id() == mUser.getId()) {
				// The read time is stored in seconds on the current user's side of the message,
				// which DTReplyMsgAdapter compares with send_time.
				mAdapter.getItem(position - 1).setFrom_user_read_time(
						System.currentTimeMillis() / 1000);
			} else {
				mAdapter.getItem(position - 1).setTo_user_read_time(
						System.currentTimeMillis() / 1000);
			}
			DTOtherRecordReplyListActivity.interActivity(this,
					mAdapter.getItem(position - 1).getSound());
		}
	}
}
