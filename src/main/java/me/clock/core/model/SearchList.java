package me.clock.core.model;

import java.util.ArrayList;

/**
 * Reply of the user search (search_user_list) and of the woken-users list (clock_push_list).
 */
public class SearchList {

	private double page;
	private ArrayList<UserInfo> search_user_list;
	private ArrayList<Msg> clock_push_list;

	public double getPage() {
		return page;
	}

	public ArrayList<UserInfo> getSearch_user_list() {
		return search_user_list;
	}

	public ArrayList<Msg> getClock_push_list() {
		return clock_push_list;
	}
}
