/*
 * Lists the users returned by the SOUND_WAKE_USER request for one sound id, loads further pages on
 * pull-to-load, and opens a profile when a row is tapped. interActivity writes the sound id into a
 * static field, and each new screen copies that value when it is constructed. onSaveInstanceState
 * and onCreate carry the id across recreation. A single SearchUser callback is reused for every
 * load, so the page it tracks persists between requests.
 */
package me.clock.center.view;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;

import me.clock.core.DTActivity;
import me.clock.core.DTApplicationContext;
import me.clock.core.DTAsyncTask;
import me.clock.core.DTCallBack;
import me.clock.core.DTException;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.SearchList;
import me.clock.core.model.UserInfo;
import me.clock.util.DTPublicToast;
import me.clock.util.view.DTListView;
import me.clock.util.view.DTListViewListener;
import me.zenroria.R;

public class DTWakeUserListActivity extends DTActivity implements
		DTListViewListener, AdapterView.OnItemClickListener {

	/**
	 * Hand-off slot written by interActivity just before startActivity; a later call overwrites
	 * it, which is why each instance copies it into mSound_id right away.
	 */
	private static int mNextSound_id;
	/** Each screen keeps the voice it was opened for. */
	private int mSound_id = mNextSound_id;
	private DTListView mList;
	private DTWakeUserAdapter mAdapter;
	private TextView mTitle;
	private SearchUser mCallback;

	public static void interActivity(Context context, int sound_id) {
		mNextSound_id = sound_id;
		Intent intent = new Intent(context, DTWakeUserListActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("sound_id", mSound_id);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A screen the system recreates, also after its process was killed, takes its voice from
		// the saved state.
		if (savedInstanceState != null) {
			mSound_id = savedInstanceState.getInt("sound_id");
		}
		setContentView(R.layout.dt_wake_user_list);
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.center_avatar_layout_title);

		mList = (DTListView) findViewById(R.id.dt_list);
		// mUser comes from DTActivity; passing its id lets the adapter hide the follow button on
		// the viewer's own row.
		mAdapter = new DTWakeUserAdapter(this,mUser.getId());
		// Only pull-to-load is enabled, and onCreate calls onDTListLoadMore directly to fetch the
		// first page.
		mList.setPullLoadEnable(true);
		mList.setPullRefreshEnable(false);
		mList.setAdapter(mAdapter);
		mList.setXListViewListener(this);
		mList.setOnItemClickListener(this);
		// Created once, so the page it tracks survives from one load to the next.
		mCallback = new SearchUser();
		onDTListLoadMore();
	}

	@Override
	public void onDTListRefresh() {
	}

	@Override
	public void onDTListLoadMore() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new DTAsyncTask(mCallback).executeOnExecutor(DTApplicationContext.EXECUTOR);
		} else {
			new DTAsyncTask(mCallback).execute();
		}
	}

	class SearchUser implements DTCallBack {

		/**
		 * Starts at 0.0, so the first request sends page "0.0"; after that it holds the last
		 * nonzero page returned by the server.
		 */
		private double page;

		@Override
		public Object onCallBackStart(Object... params) {
			SearchList list = null;
			String strBody = null;
			try {
				strBody = DTHttpClient.getinfo(
						"get",
						String.format(DTHttpUrl.SOUND_WAKE_USER, mSound_id+""),
						new String[] { "page" }, new String[] { page + "" });
				Gson gson = new Gson();
				list = gson.fromJson(strBody, SearchList.class);
			} catch (final DTException e) {
				// A failed request still has to end the loading footer and show the error, and
				// both are done on the UI thread; the null return makes onCallBackFinish add
				// nothing.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mList.stopLoadMore();
						DTPublicToast.makeText(e.getMsg());
					}
				});
			}

			return list;
		}

		@Override
		public void onCallBackFinish(Object result) {
			mList.stopLoadMore();
			if (null != result) {
				SearchList list = (SearchList) result;
				// A zero page in the response keeps the previous value; for example, a response
				// with page 3 makes the next request send "3.0".
				if (list.getPage() != 0) {
					page = list.getPage();
				}
				mAdapter.add(list.getClock_push_list());
				mAdapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is not a data row, and the other positions are shifted by one, so tapping
		// position 3 reads adapter item 2. The viewer's own id opens the self profile, and any
		// other id opens the other-user profile.
		if (position!=0) {
			UserInfo item = mAdapter.getItem(position-1).getTo_user();
			
			if (item.getId() == mUser.getId()) {
				DTCenterMeNewActivity.interActivity(this);
			} else {
				DTCenterOtherNewActivity.interActivity(this, item);
			}
		}
	}

}
