/*
 * Stand-in for the Umeng social SDK's error type, which can't be had here. The fragment
 * com.umeng.socialize.controller.a.u receives it in onError.
 */
package com.umeng.socialize.exception;

public class SocializeException extends Exception {
}
