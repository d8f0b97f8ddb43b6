package me.clock.core.model;

/**
 * One chat message: a Msg (type 0 text, 1 voice) plus the voice's address and length in seconds.
 * isPlay is the client-only playing flag.
 */
public class PersonMsg extends Msg {

	private String sound_address;
	private double sound_duration;
	private boolean isPlay;

	public String getSound_address() {
		return sound_address;
	}

	public void setSound_address(String sound_address) {
		this.sound_address = sound_address;
	}

	public double getSound_duration() {
		return sound_duration;
	}

	public void setSound_duration(double sound_duration) {
		this.sound_duration = sound_duration;
	}

	public boolean isPlay() {
		return isPlay;
	}

	public void setPlay(boolean isPlay) {
		this.isPlay = isPlay;
	}
}
