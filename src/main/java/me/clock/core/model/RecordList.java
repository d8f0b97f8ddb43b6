/*
 * A serializable holder for a status, a page, a message and two PushAlertUserInfo lists,
 * sound_list and clock_push_list. All access goes through plain accessors that store and return
 * references unchanged.
 */
package me.clock.core.model;

import java.io.Serializable;
import java.util.ArrayList;

public class RecordList implements Serializable{
	public ArrayList<PushAlertUserInfo> getSound_list() {
		return sound_list;
	}
	public void setSound_list(ArrayList<PushAlertUserInfo> sound_list) {
		this.sound_list = sound_list;
	}
	/**
	 * Null until setSound_list is called; the getter hands back the same list object that was
	 * stored.
	 */
	private ArrayList<PushAlertUserInfo> sound_list;
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public double getPage() {
		return page;
	}
	public void setPage(double page) {
		this.page = page;
	}
	public String getMessage() {
		return message;
	}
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
	/**
	 * Page is a double here, as in RankList and WakeMeInfo.
	 */
	private double page;
	private String message;
	private ArrayList<PushAlertUserInfo> clock_push_list;
}
