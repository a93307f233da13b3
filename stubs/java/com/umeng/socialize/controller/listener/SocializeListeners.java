package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

/**
 * Stand-in for the Umeng share SDK, which is not served here: the listener that a direct share
 * reports to.
 */
public class SocializeListeners {

	public interface SnsPostListener {
		void onStart();

		/** stCode 200 means the share succeeded. */
		void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity);
	}
}
