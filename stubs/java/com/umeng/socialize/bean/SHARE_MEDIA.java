package com.umeng.socialize.bean;

/**
 * Stand-in for the Umeng share SDK, which is not served here: the share platforms the app names.
 */
public enum SHARE_MEDIA {
	SINA, TENCENT, QZONE, RENREN, DOUBAN, EMAIL, SMS, WEIXIN, WEIXIN_CIRCLE
}
