/*
 * A serializable holder for three int settings, follow_type, pri_type and review_type, each with a
 * plain getter and setter.
 */
package me.clock.core.model;

import java.io.Serializable;

public class Setting implements Serializable{

	public int getFollow_type() {
		return follow_type;
	}
	public void setFollow_type(int follow_type) {
		this.follow_type = follow_type;
	}
	public int getPri_type() {
		return pri_type;
	}
	public void setPri_type(int pri_type) {
		this.pri_type = pri_type;
	}
	public int getReview_type() {
		return review_type;
	}
	public void setReview_type(int review_type) {
		this.review_type = review_type;
	}
	/**
	 * Each value defaults to 0 until its setter runs.
	 */
	private int follow_type;
	private int pri_type;
	private int review_type;
}
