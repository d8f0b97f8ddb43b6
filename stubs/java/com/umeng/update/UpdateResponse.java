/*
 * Stand-in for the Umeng self-update SDK's description of a newer version, which can't be had
 * here (see UmengUpdateAgent). The app reads only the download path.
 */
package com.umeng.update;

public class UpdateResponse {

	public String path;
}
