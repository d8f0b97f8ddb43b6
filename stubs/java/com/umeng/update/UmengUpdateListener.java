/*
 * Stand-in for the Umeng self-update SDK's answer callback, which can't be had here (see
 * UmengUpdateAgent). The app's handlers treat status 0 as "has update" and any other status as none.
 */
package com.umeng.update;

public interface UmengUpdateListener {

	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
