package com.umeng.update;

import android.content.Context;

/**
 * Stand-in for the Umeng update SDK, which is not served here: there is no update service to
 * ask, so no newer version is ever found and nothing is shown.
 */
public class UmengUpdateAgent {

	public static void update(Context context) {
	}
}
