/*
 * Edits one alarm held in the static mAlarm, which is set by interActivity or loaded from SQLite
 * when null. Hour and minute come from two wheels, and three dialogs built in onCreate edit the
 * weekdays, interval and ring type by writing straight into mAlarm. The OK button compares mAlarm
 * with the stored clock. If anything differs, it resets a saved value, switches the alarm on,
 * saves it, shows the time until it rings and, for a logged-in user, uploads it. Weekdays are a
 * string of "1"/"0" characters, one per day. The shake switch is saved to preferences as soon as
 * it is toggled.
 */
package me.clock.main.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import me.clock.core.DTActivity;
import me.clock.core.DTApplicationContext;
import me.clock.core.DTAsyncTask;
import me.clock.core.DTCallBack;
import me.clock.core.DTException;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.Alarm;
import me.clock.db.DTSqlite;
import me.clock.util.DTDateTimeUtil;
import me.clock.util.DTDayOfWeek;
import me.clock.util.DTPublicToast;
import me.clock.util.view.DTSwitch;
import me.clock.util.view.DTWheelView;
import me.clock.util.view.NumericWheelAdapter;
import me.zenroria.R;

/**
 * @Description 闹钟设置
 * 
 */
public class DTSetAlarmActivity extends DTActivity implements View.OnClickListener,
		DTSwitch.OnChangedListener {
	private DTWheelView mHour;
	private DTWheelView mMinute;
	private TextView mWeekText;
	private TextView mInterText;
	private TextView mRingText;

	private Button mWeekOk;
	private Button mWeekCancel;
	private DTSwitch mAlertShakeSwitch;

	private Dialog mWeekDialog;
	private Dialog mRingDialog;
	private Dialog mInterDialog;

	private CheckBox mRingMan;
	private CheckBox mRingWoman;
	private DTSwitch mRingSwitch;

	private RelativeLayout mWeekLayout;
	private RelativeLayout mInterLayout;
	private RelativeLayout mRingLayout;

	private ListView mWeekList;
	private DTWeekAdapter mWeekAdapter;
	/**
	 * Working copy of the weekday flags, one "1" or "0" string per day. It is filled when the
	 * dialog opens and copied back only on OK, so Cancel discards edits.
	 */
	private ArrayList<String> mWeekSignList;

	private ListView mInterList;
	/**
	 * Labels from a resource array. The chosen index is what mAlarm.clock_inter stores.
	 */
	private String[] interDate;

	/**
	 * Static, so it outlives this instance. The screen edits this object in place rather than a
	 * copy.
	 */
	private static Alarm mAlarm;

	public static void interActivity(Context context, Alarm alarm) {
		mAlarm = alarm;
		Intent intent = new Intent(context, DTSetAlarmActivity.class);
		context.startActivity(intent);
	}

	private ImageView mOK;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dt_alarm_set);
		if (mAlarm == null) {
			mAlarm = DTSqlite.getInstance().getClock();
		}

		mOK = (ImageView) findViewById(R.id.ok);
		mWeekLayout = (RelativeLayout) findViewById(R.id.clock_week_layout);
		mInterLayout = (RelativeLayout) findViewById(R.id.clock_inter_layout);
		mRingLayout = (RelativeLayout) findViewById(R.id.clock_ring_layout);
		mAlertShakeSwitch = (DTSwitch) findViewById(R.id.set_alert_shake_switch);

		mHour = (DTWheelView) findViewById(R.id.clock_time_hour);
		mHour.setAdapter(new NumericWheelAdapter(0, 23));
		mHour.setCyclic(true);
		// The adapter starts at 0, so item index equals the value: hour 7 selects item 7.
		mHour.setCurrentItem(mAlarm.getHour());

		mMinute = (DTWheelView) findViewById(R.id.clock_time_minute);
		mMinute.setAdapter(new NumericWheelAdapter(0, 59));
		mMinute.setCyclic(true);
		mMinute.setCurrentItem(mAlarm.getMinute());

		mWeekText = (TextView) findViewById(R.id.clock_week_text);
		mInterText = (TextView) findViewById(R.id.clock_sleep_inter);
		mRingText = (TextView) findViewById(R.id.clock_ring_way);

		// These must run before the interDate lookup below. showRing also needs mRingText, which
		// is assigned above.
		showDayOfWeek();
		showInter();
		showRing();

		mAlertShakeSwitch.setChecked(mClockSetShare.getBoolean(
				"alert_shake", true));

		mWeekText.setText(DTDayOfWeek.getInstanse().getDaysOfWeek(
				DTDayOfWeek.getInstanse().getWeekListSign(mAlarm.weekday)));
		mInterText.setText(interDate[mAlarm.clock_inter]);
		/****** Event ******/
		mOK.setOnClickListener(this);
		mWeekLayout.setOnClickListener(this);
		mInterLayout.setOnClickListener(this);
		mRingLayout.setOnClickListener(this);
		mAlertShakeSwitch.setOnChangedListener(this);
	}

	private void showDayOfWeek() {
		mWeekDialog = new Dialog(this, R.style.dialog);
		mWeekDialog.setContentView(R.layout.set_list_layout);
		mWeekDialog.setCanceledOnTouchOutside(true);

		mWeekList = (ListView) mWeekDialog.findViewById(R.id.set_list);
		View buttonView = LayoutInflater.from(this).inflate(
				R.layout.set_alarm_week_button, null);
		mWeekCancel = (Button) buttonView.findViewById(R.id.set_week_cancel);
		mWeekOk = (Button) buttonView.findViewById(R.id.set_week_ok);

		mWeekList.addFooterView(buttonView);

		mWeekSignList = new ArrayList<String>();
		mWeekAdapter = new DTWeekAdapter();
		mWeekList.setAdapter(mWeekAdapter);

		mWeekOk.setOnClickListener(this);
		mWeekCancel.setOnClickListener(this);
	}

	public class DTWeekAdapter extends BaseAdapter implements
			CompoundButton.OnCheckedChangeListener {

		private LayoutInflater mInflater = LayoutInflater
				.from(DTSetAlarmActivity.this);
		private ArrayList<String> weekList = DTDayOfWeek.getInstanse()
				.getWeekList();

		@Override
		public int getCount() {
			return weekList.size();
		}

		@Override
		public Object getItem(int position) {
			return weekList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// convertView is ignored and a new row is inflated each time. The check state is set
			// before the listener is attached, so setting the initial state writes nothing back.
			convertView = mInflater.inflate(R.layout.set_alarm_week_item, null);
			TextView text = (TextView) convertView
					.findViewById(R.id.set_week_text);
			CheckBox check = (CheckBox) convertView
					.findViewById(R.id.set_week_check);
			text.setText(weekList.get(position));
			// Assumes mWeekSignList has an entry for every row; it is filled before the dialog is
			// shown.
			if ("1".equals(mWeekSignList.get(position))) {
				check.setChecked(true);
			} else {
				check.setChecked(false);
			}
			// The tag carries the row position to onCheckedChanged.
			check.setTag(position);
			check.setOnCheckedChangeListener(this);
			return convertView;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			int position = (Integer) buttonView.getTag();
			if (isChecked) {
				mWeekSignList.set(position, "1");
			} else {
				mWeekSignList.set(position, "0");
			}
		}

	}

	private void showInter() {
		mInterDialog = new Dialog(this, R.style.dialog);
		mInterDialog.setContentView(R.layout.set_list_layout);
		mInterDialog.setCanceledOnTouchOutside(true);

		mInterList = (ListView) mInterDialog.findViewById(R.id.set_list);
		interDate = this.getResources().getStringArray(R.array.set_inter_list);
		mInterList.setAdapter(new DTInterAdapter(this, interDate));

		mInterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Picking an item stores its index, updates the label and closes the dialog at
				// once.
				mAlarm.clock_inter = position;
				mInterText.setText(interDate[position]);
				mInterDialog.cancel();
			}
		});
	}

	private void showRing() {
		mRingDialog = new Dialog(DTSetAlarmActivity.this, R.style.dialog);
		mRingDialog.setContentView(R.layout.ring_list_option);
		mRingDialog.setCanceledOnTouchOutside(true);

		mRingSwitch = (DTSwitch) mRingDialog.findViewById(R.id.ring_switch);
		mRingWoman = (CheckBox) mRingDialog.findViewById(R.id.ring_female);
		mRingMan = (CheckBox) mRingDialog.findViewById(R.id.ring_male);

		setRingText();

		// The ring choice is applied only when the dialog is cancelled, by touching outside or
		// pressing back. Switch on gives friend types 0/1/2, off gives 10/11/12, and both boxes
		// override to 2 or 12. Example: switch on with both boxes checked sets 0, then 1, then 2.
		// With neither box checked the type is unchanged, and setRingText restores the old boxes.
		mRingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mRingSwitch.isChecked()) {// 朋友推荐
					if (mRingWoman.isChecked()) {
						mAlarm.type = 0;
					}
					if (mRingMan.isChecked()) {
						mAlarm.type = 1;
					}
					if (mRingWoman.isChecked() && mRingMan.isChecked()) {
						mAlarm.type = 2;
					}
				} else {// 大通闹钟
					if (mRingWoman.isChecked()) {
						mAlarm.type = 10;
					}
					if (mRingMan.isChecked()) {
						mAlarm.type = 11;
					}
					if (mRingWoman.isChecked() && mRingMan.isChecked()) {
						mAlarm.type = 12;
					}
				}
				setRingText();
			}
		});

	}

	/**
	 * All three controls are reset, then set from mAlarm.type. An unmatched type leaves them
	 * unchecked and the label empty.
	 */
	private void setRingText() {
		mRingMan.setChecked(false);
		mRingWoman.setChecked(false);
		mRingSwitch.setChecked(false);

		String text = "";
		switch (mAlarm.type) {
		case 10:// 大通女声
			text = getString(R.string.ring_woman);
			mRingWoman.setChecked(true);
			break;
		case 11:// 大通男声
			text = getString(R.string.ring_man);
			mRingMan.setChecked(true);
			break;
		case 12:// 大通随机
			text = getString(R.string.ring_random);
			mRingMan.setChecked(true);
			mRingWoman.setChecked(true);
			break;
		case 0:// 朋友女声
			text = getString(R.string.ring_friend) + ","
					+ getString(R.string.ring_woman);
			mRingWoman.setChecked(true);
			mRingSwitch.setChecked(true);
			break;
		case 1:// 朋友男声
			text = getString(R.string.ring_friend) + ","
					+ getString(R.string.ring_man);
			mRingMan.setChecked(true);
			mRingSwitch.setChecked(true);
			break;
		case 2:// 朋友随机分配
			text = getString(R.string.ring_friend) + ","
					+ getString(R.string.ring_random);
			mRingMan.setChecked(true);
			mRingWoman.setChecked(true);
			mRingSwitch.setChecked(true);
			break;

		default:
			break;
		}
		mRingText.setText(text);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			// The stored clock is the baseline. Only hour and minute are read here; the dialogs
			// have already written the other fields.
			Alarm alarm = DTSqlite.getInstance().getClock();
			mAlarm.hour = mHour.getCurrentItem();
			mAlarm.minute = mMinute.getCurrentItem();
			if (alarm.hour != mAlarm.hour || alarm.minute != mAlarm.minute
					|| alarm.clock_inter != mAlarm.clock_inter
					|| alarm.type != mAlarm.type
					|| (!alarm.weekday.equals(mAlarm.weekday))) {
				// Any change resets the saved "interTime" to 0 before the alarm is saved.
				mClockInfoShare.edit()
						.putLong("interTime", 0)
						.commit();

				// Saving a change always switches the alarm on.
				mAlarm.is_on = true;
				DTSqlite.getInstance().updateClock(mAlarm);
				// The toast shows the alarm time minus the current time, formatted by
				// DTDateTimeUtil.
				DTPublicToast.makeText(getString(R.string.alarm_ring,
						DTDateTimeUtil.getTimeText(mAlarm.getAlarmTime()
								- System.currentTimeMillis())));

				// The upload runs only for a non-zero user id, and its result is not used.
				if (mUser.getId() != 0) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new DTAsyncTask(new Clock())
								.executeOnExecutor(DTApplicationContext.EXECUTOR);
					} else {
						new DTAsyncTask(new Clock()).execute();
					}
				}
			}
			// The screen closes whether or not anything changed.
			finish();
			break;
		case R.id.clock_week_layout:
			mWeekSignList.clear();
			// Splits the flag string into one-character entries, e.g. "1111100" becomes seven
			// entries.
			for (int i = 0; i < mAlarm.weekday.length(); i++) {
				mWeekSignList.add(mAlarm.weekday.substring(i, i + 1));
			}
			mWeekAdapter.notifyDataSetChanged();
			mWeekDialog.show();
			break;
		case R.id.clock_inter_layout:
			mInterDialog.show();
			break;
		case R.id.clock_ring_layout:
			mRingDialog.show();
			break;
		case R.id.set_week_cancel:
			mWeekDialog.cancel();
			break;
		case R.id.set_week_ok:
			mWeekDialog.cancel();
			// Rebuilds the string by concatenation, e.g. flags 1, 0, 1 give "101".
			mAlarm.weekday = "";
			for (int i = 0; i < mWeekSignList.size(); i++) {
				mAlarm.weekday += mWeekSignList.get(i);
			}
			mWeekText.setText(DTDayOfWeek.getInstanse().getDaysOfWeek(
					mWeekSignList));
			break;
		default:
			break;
		}
	}

	class Clock implements DTCallBack {

		@Override
		public Object onCallBackStart(Object... obj) {
			Object object = null;
			try {
				object = DTHttpClient
						.postinfo(
								"post",
								DTHttpUrl.CLOCK,
								new String[] { "hour", "minute", "weekday",
										"is_on", "type" },
								new Object[] {
										mAlarm.hour,
										mAlarm.minute,
										Long.parseLong(mAlarm.weekday),
										mAlarm.is_on, mAlarm.type });
			} catch (DTException e) {
				// A failed upload is only logged, and the method returns null.
				e.printStackTrace();
			}
			return object;
		}

		@Override
		public void onCallBackFinish(Object obj) {

		}
	}

	@Override
	public void OnChanged(DTSwitch dtSwitch, boolean checkState) {
		// Saved as soon as the switch changes, independent of the OK button.
		mClockSetShare.edit()
				.putBoolean("alert_shake", checkState)
				.commit();
	}
}
