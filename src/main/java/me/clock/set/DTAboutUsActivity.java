/*
 * Shows the about screen: its title, the installed version name read from the package manager, and
 * an entry that opens the user agreement.
 */
package me.clock.set;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import me.clock.core.DTActivity;
import me.clock.core.http.DTHttpUrl;
import me.clock.main.view.DTProtocalActivity;
import me.zenroria.R;

/**
 * 关于我们：版本号和用户协议入口。
 */
public class DTAboutUsActivity extends DTActivity implements View.OnClickListener {

	public static void interActivity(Context context) {
		Intent intent = new Intent(context, DTAboutUsActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dt_about_us);
		((TextView) findViewById(R.id.title)).setText(R.string.about_me);
		TextView version = (TextView) findViewById(R.id.dt_version);
		try {
			// If the lookup fails, the version view keeps whatever text the layout gives it.
			version.setText("版本 " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		findViewById(R.id.dt_protocal).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dt_protocal:
			// Opens the agreement page at DTHttpUrl.CLOCK_PROCOTAL under its own title. Clicks
			// from any other view id fall through and do nothing.
			DTProtocalActivity.interActivity(this, DTHttpUrl.CLOCK_PROCOTAL, getString(R.string.clock_pro_title));
			break;
		}
	}
}
