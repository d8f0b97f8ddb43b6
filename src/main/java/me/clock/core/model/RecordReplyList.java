package me.clock.core.model;

import java.util.ArrayList;

/**
 * One page of replies to a sound; page is the cursor for the next request.
 */
public class RecordReplyList {

	private double page;
	private ArrayList<RecordReply> sound_reply;

	public double getPage() {
		return page;
	}

	public ArrayList<RecordReply> getSound_reply() {
		return sound_reply;
	}
}
