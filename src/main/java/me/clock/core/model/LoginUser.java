package me.clock.core.model;

/**
 * The session id (login and register only), the user and the user's notify settings (may be null).
 */
public class LoginUser {

	private String session_id;
	private UserInfo user;
	private Setting setting;

	public String getSession_id() {
		return session_id;
	}

	public UserInfo getUser() {
		return user;
	}

	public Setting getSetting() {
		return setting;
	}
}
