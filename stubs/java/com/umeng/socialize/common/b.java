/*
 * Stand-in for a Umeng social SDK resource helper, which can't be had here: the fragment
 * com.umeng.socialize.controller.a.ad asks it for a resource id by type and name.
 */
package com.umeng.socialize.common;

import android.content.Context;

public class b {

	public enum a {
		STRING
	}

	public static int a(Context context, a type, String name) {
		return context.getResources().getIdentifier(name, type.name().toLowerCase(), context.getPackageName());
	}
}
