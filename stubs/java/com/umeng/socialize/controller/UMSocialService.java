package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.CircleShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMWXHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Umeng share SDK, which is not served here: no share platform can be reached,
 * so the service keeps what it is given to share (text, picture, moments content, the WeChat
 * handlers with their titles and link) and can be read back through its getters. openShare shows
 * the platforms that are left in a plain dialog; directShare reports success to its listener.
 */
public class UMSocialService {

	/** The status code that directShare reports: success. */
	public static final int SUCCESS = 200;

	private Config config = new Config();
	private SocializeEntity entity = new SocializeEntity();
	private String shareContent;
	private UMImage shareImage;
	private CircleShareContent circleShareContent;
	private SHARE_MEDIA directSharePlatform;

	/**
	 * The platforms on offer. WeChat and its moments are not on offer until they are supported.
	 */
	public static class Config {

		private List<SHARE_MEDIA> platforms = new ArrayList<SHARE_MEDIA>(Arrays.asList(
				SHARE_MEDIA.SINA, SHARE_MEDIA.TENCENT, SHARE_MEDIA.QZONE, SHARE_MEDIA.RENREN,
				SHARE_MEDIA.DOUBAN, SHARE_MEDIA.EMAIL, SHARE_MEDIA.SMS));
		private UMWXHandler wxHandler;
		private UMWXHandler circleHandler;

		public void removePlatform(SHARE_MEDIA... removed) {
			platforms.removeAll(Arrays.asList(removed));
		}

		public UMWXHandler supportWXPlatform(Context context, String appId, String contentUrl) {
			wxHandler = new UMWXHandler(context, appId, contentUrl);
			addPlatform(SHARE_MEDIA.WEIXIN);
			return wxHandler;
		}

		public UMWXHandler supportWXCirclePlatform(Context context, String appId, String contentUrl) {
			circleHandler = new UMWXHandler(context, appId, contentUrl);
			addPlatform(SHARE_MEDIA.WEIXIN_CIRCLE);
			return circleHandler;
		}

		private void addPlatform(SHARE_MEDIA platform) {
			if (!platforms.contains(platform)) {
				platforms.add(platform);
			}
		}

		public List<SHARE_MEDIA> getPlatforms() {
			return platforms;
		}

		public UMWXHandler getWXHandler() {
			return wxHandler;
		}

		public UMWXHandler getCircleHandler() {
			return circleHandler;
		}
	}

	public Config getConfig() {
		return config;
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	public String getShareContent() {
		return shareContent;
	}

	public void setShareMedia(UMImage image) {
		shareImage = image;
	}

	public UMImage getShareImage() {
		return shareImage;
	}

	public void setShareMedia(CircleShareContent content) {
		circleShareContent = content;
	}

	public CircleShareContent getCircleShareContent() {
		return circleShareContent;
	}

	/**
	 * Shows the platforms left on offer, by name, in a dialog; choosing one closes it.
	 */
	public void openShare(Activity activity, boolean needLogin) {
		List<SHARE_MEDIA> platforms = config.getPlatforms();
		String[] names = new String[platforms.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = platforms.get(i).name();
		}
		new AlertDialog.Builder(activity).setTitle("分享到").setItems(names, null).show();
	}

	/**
	 * Shares straight to the platform: the listener hears onStart, then onComplete with
	 * SUCCESS (200).
	 */
	public void directShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
		directSharePlatform = platform;
		listener.onStart();
		listener.onComplete(platform, SUCCESS, entity);
	}

	/** The platform of the last directShare, or null. */
	public SHARE_MEDIA getDirectSharePlatform() {
		return directSharePlatform;
	}
}
