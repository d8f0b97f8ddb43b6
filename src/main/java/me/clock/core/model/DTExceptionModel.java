/*
 * Holds one crash report; DTApplicationContext.writeLog fills every field and Gson writes it out,
 * so the field names are the JSON keys.
 */
package me.clock.core.model;

/**
 * The crash report kept in the log file until it is posted.
 */
public class DTExceptionModel {

	/**
	 * Seconds since the epoch, as text (currentTimeMillis / 1000).
	 */
	private String time;
	private String device;
	private String os;
	private String version;
	private String message;
	/**
	 * 0 when no user is stored in DTSqlite at crash time.
	 */
	private int user_id;
	/**
	 * Always "android" as set by writeLog.
	 */
	private String client;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}
}
