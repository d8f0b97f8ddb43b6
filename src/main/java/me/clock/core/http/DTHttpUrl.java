/*
 * Holds the server endpoint strings. Most are built by appending a path to WEBAUTH, while
 * QINIU_URL and EXCEPTION stand alone on other hosts. Entries containing %s or %d are format
 * templates whose placeholders the caller fills in.
 */
package me.clock.core.http;

public class DTHttpUrl {
	static public String WEBAUTH = "http://api.alarmsvc.example:7777/";
	static public String QINIU_URL = "http://cdn.alarmsvc.example/";
	/**
	 * A query-string suffix, not a full address; it begins with '?' and goes after another URL.
	 */
	static public String AVATAR_FORMAT_NORMAL = "?imageView/1/h/120/w/120";
	static public String EXCEPTION = "http://devapi.alarmsvc.example:5656/message";

	/**
	 * These concatenations run once when the class initializes, so reassigning WEBAUTH later does
	 * not change any derived string.
	 */
	public final static String DT_CLOCK_DOWNLOAD = WEBAUTH + "download";
	public static String CLOCK_PROCOTAL = WEBAUTH + "protocal";
	public static String LOGIN = WEBAUTH + "session";
	public static String TOKEN = WEBAUTH + "qiniu";
	public static String VOICE_TO_SERVER = WEBAUTH + "sound";
	public static String GET_OTHER = WEBAUTH + "user/%s";
	public static String GET_ME = WEBAUTH + "user";
	public static String FOLLOW = WEBAUTH + "follower";
	public static String FOLLOW_NO = WEBAUTH + "follower/%s";
	public static String CLOCK = WEBAUTH + "clock";
	public static String WAKE_RECORD_LIST = WEBAUTH + "whocallme/%s";
	public static String MY_RECORD_LIST = WEBAUTH + "icallwho/%s";
	/**
	 * Same string as VOICE_TO_SERVER; likewise PUT_SOUND and SOUND_DELETE are identical, so only
	 * the constant names tell them apart.
	 */
	public static String GET_SOUND = WEBAUTH + "sound";
	public static String SEND_PERSON_MSG = WEBAUTH + "person_message";
	/**
	 * Uses %d, so String.format needs an integer here; a string argument throws
	 * IllegalFormatConversionException.
	 */
	public static String PERSON_MSG_LIST = WEBAUTH + "person_message/%d";
	public static String WAKE_USER_LIST = WEBAUTH + "icallwho";
	public static String MSG_LIST = WEBAUTH + "message";
	public static String PUT_SOUND = WEBAUTH + "sound/%s";
	/**
	 * The search text is placed into the query string exactly as passed to format.
	 */
	public static String SEARCH_USER = WEBAUTH + "search_user?search_info=%s";
	public static String PUSH_INFO = WEBAUTH + "pushinfo";
	public static String PHONE = WEBAUTH + "phone";
	public static String PHONE_FRIEND = WEBAUTH + "phone_friend";
	public static String MSG_COUNT = WEBAUTH + "new_message";
	public static String MSG_SIGN = WEBAUTH + "message_count";
	public static String RECOMMEND_USER = WEBAUTH + "recommend_user";
	public static String SOUND_PRAISE = WEBAUTH + "sound_praise";
	public static String CANCLE_SOUND_PRAISE = WEBAUTH + "sound_praise/%s";
	public static String SOUND_REPLY_LIST = WEBAUTH + "sound_reply/%s";
	public static String SOUND_DELETE = WEBAUTH + "sound/%s";
	public static String SOUND_WAKE_USER = WEBAUTH + "soundcallwho/%s";
	public static String REPORT = WEBAUTH + "report";
	public static String SOUND_REPLY = WEBAUTH + "sound_reply";
	public static String SHARE_SOUND = WEBAUTH + "share_sound?sound_id=%s";
	public static String RANK_RED_LIST = WEBAUTH + "redlist";
	public static String RANK_HOT_LIST = WEBAUTH + "hotlist";
	public static String BANNER = WEBAUTH + "banner";
	public static String ACTIVITY_LIST = WEBAUTH + "activity";
	public static String SETTING = WEBAUTH + "setting";
	public static String IDEA_TEXT = WEBAUTH + "saywhat";
	public static String IDEA_RECORD = WEBAUTH + "soundlib";
	public static String WEIXIN_SOUND = "";
}
