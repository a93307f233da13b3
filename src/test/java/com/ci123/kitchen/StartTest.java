/*
 * Drives the app's start under Robolectric and checks which screen follows Splash. Each test
 * starts from AppDriver.fresh() and ends with AppDriver.settle(). The main looper is moved on by
 * set times, so the splash delay is checked at its edges. The first test runs two starts in a row,
 * so the second sees what the first stored.
 */
package com.ci123.kitchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.ci123.util.Util;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void fresh() throws Exception {
		AppDriver.fresh();
	}

	@After
	public void settle() {
		AppDriver.settle();
	}

	/**
	 * Counts the application's broadcasts whose action is the launcher's install-shortcut action;
	 * the first test expects one after two starts.
	 */
	private int shortcutBroadcasts() {
		int count = 0;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (intent.getAction().equals("com.android.launcher.action.INSTALL_SHORTCUT")) {
				count++;
			}
		}
		return count;
	}

	/** J1: a first start goes Splash -> Guide -> MenuActivity, the next one Splash -> MenuActivity. */
	@Test
	public void firstStartShowsTheGuideOnceAndTheShortcutGoesOutOnce() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// 2900 ms is just short of the 3000 ms by which Guide has opened, so nothing may have
		// started yet.
		ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
		assertEquals(null, shadowOf(splash).peekNextStartedActivity());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		Guide guide = AppDriver.next(splash, Guide.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		// Page 3 is the last of the four pages, where iv_start is tapped.
		pager.setCurrentItem(3);
		ShadowLooper.idleMainLooper();
		guide.findViewById(R.id.iv_start).performClick();
		AppDriver.next(guide, MenuActivity.class);
		// Finishing the guide stores the app's version name under isFirstIn; the second start then
		// goes straight to MenuActivity.
		assertEquals(Util.getVersionName(guide), Util.readSharedPreferences("isFirstIn", "", guide));

		Splash again = Robolectric.buildActivity(Splash.class).setup().get();
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		AppDriver.next(again, MenuActivity.class);
		assertEquals(1, shortcutBroadcasts());
	}

	/** J1: back during the wait opens nothing, then or later; the app brought back goes on to the guide. */
	@Test
	public void backDuringTheSplashWaitOpensNothingUntilTheAppComesBack() {
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		splash.get().onBackPressed();
		splash.pause().stop();
		// With Splash backed out and stopped, a full wait must open nothing.
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(splash.get()).peekNextStartedActivity());
		splash.restart().resume();
		// Brought back, Splash waits again and opens Guide, since the guide was never finished.
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		AppDriver.next(splash.get(), Guide.class);
	}
}
