/*
 * Stand-in for the Umeng social SDK's share entity, which can't be had here. The fragments in
 * com.umeng.socialize.controller.a only pass it through.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {
}
