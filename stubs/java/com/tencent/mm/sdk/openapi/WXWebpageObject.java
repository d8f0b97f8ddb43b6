/*
 * Stand-in for the old WeChat open SDK (com.tencent.mm.sdk.openapi), which can't be had here:
 * a shared web page.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

	public String webpageUrl;
}
