/*
 * Stand-in for the Umeng social SDK's platform type, which can't be had here. Only the two
 * classes in com.umeng.socialize.controller.a use it, as a value they pass on.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
}
