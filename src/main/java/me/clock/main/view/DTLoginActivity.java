/*
 * Login screen. It prefills the phone number saved in clock_info.xml, checks on tap that both
 * fields are non-empty, stores the phone, shows the loading dialog and runs LoginCall in the
 * background with the phone and an MD5 hash of the password. LoginCall posts these to the login
 * URL and parses a LoginModel. On success it hides the dialog, copies the server's notification
 * settings into mClockSetShare, saves the user and session id to SQLite and opens the home screen.
 * cancelLoadDialog switches LoginCall off, so its later error toast and result are ignored.
 */
package me.clock.main.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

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
import me.clock.core.model.Setting;
import me.clock.db.DTSqlite;
import me.clock.util.DTMD5;
import me.clock.util.DTPublicToast;
import me.zenroria.R;

/**
 * 登陆页面
 */
public class DTLoginActivity extends DTActivity implements View.OnClickListener {
	private EditText mNumber, mPas;
	private Button mLogin;
	private LoginCall mLoginCall;
	private SharedPreferences mShare;

	public static void interActivity(Context context) {
		Intent intent = new Intent(context, DTLoginActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dt_login);
		mShare = getSharedPreferences("clock_info.xml", Context.MODE_PRIVATE);
		mNumber = (EditText) findViewById(R.id.user_number);
		mPas = (EditText) findViewById(R.id.user_pas);
		mLogin = (Button) findViewById(R.id.login_btn);

		mNumber.setText(mShare.getString("phone", ""));
		mPas.setText(mShare.getString("pas", ""));
		mLogin.setOnClickListener(this);
	}

	@Override
	public void cancelLoadDialog() {
		if (mLoginCall != null) {
			mLoginCall.setExecute(false);
		}
	}

	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard on every click, before the fields are checked.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		switch (v.getId()) {
		case R.id.login_btn:
			String phone = mNumber.getText().toString();
			String pas = mPas.getText().toString();
			if ("".equals(phone)) {
				DTPublicToast.makeText(R.string.phone_input);
				return;
			}
			if ("".equals(pas)) {
				DTPublicToast.makeText(R.string.pas_input);
				return;
			}
			mShare.edit().putString("phone", phone).commit();
			// Only the phone number is kept; a password stored by an earlier version is dropped.
			mShare.edit().remove("pas").commit();
			mLoadDialog.show();

			mLoginCall = new LoginCall();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// The two extra arguments reach onCallBackStart as obj[0] (phone) and obj[1]
				// (hash).
				new DTAsyncTask(mLoginCall).executeOnExecutor(DTApplicationContext.EXECUTOR, phone, DTMD5.md5(pas));
			} else {
				new DTAsyncTask(mLoginCall).execute(phone, DTMD5.md5(pas));
			}
			break;
		}
	}

	class LoginCall implements DTCallBack {
		private boolean isExecute;

		public LoginCall() {
			isExecute = true;
		}

		public void setExecute(boolean isExecute) {
			this.isExecute = isExecute;
		}

		@Override
		public Object onCallBackStart(Object... obj) {
			try {
				String result = DTHttpClient.postinfo("post", DTHttpUrl.LOGIN,
						new String[] { "phone", "password" }, new Object[] { obj[0], obj[1] });
				Gson gson = new Gson();
				return gson.fromJson(result, LoginModel.class);
			} catch (final DTException e) {
				// The error message is shown on the UI thread, since this method runs in the
				// background. The toast is skipped if the login was cancelled, and null is
				// returned either way.
				if (isExecute) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							DTPublicToast.makeText(e.getMsg());
						}
					});
				}
			}
			return null;
		}

		@Override
		public void onCallBackFinish(Object obj) {
			if (isExecute) {
				if (mLoadDialog.isShowing()) {
					mLoadDialog.cancel();
				}
				// A null obj means the request failed, so the screen stays open with the dialog
				// hidden.
				if (obj != null) {
					LoginModel user = (LoginModel) obj;
					LoginUser u = user.getSession();
					Setting set = u.getSetting();
					if (set != null) {
						SharedPreferences.Editor edit = mClockSetShare.edit();
						// A type value of 1 maps to true, and any other value maps to false.
						edit.putBoolean("notify_follow", set.getFollow_type() == 1 ? true : false);
						edit.putBoolean("notify_reply", set.getReview_type() == 1 ? true : false);
						edit.putBoolean("notify_person", set.getPri_type() == 1 ? true : false);
						edit.commit();
					}

					DTSqlite.getInstance().insertUser(u.getUser(), u.getSession_id());
					// The home screen's interActivity calls clearActivity before starting itself.
					DTMainActivity.interActivity(DTLoginActivity.this);
				}
			}
		}
	}

}
