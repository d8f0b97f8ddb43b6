/*
 * Serializable holder of follow and review counts, a status code, a message string and a nested
 * MsgCount, with plain accessors only.
 */
package me.clock.core.model;

import java.io.Serializable;

public class MsgCountModel implements Serializable {

	private int follow_count;
	private int review_count;
	/**
	 * Null until set; getNew_message returns it as is, so reading its counters needs a null check.
	 */
	private MsgCount new_message;
	private String message;
	private int status;

	public int getFollow_count() {
		return follow_count;
	}

	public void setFollow_count(int follow_count) {
		this.follow_count = follow_count;
	}

	public int getReview_count() {
		return review_count;
	}

	public void setReview_count(int review_count) {
		this.review_count = review_count;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public MsgCount getNew_message() {
		return new_message;
	}

	public void setNew_message(MsgCount new_message) {
		this.new_message = new_message;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
