/*
 * Lists the sound records returned by the WAKE_RECORD_LIST request for the signed-in user, loads
 * further pages on pull-to-load, and opens a record's reply list when a row is tapped. One
 * WhoCalledMe callback is reused for every load, so its page survives between requests. After each
 * finished load, the empty-state image is chosen from the adapter's row count. onPause calls the
 * adapter's stopPlay, and onResume asks the list to redraw.
 */
package me.clock.center.view;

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
import me.clock.core.model.RecordList;
import me.clock.record.view.DTOtherRecordReplyListActivity;
import me.clock.util.DTPublicToast;
import me.clock.util.view.DTListView;
import me.clock.util.view.DTListViewListener;
import me.zenroria.R;

/**
 * 叫醒的声音
 */
public class DTWakeUserRecordActivity extends DTActivity implements
		DTListViewListener, AdapterView.OnItemClickListener {

	private TextView mTitle;
	private DTListView mList;
	/**
	 * The list's background image: transparent when there are rows, a placeholder when there are
	 * none.
	 */
	private ImageView mImageSign;
	private DTWakeUserRecordAdapter mAdapter;
	private WhoCalledMe whoCalledMe;

	public static void interActivity(Context context) {
		Intent intent = new Intent(context, DTWakeUserRecordActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dt_record_list);
		mTitle = (TextView) findViewById(R.id.title);
		mList = (DTListView) findViewById(R.id.dt_list);
		mList.setPullRefreshEnable(false);
		mList.setPullLoadEnable(true);
		mList.setXListViewListener(this);

		mAdapter = new DTWakeUserRecordAdapter(this, mUser);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		mImageSign = (ImageView) findViewById(R.id.dt_list_image);
		mTitle.setText(R.string.center_wake_me_title);
		whoCalledMe = new WhoCalledMe();
		// There is no refresh gesture, so this direct call fetches the first page.
		onDTListLoadMore();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the rows each time the screen returns, so they reflect the adapter's current
		// data after another screen was on top.
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Placed in onPause so stopPlay runs whenever this screen leaves the foreground.
		mAdapter.stopPlay();
	}

	@Override
	public void onDTListRefresh() {
	}

	@Override
	public void onDTListLoadMore() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new DTAsyncTask(whoCalledMe).executeOnExecutor(DTApplicationContext.EXECUTOR);
		} else {
			new DTAsyncTask(whoCalledMe).execute();
		}
	}

	class WhoCalledMe implements DTCallBack {

		/**
		 * This starts at 0.0 and is sent as "0.0". It is replaced only by a nonzero page from the
		 * response, and the WhoCalledMe instance is reused, so the value persists across loads.
		 */
		private double page;

		@Override
		public Object onCallBackStart(Object... params) {
			Object records = null;
			String strBody = null;
			try {
				strBody = DTHttpClient.getinfo(
						"get",
						String.format(DTHttpUrl.WAKE_RECORD_LIST, mUser.getId()),
						new String[] { "page" }, new String[] { page + "" });
				Gson gson = new Gson();
				records = gson.fromJson(strBody, RecordList.class);
			} catch (final DTException e) {
				// On error the footer is stopped and the message is shown on the UI thread; the
				// null return makes onCallBackFinish skip adding rows but still update the footer
				// and the image.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mList.stopLoadMore();
						DTPublicToast.makeText(e.getMsg());
					}
				});
			}

			return records;
		}

		@Override
		public void onCallBackFinish(Object result) {

			if (null != result) {
				RecordList record = (RecordList) result;
				if (record.getPage() != 0) {
					page = record.getPage();
				}
				mAdapter.add(record.getSound_list());
				mAdapter.notifyDataSetChanged();
			}

			// Runs after every finished load, whether or not it succeeded.
			mList.stopLoadMore();

			// Checked after adding, so a first load with no records shows the placeholder, while a
			// failed later load keeps the transparent image because the earlier rows remain.
			if (mAdapter.getCount() > 0) {
				mImageSign.setImageResource(R.drawable.dt_trans);
			} else {
				mImageSign.setImageResource(R.drawable.bg_be_called_no_cont);
			}

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is skipped and the rest are shifted by one, so tapping position 1 opens the
		// reply list for adapter item 0.
		if (position > 0) {
			DTOtherRecordReplyListActivity.interActivity(this, mAdapter.getItem(position - 1));
		}
	}

}
