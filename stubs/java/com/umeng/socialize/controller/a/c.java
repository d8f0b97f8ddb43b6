/*
 * Stand-in for the Umeng social SDK's share controller, which can't be had here. It holds only
 * the members that the two classes u and ad in this package use; there is no share
 * service behind it, so postShare posts nothing.
 */
package com.umeng.socialize.controller.a;

import android.app.Dialog;
import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

public class c {

	/** The progress dialog shown while a platform authorises. */
	static Dialog sProgressDialog;

	/** Log tag. */
	static String TAG = "umeng_socialize";

	/** Set when a share waits for an authorisation to finish. */
	boolean mShareAfterAuth;

	private final SocializeConfig mConfig = new SocializeConfig();
	private final SocializeEntity mEntity = new SocializeEntity();

	/** No share service is reachable here, so nothing is posted and the listener is not called. */
	public void postShare(Context context, String uid, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
	}

	public SocializeConfig getConfig() {
		return mConfig;
	}

	public SocializeEntity getEntity() {
		return mEntity;
	}
}
