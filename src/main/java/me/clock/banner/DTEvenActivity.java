/*
 * Shows one banner's event: a header image scaled to the screen width, the banner tag as title,
 * and a paged list of entries fetched from the server. The banner lives in the static mBanner,
 * which interActivity sets and the saved state restores. Pull refresh and load more both run the
 * inner BannerList callback through DTAsyncTask. onCallBackStart fetches and parses a page, and
 * onCallBackFinish adds it to the adapter and stops the list's indicators. Refresh builds a new
 * BannerList, so its page starts at 0 and the list is cleared. Load more reuses the current one,
 * so its page carries over.
 */
package me.clock.banner;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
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
import me.clock.core.model.BannerInfo;
import me.clock.core.model.RankList;
import me.clock.main.view.DTRankHotAdapter;
import me.clock.record.view.DTOtherRecordReplyListActivity;
import me.clock.record.view.DTRecordTaActivity;
import me.clock.util.DTPublicToast;
import me.clock.util.view.DTListView;
import me.clock.util.view.DTListViewListener;
import me.zenroria.R;

public class DTEvenActivity extends DTActivity implements DTListViewListener,
		AdapterView.OnItemClickListener, View.OnClickListener {

	private TextView mTitle, mJoin;
	private DTListView mList;
	private DTRankHotAdapter mAdapter;
	private BannerList bannerCall;

	/**
	 * Set by interActivity, or from the saved state when the system recreates the screen. onCreate
	 * reads it without a null check, so the activity has to be started through interActivity.
	 */
	private static BannerInfo mBanner = null;

	public static void interActivity(Context context, BannerInfo banner) {
		mBanner = banner;
		Intent intent = new Intent(context, DTEvenActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the key that onCreate reads back.
		outState.putSerializable("banner", mBanner);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A screen the system recreates, also after its process was killed, takes its banner from
		// the saved state.
		if (savedInstanceState != null) {
			mBanner = (BannerInfo) savedInstanceState.getSerializable("banner");
		}
		setContentView(R.layout.dt_even_list);

		mTitle = (TextView) findViewById(R.id.title);
		mJoin = (TextView) findViewById(R.id.ok);
		mList = (DTListView) findViewById(R.id.dt_list);

		mJoin.setVisibility(View.VISIBLE);
		mJoin.setOnClickListener(this);

		ImageView v = new ImageView(this);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int imageWidth = mBanner.getInner_width();
		int imageHeight = mBanner.getInner_height();
		int width = wm.getDefaultDisplay().getWidth();
		// Keeps the image's aspect ratio at full screen width; for example, a 640x320 image on a
		// 1080-wide screen gives a height of 540.
		int height = (int) ((double) imageHeight * width / imageWidth);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, height);
		v.setLayoutParams(params);
		DTApplicationContext.getInstance().mImageFetcher
				.loadImage(mBanner.getInner_pic(), v);
		mList.addHeaderView(v);

		mList.setPullRefreshEnable(true);
		mList.setPullLoadEnable(true);
		mList.setXListViewListener(this);
		mAdapter = new DTRankHotAdapter(this);
		mAdapter.setOrderGone(false);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);

		mTitle.setText(mBanner.getTag());

		// The first callback starts at page 0, so the load below fetches the first page into an
		// empty list.
		bannerCall = new BannerList();
		onDTListLoadMore();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Playback in the list's rows is stopped whenever the screen leaves the foreground.
		mAdapter.stopPlay();
	}

	@Override
	public void onDTListRefresh() {
		// A fresh callback resets page to 0, so its finish clears the old rows before adding new
		// ones.
		bannerCall = new BannerList();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new DTAsyncTask(bannerCall)
					.executeOnExecutor(DTApplicationContext.EXECUTOR);
		} else {
			new DTAsyncTask(bannerCall).execute();
		}
	}

	@Override
	public void onDTListLoadMore() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new DTAsyncTask(bannerCall)
					.executeOnExecutor(DTApplicationContext.EXECUTOR);
		} else {
			new DTAsyncTask(bannerCall).execute();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// the first two rows are list headers
		if (position > 1) {
			DTOtherRecordReplyListActivity.interActivity(this,
					mAdapter.getItem(position - 2));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			DTRecordTaActivity.interActivity(this, null, mBanner);
			break;
		}
	}

	class BannerList implements DTCallBack {
		/**
		 * Sent as String.valueOf of a double, so the first request carries "0.0".
		 */
		private double page;

		@Override
		public Object onCallBackStart(Object... obj) {
			try {
				String result = DTHttpClient.getinfo(
						"get",
						String.format(DTHttpUrl.ACTIVITY_LIST, mUser.getId()),
						new String[] { "activity_id", "page" },
						new String[] {
								String.valueOf(mBanner.getActivity_id()),
								String.valueOf(page) });
				Gson gson = new Gson();
				return gson.fromJson(result, RankList.class);
			} catch (final DTException e) {
				// The failure is shown on the UI thread. Returning null then makes
				// onCallBackFinish skip adding and only stop the indicators.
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
		public void onCallBackFinish(Object obj) {
			if (obj != null) {
				RankList record = (RankList) obj;
				// Page 0 marks the first response for this callback, so the rows already in the
				// list are replaced rather than appended to.
				if (page == 0) {
					mAdapter.clearList();
				}
				// A response page of 0 leaves the stored page as it is. If that page is still 0,
				// the next load clears the list again.
				if (record.getPage() != 0)
					page = record.getPage();
				mAdapter.add(record.getSoundslist());
				mAdapter.notifyDataSetChanged();
			}
			// Both indicators stop whether or not data arrived.
			mList.stopRefresh();
			mList.stopLoadMore();
		}
	}
}
