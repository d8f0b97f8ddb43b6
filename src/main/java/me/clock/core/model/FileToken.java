/*
 * Groups three Token values, one per field named mp3, amr and jpg, with plain getters and setters
 * and no other logic.
 */
package me.clock.core.model;

import java.io.Serializable;

public class FileToken implements Serializable {

	private Token mp3;
	private Token amr;
	private Token jpg;

	public Token getMp3() {
		return mp3;
	}

	public void setMp3(Token mp3) {
		this.mp3 = mp3;
	}

	public Token getAmr() {
		return amr;
	}

	public void setAmr(Token amr) {
		this.amr = amr;
	}

	public Token getJpg() {
		return jpg;
	}

	public void setJpg(Token jpg) {
		this.jpg = jpg;
	}

}
