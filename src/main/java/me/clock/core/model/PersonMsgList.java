package me.clock.core.model;

import java.util.ArrayList;

/**
 * One page of a chat thread; page is the cursor for the next request.
 */
public class PersonMsgList {

	private double page;
	private ArrayList<PersonMsg> person_msg;

	public double getPage() {
		return page;
	}

	public ArrayList<PersonMsg> getPerson_msg() {
		return person_msg;
	}
}
