/*
 * Shows a web page in a WebView with a given title. interActivity stores the URL and the title in
 * static fields before starting the screen, and onCreate reads both.
 */
package me.clock.main.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import me.clock.core.DTActivity;
import me.zenroria.R;

/**
 * 用户协议等网页：显示传入的地址，标题用传入的标题。
 */
public class DTProtocalActivity extends DTActivity {

	// Kept in statics like the other screens' interActivity arguments.
	private static String mUrl;
	private static String mTitle;

	/**
	 * Both values must be set before startActivity; a later call replaces them for any screen not
	 * yet created.
	 */
	public static void interActivity(Context context, String url, String title) {
		mUrl = url;
		mTitle = title;
		Intent intent = new Intent(context, DTProtocalActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dt_protocol);
		((TextView) findViewById(R.id.title)).setText(mTitle);
		WebView web = (WebView) findViewById(R.id.tb_protocol_web);
		web.loadUrl(mUrl);
	}
}
