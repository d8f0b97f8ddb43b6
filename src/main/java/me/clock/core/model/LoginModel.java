package me.clock.core.model;

/**
 * Reply of login and register: {"session": LoginUser}.
 */
public class LoginModel {

	private LoginUser session;

	public LoginUser getSession() {
		return session;
	}
}
