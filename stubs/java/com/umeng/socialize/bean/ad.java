/*
 * Stand-in for a Umeng social SDK helper, which can't be had here: the fragment
 * com.umeng.socialize.controller.a.ad calls it to show a share error to the user.
 */
package com.umeng.socialize.bean;

import android.content.Context;
import android.widget.Toast;

public class ad {

	public static void a(Context context, int code, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
