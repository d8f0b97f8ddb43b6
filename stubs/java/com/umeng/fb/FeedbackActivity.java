/*
 * Stand-in for the Umeng feedback SDK's conversation screen, which can't be had here: a plain
 * screen, built in code, that tells the user the feedback service is not available.
 */
package com.umeng.fb;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class FeedbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setText("反馈服务暂不可用");
		setContentView(text);
	}
}
