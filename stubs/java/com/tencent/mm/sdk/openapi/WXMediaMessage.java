/*
 * Stand-in for the old WeChat open SDK (com.tencent.mm.sdk.openapi), which can't be had here:
 * the message a share carries, with its title, text, thumbnail and media.
 */
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

public class WXMediaMessage {

	public interface IMediaObject {
	}

	public String title;
	public String description;
	public IMediaObject mediaObject;
	private Bitmap mThumb;

	public void setThumbImage(Bitmap thumb) {
		this.mThumb = thumb;
	}
}
