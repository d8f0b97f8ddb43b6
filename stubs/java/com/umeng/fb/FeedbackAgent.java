/*
 * Stand-in for the Umeng feedback SDK (FeedbackAgent), which can't be had here: there is no
 * feedback service to sync with, so startFeedbackActivity opens the plain stand-in screen
 * FeedbackActivity, which says that feedback is not available.
 */
package com.umeng.fb;

import android.content.Context;
import android.content.Intent;

public class FeedbackAgent {

	private Context mContext;

	public FeedbackAgent(Context context) {
		this.mContext = context;
	}

	/** Would fetch the developer's replies; there is no feedback service to ask. */
	public void sync() {
	}

	public void startFeedbackActivity() {
		mContext.startActivity(new Intent(mContext, FeedbackActivity.class));
	}
}
