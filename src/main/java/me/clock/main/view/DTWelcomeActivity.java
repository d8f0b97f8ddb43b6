/*
 * Runs the welcome screen. On create it starts a background upload of a saved crash log. When the
 * static sign is 0 it hides the register and login buttons and, 300 ms later, either opens the
 * main screen for a logged-in user or reveals the buttons with an animation and runs an update
 * check. interActivity sets the sign, clears the activity stack and launches this screen. onStop
 * resets the sign to 0, so a non-zero sign affects only the launch that follows it.
 */
package me.clock.main.view;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.google.gson.Gson;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import me.clock.core.DTActivity;
import me.clock.core.DTApplicationContext;
import me.clock.core.DTAsyncTask;
import me.clock.core.DTCallBack;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.DTExceptionModel;
import me.clock.db.DTSqlite;
import me.clock.util.DTFileNameUtil;
import me.clock.util.DTLog;
import me.zenroria.R;

public class DTWelcomeActivity extends DTActivity implements
		View.OnClickListener {
	private Button mReg;
	private Button mLogin;
	/**
	 * Static so interActivity can set it before the activity exists. A value of 0 schedules the
	 * delayed login check, and any other value leaves the buttons visible with no check.
	 */
	private static int mSign;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dt_welcome);
		mClockInfoShare.edit().putBoolean("isSwitchFrist", false).commit();
		mReg = (Button) findViewById(R.id.user_reg);
		mLogin = (Button) findViewById(R.id.user_login);
		mReg.setOnClickListener(this);
		mLogin.setOnClickListener(this);
		// The version check guards executeOnExecutor, which is used from Honeycomb (API 11) on to
		// run the task on the shared application executor. Older platforms fall back to execute().
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			new DTAsyncTask(new LogCall()).executeOnExecutor(DTApplicationContext.EXECUTOR);
		}else{
			new DTAsyncTask(new LogCall()).execute();
		}
		if (mSign == 0) {
			mReg.setVisibility(View.GONE);
			mLogin.setVisibility(View.GONE);
			// Message 1 is the only message this handler receives, and onBackPressed removes it if
			// it is still pending.
			handler.sendEmptyMessageDelayed(1, 300);
		}
	}

	public static void interActivity(final Context context, final int sign) {
		mSign = sign;
		// The activity stack is cleared before this screen starts, so it becomes the only screen
		// left.
		DTApplicationContext.getInstance().clearActivity();
		Intent intent = new Intent(context, DTWelcomeActivity.class);
		context.startActivity(intent);
	}

	/**
	 * A Handler built without a Looper binds to the constructing thread. That is the main thread,
	 * because field initialisers run while the activity is constructed, so the button and
	 * animation calls below run on the UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (DTSqlite.getInstance().isLogin()) {
				// 自动登录
				try {
					// The 700 ms sleep blocks the handling thread. Added to the 300 ms delay, a
					// logged-in user reaches the main screen about one second after onCreate.
					Thread.sleep(700);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				DTMainActivity.interActivity(DTWelcomeActivity.this);
			} else {
				mReg.setVisibility(View.VISIBLE);
				mLogin.setVisibility(View.VISIBLE);
				mReg.startAnimation(AnimationUtils.loadAnimation(
						DTWelcomeActivity.this, R.anim.trans_left_in_center));
				mLogin.startAnimation(AnimationUtils.loadAnimation(
						DTWelcomeActivity.this, R.anim.trans_left_in_center));
				// Updates are allowed on any network and the config check is turned off. The
				// listener reacts only to status 0 by showing the update dialog, and every other
				// status is ignored.
				UmengUpdateAgent.setUpdateOnlyWifi(false);
				UmengUpdateAgent.setUpdateCheckConfig(false);
				UmengUpdateAgent.update(DTWelcomeActivity.this);
				UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
		            @Override
		            public void onUpdateReturned(int status, UpdateResponse updateInfo) 
		            {
		                switch (status) {
		                case 0: // has update
		                	DTLog.error("更新路径："+updateInfo.path);
		                    UmengUpdateAgent.showUpdateDialog(DTWelcomeActivity.this, updateInfo);
		                    break;
		                }
		            }
				});
			}
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_reg:
			DTRegActivity.interActivity(DTWelcomeActivity.this);
			break;
		case R.id.user_login:
			DTLoginActivity.interActivity(DTWelcomeActivity.this);
			break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Resetting here means a later plain start of this activity, not made through
		// interActivity, runs the delayed login check.
		mSign = 0;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Dropping the pending message keeps the delayed check from opening the main screen or
		// revealing buttons after the user has left.
		handler.removeMessages(1);
	}

	class LogCall implements DTCallBack {

		@Override
		public Object onCallBackStart(Object... obj) {
			// The log is read one byte at a time and each byte is cast to char, so only
			// single-byte text comes through unchanged. An empty file or a model without a message
			// returns null. Any exception, such as a missing file or bad JSON, is swallowed and
			// also yields null, so nothing is uploaded or cleared.
			File f=new File(DTFileNameUtil.getLogFile());
			try{
	        	FileInputStream fis=new FileInputStream(f);
		        int c;
		        String str = "";
		        while ((c = fis.read()) != -1) {
		        	str+=(char)c;
		        }
		        fis.close();
		        if("".equals(str)){
		        	return null;
		        }
		        Gson gson = new Gson();
		        DTExceptionModel model = gson.fromJson(str, DTExceptionModel.class);
		    	if(model.getMessage()==null||"".equals(model.getMessage())){
					return null;
				}
				// The seven names and values are matched by index. user_id passes through
				// String.valueOf, and whatever postinfo returns is handed to onCallBackFinish.
				return DTHttpClient.postinfo("post",DTHttpUrl.EXCEPTION,
						new String[]{"time", "device", "os", "version", "message", "user_id", "client"},
						new String[]{
						   model.getTime(),
						   model.getDevice(),
						   model.getOs(),
						   model.getVersion(),
						   model.getMessage(),
						   String.valueOf(model.getUser_id()),
						   model.getClient()
						});
	        }catch(Exception e) {
	        	
	        }
			return null;
		}

		@Override
		public void onCallBackFinish(Object obj) {
			// Only a non-null post result touches the file. Opening the stream without append
			// truncates it, and write(-1) then stores one byte, the low eight bits of -1.
			if(obj!=null){
				File f=new File(DTFileNameUtil.getLogFile());
				try
		        {
		        	FileOutputStream fos=new FileOutputStream(f);
		        	fos.write(-1);
		        	fos.flush();
		        	fos.close();
		        }
		        catch(Exception e)
		        {
		        	e.printStackTrace();
		        }
			}
		}
		
	}
}
