/*
 * A serializable holder for five lists of PushAlertUserInfo, plus a status code, a page value and
 * a message. Each field is reached only through its own getter and setter. The setters store the
 * given reference as it is, and no value is checked or derived.
 */
package me.clock.core.model;

import java.io.Serializable;
import java.util.ArrayList;

public class RankList implements Serializable{

	/**
	 * All five lists stay null until their setters are called, so readers must handle null as well
	 * as an empty list.
	 */
	private ArrayList<PushAlertUserInfo> redlist;
	
	
	private ArrayList<PushAlertUserInfo> soundslist;
	
	
	private ArrayList<PushAlertUserInfo> soundlibs;
	
	private ArrayList<PushAlertUserInfo> resources;
	
	
	/**
	 * Returns the stored list itself, so a caller that adds to or removes from it changes this
	 * object's contents.
	 */
	public ArrayList<PushAlertUserInfo> getResources() {
		return resources;
	}
	public void setResources(ArrayList<PushAlertUserInfo> resources) {
		this.resources = resources;
	}
	public ArrayList<PushAlertUserInfo> getSoundlibs() {
		return soundlibs;
	}
	public void setSoundlibs(ArrayList<PushAlertUserInfo> soundlibs) {
		this.soundlibs = soundlibs;
	}
	public ArrayList<PushAlertUserInfo> getSoundslist() {
		return soundslist;
	}
	public void setSoundslist(ArrayList<PushAlertUserInfo> soundslist) {
		this.soundslist = soundslist;
	}
	public int getStatus() {
		return status;
	}
	public ArrayList<PushAlertUserInfo> getHotlist() {
		return hotlist;
	}
	public void setHotlist(ArrayList<PushAlertUserInfo> hotlist) {
		this.hotlist = hotlist;
	}
	/**
	 * Declared among the accessors rather than with the other lists; it behaves like them and is
	 * null until setHotlist is called.
	 */
	private ArrayList<PushAlertUserInfo> hotlist;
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
	private int status;
	/**
	 * Page is held as a double rather than an int, so a caller that uses it as a page number has
	 * to convert it.
	 */
	private double page;
	private String message;
	public ArrayList<PushAlertUserInfo> getRedlist() {
		return redlist;
	}
	public void setRedlist(ArrayList<PushAlertUserInfo> redlist) {
		this.redlist = redlist;
	}
}
