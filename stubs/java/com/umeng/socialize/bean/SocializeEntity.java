package com.umeng.socialize.bean;

/**
 * Stand-in for the Umeng share SDK, which is not served here: the share service's record handed
 * to a share listener. The app reads nothing from it.
 */
public class SocializeEntity {
}
