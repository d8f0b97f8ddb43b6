/*
 * Serializable sound record with ids, an mp3 address, a duration and several double-valued times.
 * It also holds the sending user and one or more target users, praise and reply counts, privacy
 * and praised flags, an optional sentence, and two flags, isPlay and isAlertActivity, tied to no
 * other field. Msg stores one of these as its sound. Every member is a plain getter or setter with
 * no checks.
 */
package me.clock.core.model;

import java.io.Serializable;
import java.util.ArrayList;

public class PushAlertUserInfo implements Serializable {

	private double sound_duration;
	private double play_time;
	private double sound_time;
	private double receive_time;
	private int to_user_id;
	/**
	 * to_user_count is set on its own and is not derived from to_user_list, so the two can differ.
	 */
	private int to_user_count;
	private int user_id;
	private int id;
	private int sound_id;
	private String sound_address_mp3;
	/**
	 * Each user appears both as a UserInfo and as an id (from_user/from_user_id,
	 * to_user/to_user_id), set through separate setters that do not sync them.
	 */
	private UserInfo from_user;
	private int from_user_id;
	private UserInfo to_user;
	private int praise_count;
	private int reply_count;
	/**
	 * Accessed through isPlay and setPlay; the flag below uses isAlertActivity and
	 * setAlertActivity.
	 */
	private boolean isPlay;
	private boolean is_praised;
	/**
	 * is_privated is an int while is_praised is a boolean, so callers compare it as a number.
	 */
	private int is_privated;
	private ArrayList<UserInfo> to_user_list;
	private boolean isAlertActivity;
	private String sentence;

	public int getIs_privated() {
		return is_privated;
	}

	public void setIs_privated(int is_privated) {
		this.is_privated = is_privated;
	}

	public String getSentence() {
		return sentence;
	}

	public void setSentence(String sentence) {
		this.sentence = sentence;
	}

	public boolean isAlertActivity() {
		return isAlertActivity;
	}

	public void setAlertActivity(boolean isAlertActivity) {
		this.isAlertActivity = isAlertActivity;
	}

	public int getFrom_user_id() {
		return from_user_id;
	}

	public void setFrom_user_id(int from_user_id) {
		this.from_user_id = from_user_id;
	}

	public boolean isIs_praised() {
		return is_praised;
	}

	public void setIs_praised(boolean is_praised) {
		this.is_praised = is_praised;
	}

	public int getTo_user_count() {
		return to_user_count;
	}

	public void setTo_user_count(int to_user_count) {
		this.to_user_count = to_user_count;
	}

	/**
	 * Returns the stored list itself, so changes a caller makes show up in this object; it is null
	 * until set.
	 */
	public ArrayList<UserInfo> getTo_user_list() {
		return to_user_list;
	}

	public void setTo_user_list(ArrayList<UserInfo> to_user_list) {
		this.to_user_list = to_user_list;
	}

	public UserInfo getTo_user() {
		return to_user;
	}

	public int getPraise_count() {
		return praise_count;
	}

	public void setPraise_count(int praise_count) {
		this.praise_count = praise_count;
	}

	public int getReply_count() {
		return reply_count;
	}

	public void setReply_count(int reply_count) {
		this.reply_count = reply_count;
	}

	public void setTo_user(UserInfo to_user) {
		this.to_user = to_user;
	}

	public double getReceive_time() {
		return receive_time;
	}

	public void setReceive_time(double receive_time) {
		this.receive_time = receive_time;
	}

	public double getPlay_time() {
		return play_time;
	}

	public void setPlay_time(double play_time) {
		this.play_time = play_time;
	}

	public int getSound_id() {
		return sound_id;
	}

	public void setSound_id(int sound_id) {
		this.sound_id = sound_id;
	}

	public int getTo_user_id() {
		return to_user_id;
	}

	public void setTo_user_id(int to_user_id) {
		this.to_user_id = to_user_id;
	}

	public UserInfo getFrom_user() {
		return from_user;
	}

	public void setFrom_user(UserInfo from_user) {
		this.from_user = from_user;
	}

	public boolean isPlay() {
		return isPlay;
	}

	public void setPlay(boolean isPlay) {
		this.isPlay = isPlay;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSound_address_mp3() {
		return sound_address_mp3;
	}

	public void setSound_address_mp3(String sound_address_mp3) {
		this.sound_address_mp3 = sound_address_mp3;
	}

	public double getSound_duration() {
		return sound_duration;
	}

	public void setSound_duration(double sound_duration) {
		this.sound_duration = sound_duration;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public double getSound_time() {
		return sound_time;
	}

	public void setSound_time(double sound_time) {
		this.sound_time = sound_time;
	}
}
