/*
 * Serializable holder of a user id and two counters, new messages and new phone friends, with
 * getters and setters; MsgCountModel carries one in new_message.
 */
package me.clock.core.model;

import java.io.Serializable;

public class MsgCount implements Serializable {

	private int new_msg_count;
	private int user_id;
	private int new_phone_friend_count;

	public int getNew_phone_friend_count() {
		return new_phone_friend_count;
	}

	public void setNew_phone_friend_count(int new_phone_friend_count) {
		this.new_phone_friend_count = new_phone_friend_count;
	}

	public int getNew_msg_count() {
		return new_msg_count;
	}

	public void setNew_msg_count(int new_msg_count) {
		this.new_msg_count = new_msg_count;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

}
