/*
 * Stand-in for the old WeChat open SDK's IWXAPI implementation, which can't be had here: WeChat is
 * not installed on this machine, so a request is taken, kept in SENT and reported sent. No answer
 * comes back from WeChat, so handleIntent never finds one in an intent.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class WXApiStandIn implements IWXAPI {

	/** Every request handed to sendReq, oldest first (for tests). */
	public static final List<BaseReq> SENT = new ArrayList<BaseReq>();

	/** There is no WeChat to register the app with. */
	@Override
	public boolean registerApp(String appId) {
		return true;
	}

	/** Only intents started by WeChat carry an answer, and WeChat is not here to start one. */
	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		return false;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		SENT.add(req);
		return true;
	}
}
