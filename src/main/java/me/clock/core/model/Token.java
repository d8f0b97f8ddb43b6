package me.clock.core.model;

import java.io.Serializable;

/**
 * One upload credential and the storage key the file gets.
 */
public class Token implements Serializable {

	private String auth;
	private String filename;

	public String getAuth() {
		return auth;
	}

	public String getFilename() {
		return filename;
	}
}
