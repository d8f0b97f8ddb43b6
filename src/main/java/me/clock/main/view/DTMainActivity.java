/*
 * Home screen. Two pages, DTMainView and DTRankView, sit in a DTScrollLayout with two indicator
 * dots. Each onResume rearms the stored alarm and any pending snooze in interTime, and reapplies
 * the chosen background. Page changes are passed to both views and swap the dots; returning to
 * page 0 pauses the rank view and resumes the main view one second later through handler. Baidu
 * push work starts in onCreate when not yet bound and stops in onDestroy.
 */
package me.clock.main.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.baidu.android.pushservice.PushManager;

import java.io.File;

import me.clock.core.DTActivity;
import me.clock.core.DTApplicationContext;
import me.clock.core.model.Alarm;
import me.clock.db.DTSqlite;
import me.clock.push.Utils;
import me.clock.util.view.DTScrollLayout;
import me.clock.util.view.OnViewChangeListener;
import me.zenroria.R;

/**
 * 首页
 */
public class DTMainActivity extends DTActivity implements OnViewChangeListener {
	private DTScrollLayout mPager;
	private DTMainView mMainView;
	private DTRankView mRankView;
	private ImageView mSignOne, mSignTwo;

	/** 跳到首页 */
	public static void interActivity(Context context) {
		// DTLoginActivity and DTAlertActivity both reach the home screen through this method, so
		// clearActivity runs before each arrival.
		DTApplicationContext.getInstance().clearActivity();
		Intent intent = new Intent(context, DTMainActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dt_main);
		initUmeng();
		mPager = (DTScrollLayout) findViewById(R.id.main_pager);
		mSignOne = (ImageView) findViewById(R.id.main_page_sign_one);
		mSignTwo = (ImageView) findViewById(R.id.main_page_sign_two);

		mMainView = new DTMainView(this);
		mRankView = new DTRankView(this);
		mPager.addView(mMainView.getView());
		mPager.addView(mRankView.getView());
		mPager.setOnViewChangeListener(this);

		startPush();
	}

	/** 百度推送消息 */
	private void startPush() {
		// Only starts when Utils.hasBind reports no binding, so repeated creations do not restart
		// push work.
		if (!Utils.hasBind(getApplicationContext())) {
			PushManager.startWork(getApplicationContext(), 0,
					Utils.getMetaValue(DTMainActivity.this, "api_key"));

			PushManager.enableLbs(getApplicationContext());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMainView.onResume();
		// 启动闹钟
		Alarm alarm = DTSqlite.getInstance().getClock();
		setAlarm(alarm);

		// 查看是否有5分钟后闹铃
		long interTime = mClockInfoShare.getLong("interTime", 0);
		// interTime is 0 after OK on the alert and lies in the past once a snooze has fired, so
		// only a future snooze is rearmed.
		if (interTime > System.currentTimeMillis()) {
			setAlarm(interTime);
		}

		//设置背景
		String bg_url = mClockInfoShare.getString("bgurl", "");
		File file = new File(bg_url);
		if (file.exists()) {
			BitmapDrawable drawable = new BitmapDrawable(bg_url);
			drawable.setGravity(Gravity.CENTER | Gravity.FILL);
			mMainView.getView().setBackgroundDrawable(drawable);
		} else {
			mMainView.getView().setBackgroundResource(R.drawable.dt_bg);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (Utils.hasBind(getApplicationContext())) {
			PushManager.stopWork(getApplicationContext());
		}
	}

	@Override
	public void onViewClick(View v) {
		switch (v.getId()) {
		case R.id.avatar_image:
			// Tapping the avatar moves to page 1 and switches the rank page to its friend view.
			mPager.snapToScreen(1);
			mRankView.onFriendView();
			break;
		}
		super.onViewClick(v);
	}

	@Override
	public void onBackPressed() {
		// On page 1, Back returns to page 0 instead of leaving.
		if (mPager.getCurrentPageIndex() == 1) {
			mPager.snapToScreen(0);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mRankView.onPause();
	}

	@Override
	public void onViewChange(int position) {
		mMainView.setmMainIndex(position);
		mRankView.setmMainIndex(position);
		mRankView.refreshUI();
		if (position == 0) {
			// After one second, handler calls mMainView.onResume so the main page refreshes once
			// the snap back has settled.
			handler.sendEmptyMessageDelayed(0, 1000);
			mRankView.onPause();
			mSignOne.setBackgroundResource(R.drawable.sign_gray_oval);
			mSignTwo.setBackgroundResource(R.drawable.sign_trans_oval);
		} else {
			mSignOne.setBackgroundResource(R.drawable.sign_trans_oval);
			mSignTwo.setBackgroundResource(R.drawable.sign_gray_oval);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mMainView.onResume();
		}
	};
}
