/*
 * Stand-in for the Umeng social SDK's share configuration, which can't be had here: it keeps the
 * share listeners registered by the fragment com.umeng.socialize.controller.a.u.
 */
package com.umeng.socialize.bean;

import java.util.ArrayList;
import java.util.List;

import com.umeng.socialize.controller.listener.SocializeListeners;

public class SocializeConfig {

	private final List<SocializeListeners.SnsPostListener> mListeners = new ArrayList<SocializeListeners.SnsPostListener>();

	public void registerListener(SocializeListeners.SnsPostListener listener) {
		mListeners.add(listener);
	}
}
