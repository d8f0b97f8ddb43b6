/*
 * Serializable message record holding sender and recipient, each as a UserInfo and as a numeric
 * id. It also carries an attached sound as PushAlertUserInfo, text, name, type, status, an icon id
 * and several double-valued times. It has only getters and setters.
 */
package me.clock.core.model;

import java.io.Serializable;

public class Msg implements Serializable {

	private int icon_id;
	/**
	 * The attached sound reuses PushAlertUserInfo and is null unless set.
	 */
	private PushAlertUserInfo sound;
	/**
	 * All times are stored as doubles, and the three read times are separate fields.
	 */
	private double read_time;
	private double create_time;
	private double from_user_read_time;
	private double to_user_read_time;
	private int type;
	/**
	 * from_user and from_user_id are set independently, so nothing keeps object and id in step;
	 * the same holds for to_user and to_user_id.
	 */
	private UserInfo from_user;
	private int from_user_id;
	private int id;
	private String msg_name;
	private double send_time;
	private int status;
	private String text;
	private UserInfo to_user;
	private int to_user_id;

	public int getIcon_id() {
		return icon_id;
	}

	public void setIcon_id(int icon_id) {
		this.icon_id = icon_id;
	}

	public PushAlertUserInfo getSound() {
		return sound;
	}

	public void setSound(PushAlertUserInfo sound) {
		this.sound = sound;
	}

	public double getRead_time() {
		return read_time;
	}

	public void setRead_time(double read_time) {
		this.read_time = read_time;
	}

	public double getCreate_time() {
		return create_time;
	}

	public void setCreate_time(double create_time) {
		this.create_time = create_time;
	}

	public double getFrom_user_read_time() {
		return from_user_read_time;
	}

	public void setFrom_user_read_time(double from_user_read_time) {
		this.from_user_read_time = from_user_read_time;
	}

	public double getTo_user_read_time() {
		return to_user_read_time;
	}

	public void setTo_user_read_time(double to_user_read_time) {
		this.to_user_read_time = to_user_read_time;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setFrom_user(UserInfo from_user) {
		this.from_user = from_user;
	}

	public UserInfo getFrom_user() {
		return from_user;
	}

	/**
	 * Writes the same field as setFrom_user, so either setter name sets the sender.
	 */
	public void setForm_user(UserInfo from_user) {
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

	public String getMsg_name() {
		return msg_name;
	}

	public void setMsg_name(String msg_name) {
		this.msg_name = msg_name;
	}

	public double getSend_time() {
		return send_time;
	}

	public void setSend_time(double send_time) {
		this.send_time = send_time;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public UserInfo getTo_user() {
		return to_user;
	}

	public void setTo_user(UserInfo to_user) {
		this.to_user = to_user;
	}

	public int getTo_user_id() {
		return to_user_id;
	}

	public void setTo_user_id(int to_user_id) {
		this.to_user_id = to_user_id;
	}

}
