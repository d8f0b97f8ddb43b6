/*
 * Callback pair: a varargs start step returning Object, and a finish step.
 */
package me.clock.core;

public interface DTCallBack {

	Object onCallBackStart(Object... params);
	void onCallBackFinish(Object result);
}
