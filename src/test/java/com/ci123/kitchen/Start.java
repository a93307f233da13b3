package com.ci123.kitchen;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: `mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false` runs Splash
 * under Robolectric against the server stand-in, as a user starts the app, and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() {
		AppDriver.server();
		final MenuActivity menu = AppDriver.start();
		AppDriver.idleUntil(() -> ((TextView) menu.findViewById(R.id.today_title)).length() > 0
				&& menu.findViewById(R.id.head_bg).getVisibility() == View.VISIBLE);
		System.out.println(AppDriver.texts(menu.findViewById(R.id.realtabcontent).getRootView()));
	}
}
