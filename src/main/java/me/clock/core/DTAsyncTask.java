package me.clock.core;

import android.os.AsyncTask;

/**
 * Runs callback.onCallBackStart off the UI thread and hands its result to onCallBackFinish on
 * the UI thread.
 */
public class DTAsyncTask extends AsyncTask<Object, Object, Object> {

	private DTCallBack mCallBack;

	public DTAsyncTask(DTCallBack callBack) {
		mCallBack = callBack;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return mCallBack.onCallBackStart(params);
	}

	@Override
	protected void onPostExecute(Object result) {
		mCallBack.onCallBackFinish(result);
	}
}
