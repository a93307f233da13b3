package com.umeng.socialize.sso;

import android.content.Context;

/**
 * Stand-in for the Umeng share SDK, which is not served here: a WeChat (or WeChat moments)
 * platform as the share service supports it, keeping its link and title.
 */
public class UMWXHandler {

	private String contentUrl;
	private String title;

	public UMWXHandler(Context context, String appId, String contentUrl) {
		this.contentUrl = contentUrl;
	}

	public void setWXTitle(String title) {
		this.title = title;
	}

	public void setCircleTitle(String title) {
		this.title = title;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public String getTitle() {
		return title;
	}
}
