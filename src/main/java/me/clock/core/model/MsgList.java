package me.clock.core.model;

import java.util.ArrayList;

/**
 * One page of messages; page is the cursor for the next request.
 */
public class MsgList {

	private double page;
	private ArrayList<Msg> msg_list;

	public double getPage() {
		return page;
	}

	public ArrayList<Msg> getMsg_list() {
		return msg_list;
	}
}
