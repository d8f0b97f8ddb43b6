/*
 * A serializable record of one received item. It holds the sender as a UserInfo and as a separate
 * numeric id, the record id, the receive time, the PushAlertUserInfo sound and a playing flag.
 * Each field has a plain getter and setter.
 */
package me.clock.core.model;

import java.io.Serializable;

public class Record implements Serializable {
	
	public boolean isPlaying() {
		return isPlaying;
	}
	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}
	/**
	 * from_user and from_user_id are independent fields; setting one never updates the other.
	 */
	private UserInfo from_user;
	private int from_user_id;
	private int id;
	
	/**
	 * False by default; only setPlaying changes it.
	 */
	private boolean isPlaying;
	
	/**
	 * Stored as a double, with no unit conversion in this class.
	 */
	private double receive_time;
	private PushAlertUserInfo sound;
	public UserInfo getFrom_user() {
		return from_user;
	}
	public void setFrom_user(UserInfo from_user) {
		this.from_user = from_user;
	}
	public int getFrom_user_id() {
		return from_user_id;
	}
	public void setFrom_user_id(int from_user_id) {
		this.from_user_id = from_user_id;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public double getReceive_time() {
		return receive_time;
	}
	public void setReceive_time(double receive_time) {
		this.receive_time = receive_time;
	}
	public PushAlertUserInfo getSound() {
		return sound;
	}
	public void setSound(PushAlertUserInfo sound) {
		this.sound = sound;
	}
}
