package me.clock.util.qiniu.auth;

import org.json.JSONObject;

/**
 * Result of one upload through {@link me.clock.util.qiniu.io.IO#put}: exactly one of the two
 * methods is called, on the UI thread.
 */
public abstract class JSONObjectRet {

	/** The storage service's JSON answer, e.g. {"key":...,"hash":...}. */
	public abstract void onSuccess(JSONObject resp);

	/** No file, a network error, an HTTP error status or an answer that is not a JSON object. */
	public abstract void onFailure(Exception ex);
}
