package me.clock.core;

/**
 * A failed server call: the HTTP status (0 when the network failed) and the text shown to the user.
 */
public class DTException extends Exception {

	private int code;
	private String msg;

	public DTException(int code, String msg) {
		super(msg);
		this.code = code;
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}
}
