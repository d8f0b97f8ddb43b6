package me.clock.core.model;

import java.io.Serializable;

/**
 * A banner: type 1 opens the activity page (activity_id, tag, inner picture), any other type the
 * profile of to_user. Widths and heights are pixel sizes of the two pictures.
 */
public class BannerInfo implements Serializable {

	private int type;
	private int activity_id;
	private String tag;
	private String outer_pic;
	private int outer_width;
	private int outer_height;
	private String inner_pic;
	private int inner_width;
	private int inner_height;
	private UserInfo to_user;

	public int getType() {
		return type;
	}

	public int getActivity_id() {
		return activity_id;
	}

	public String getTag() {
		return tag;
	}

	public String getOuter_pic() {
		return outer_pic;
	}

	public int getOuter_width() {
		return outer_width;
	}

	public int getOuter_height() {
		return outer_height;
	}

	public String getInner_pic() {
		return inner_pic;
	}

	public int getInner_width() {
		return inner_width;
	}

	public int getInner_height() {
		return inner_height;
	}

	public UserInfo getTo_user() {
		return to_user;
	}
}
