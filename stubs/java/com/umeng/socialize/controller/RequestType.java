package com.umeng.socialize.controller;

/**
 * Stand-in for the Umeng share SDK, which is not served here: the kind of service asked of
 * UMServiceFactory.
 */
public enum RequestType {
	SOCIAL
}
