/*
 * Stand-in for the old WeChat open SDK (com.tencent.mm.sdk.openapi), which can't be had here:
 * the app's handle on WeChat. WXAPIFactory returns the stand-in WXApiStandIn.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

	boolean sendReq(BaseReq req);
}
