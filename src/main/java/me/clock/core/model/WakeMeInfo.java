/*
 * A serializable holder for a status, a page, a message and one clock_push_list of
 * PushAlertUserInfo. It has the same layout as RecordList without sound_list.
 */
package me.clock.core.model;

import java.io.Serializable;
import java.util.ArrayList;

public class WakeMeInfo implements Serializable{
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getMessage() {
		return message;
	}
	public double getPage() {
		return page;
	}
	public void setPage(double page) {
		this.page = page;
	}
	/**
	 * The setter for message is placed after getPage, but it pairs with getMessage above.
	 */
	public void setMessage(String message) {
		this.message = message;
	}
	public ArrayList<PushAlertUserInfo> getClock_push_list() {
		return clock_push_list;
	}
	public void setClock_push_list(ArrayList<PushAlertUserInfo> clock_push_list) {
		this.clock_push_list = clock_push_list;
	}
	private int status;
	private double page;
	private String message;
	/**
	 * Null until setClock_push_list is called; the getter returns the stored reference.
	 */
	private ArrayList<PushAlertUserInfo> clock_push_list;
}
