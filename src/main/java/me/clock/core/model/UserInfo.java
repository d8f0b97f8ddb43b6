/*
 * Holds one user as Gson builds it from server replies, so each field name must match its JSON
 * key. Screens pass it between activities as a Serializable and store parts of it in DTSqlite.
 * Server fields and the two client-only ones (isSendPhone, checked) live side by side.
 */
package me.clock.core.model;

import java.io.Serializable;

/**
 * A user as the server sends it; isSendPhone is the local DB flag and checked the client-only
 * selection in the record screen's friend picker.
 */
public class UserInfo implements Serializable {

	private int id;
	private String nickname;
	private String avatar;
	private String sex;
	private String birthday;
	private String city;
	private String highschool;
	private String college;
	private String description;
	/**
	 * wake_count and fans_count have no setters; only the JSON reply fills them.
	 */
	private int wake_count;
	private int fans_count;
	/**
	 * Has a setter so the client can flip the follow state locally.
	 */
	private boolean is_followed;
	/**
	 * The user's own alarm, may be null. DTMainView calls init() on it before reading timeText.
	 */
	private Alarm clock;
	private String phone_name;
	/**
	 * 0 not asked yet, 1 contacts uploaded, 2 refused, as DTRankView writes it through
	 * DTSqlite.updateSendPhoneStatus.
	 */
	private int isSendPhone;
	private boolean checked;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getHighschool() {
		return highschool;
	}

	public void setHighschool(String highschool) {
		this.highschool = highschool;
	}

	public String getCollege() {
		return college;
	}

	public void setCollege(String college) {
		this.college = college;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getWake_count() {
		return wake_count;
	}

	public int getFans_count() {
		return fans_count;
	}

	public boolean isIs_followed() {
		return is_followed;
	}

	public void setIs_followed(boolean is_followed) {
		this.is_followed = is_followed;
	}

	public Alarm getClock() {
		return clock;
	}

	public String getPhone_name() {
		return phone_name;
	}

	public int getIsSendPhone() {
		return isSendPhone;
	}

	public void setIsSendPhone(int isSendPhone) {
		this.isSendPhone = isSendPhone;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
