/*
 * Runs the sign-up screen: it checks the phone, password, nickname and sex fields, then sends them
 * to the server in a background task through RegisterCall. On success the returned user and
 * session id are stored in SQLite and clock settings are initialised. The next screen depends on
 * the button pressed: the main screen for register, or the user-info screen after clearing
 * activities. The `sign` field carries that choice from `onClick` to the callback.
 * `cancelLoadDialog` stops a pending call's result from being acted on.
 */
package me.clock.main.view;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import me.clock.core.DTActivity;
import me.clock.core.DTApplicationContext;
import me.clock.core.DTAsyncTask;
import me.clock.core.DTCallBack;
import me.clock.core.DTException;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.LoginModel;
import me.clock.core.model.LoginUser;
import me.clock.db.DTSqlite;
import me.clock.util.DTMD5;
import me.clock.util.DTPublicToast;
import me.zenroria.R;

/**
 * @Description 注册
 * 
 */
public class DTRegActivity extends DTActivity implements View.OnClickListener {
	private EditText mNumber;
	private EditText mPas;
	private EditText mNickName;
	private RadioGroup mSex;
	private Button mReg, mUpdate;
	/**
	 * 0 for the register button, 1 for the complete-info button. It is set before register()
	 * starts the task, so the finish callback reads the choice that started the request.
	 */
	private int sign;
	private TextView mProtocal;

	public static void interActivity(Context context) {
		Intent intent = new Intent(context, DTRegActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dt_register);

		mNumber = (EditText) findViewById(R.id.user_number);
		mPas = (EditText) findViewById(R.id.user_pas);
		mNickName = (EditText) findViewById(R.id.user_nickname);
		mSex = (RadioGroup) findViewById(R.id.user_sex);
		mReg = (Button) findViewById(R.id.user_register);
		mUpdate = (Button) findViewById(R.id.user_info);
		mProtocal = (TextView) findViewById(R.id.clock_protocal);

		mReg.setOnClickListener(this);
		mUpdate.setOnClickListener(this);
		mProtocal.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any click first hides the soft keyboard for the clicked view's window.
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		switch (v.getId()) {
		case R.id.user_register:// 注册
			sign = 0;
			register();
			break;
		case R.id.user_info:// 完善信息
			sign = 1;
			register();
			break;
		case R.id.clock_protocal:// 《大通闹钟用户协议》
			DTProtocalActivity.interActivity(this,
					DTHttpUrl.CLOCK_PROCOTAL,
					getString(R.string.clock_pro_title));
			break;
		default:
			break;
		}
	}

	private void register() {
		String phone = mNumber.getText().toString() + "";
		String pas = mPas.getText().toString() + "";
		String nickname = mNickName.getText().toString() + "";
		String sex;
		// Any checked id other than the man button, including no selection (-1), is sent as
		// FEMALE.
		if (mSex.getCheckedRadioButtonId() == R.id.man) {
			sex = "MALE";
		} else {
			sex = "FEMALE";
		}

		// Checks run in order and stop at the first failure, showing its toast. The length test
		// counts raw characters, e.g. "12345" (5) is rejected and "123456" passes. Text is not
		// trimmed, so a nickname of spaces counts as filled.
		if ("".equals(phone)) {
			DTPublicToast.makeText(R.string.phone_input);
		} else if (!isMobileNO(phone)) {
			DTPublicToast.makeText(R.string.phone_input_corrent);
		} else if (pas.length() < 6) {
			DTPublicToast.makeText(R.string.pas_input);
		} else if ("".equals(nickname)) {
			DTPublicToast.makeText(R.string.nickname_input);
		} else {
			mLoadDialog.show();
			// A fresh callback per request, so cancelLoadDialog disables only the latest one.
			mRsgCall = new RegisterCall();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Argument order is the contract with onCallBackStart: obj[0] phone, obj[1] MD5 of
				// the password, obj[2] nickname, obj[3] sex.
				new DTAsyncTask(mRsgCall).executeOnExecutor(
						DTApplicationContext.EXECUTOR, phone, DTMD5.md5(pas),
						nickname, sex);
			} else {
				new DTAsyncTask(mRsgCall).execute(phone, DTMD5.md5(pas),
						nickname, sex);
			}
		}
	}

	private RegisterCall mRsgCall;

	class RegisterCall implements DTCallBack {
		/**
		 * Cleared by cancelLoadDialog. When false, error toasts and all success handling are
		 * skipped.
		 */
		private boolean isExecute = true;

		public RegisterCall() {
			super();
		}

		public void setExecute(boolean isExecute) {
			this.isExecute = isExecute;
		}

		@Override
		public Object onCallBackStart(Object... obj) {
			Object object = null;
			try {
				String result = DTHttpClient.postinfo("post", DTHttpUrl.GET_ME,
						new String[] { "phone", "password", "nickname", "sex",
								"city" }, new Object[] { obj[0], obj[1],
								obj[2], obj[3], "北京" });
				Gson gson = new Gson();
				object = gson.fromJson(result, LoginModel.class);
			} catch (DTException e) {
				// The failure message is posted with runOnUiThread. The method then returns null,
				// which onCallBackFinish treats as failure.
				if (isExecute) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DTPublicToast.makeText(e.getMsg());
						}
					});
				}
			}
			return object;
		}

		@Override
		public void onCallBackFinish(Object obj) {
			if (isExecute) {
				if (mLoadDialog.isShowing()) {
					mLoadDialog.cancel();
				}
				// A null result means the request or parse failed; the dialog closes and the user
				// stays on this screen.
				if (obj != null) {
					LoginModel user = (LoginModel) obj;
					LoginUser u = user.getSession();
					DTSqlite.getInstance().insertUser(u.getUser(),
							u.getSession_id());
					initClockSet();
					if (sign == 0) {
						// 注册成功
						DTMainActivity.interActivity(DTRegActivity.this);
					} else {
						// 完善信息
						DTApplicationContext.getInstance().clearActivity();
						DTSetUserActivity.interActivity(DTRegActivity.this, DTSetUserActivity.RSG);
					}
				}
			}
		}
	}

	/**
	 * Only flags the callback. The network request itself keeps running, but its result is
	 * ignored.
	 */
	@Override
	public void cancelLoadDialog() {
		if (mRsgCall != null) {
			mRsgCall.setExecute(false);
		}
	}
}
