/*
 * Stand-in for the old WeChat open SDK (com.tencent.mm.sdk.openapi), which can't be had here:
 * hands out the stand-in WXApiStandIn.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	/** There is no WeChat app whose signature could be checked. */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXApiStandIn();
	}
}
