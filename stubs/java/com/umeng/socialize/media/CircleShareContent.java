package com.umeng.socialize.media;

/**
 * Stand-in for the Umeng share SDK, which is not served here: what is shared to WeChat moments,
 * kept as given (picture, text, title).
 */
public class CircleShareContent {

	private UMImage shareImage;
	private String shareContent;
	private String title;

	public CircleShareContent(UMImage image) {
		shareImage = image;
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public UMImage getShareImage() {
		return shareImage;
	}

	public String getShareContent() {
		return shareContent;
	}

	public String getTitle() {
		return title;
	}
}
