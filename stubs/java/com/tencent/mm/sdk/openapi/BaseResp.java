/*
 * Stand-in for the old WeChat open SDK (com.tencent.mm.sdk.openapi), which can't be had here:
 * an answer delivered to IWXAPIEventHandler.onResp, with the SDK's result codes.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
}
