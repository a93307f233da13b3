package com.ci123.kitchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ci123.imgcase.Cache;
import com.ci123.stub.RecipeServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app under Robolectric as a user runs it: the start command and the tests share it. */
public class AppDriver {

	/** Brings every app request to the server stand-in and gives the app a mounted SD card. */
	public static RecipeServer server() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The host sets its native graphics up lazily, and not safely when several threads enter
		// first at once (the app's picture threads then abort the JVM): set them up here, on the
		// main thread, before the app runs; later calls only decode the small picture again.
		BitmapFactory.decodeFile("src/main/res/drawable/dot.png");
		try {
			return RecipeServer.ensureStarted();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A test's start as a new start of the app's process: the static state that screens hand on to
	 * each other is as the classes load it (one JVM runs all tests), and the stand-in is at its data.
	 */
	public static RecipeServer fresh() throws Exception {
		BaseActivity.sAllActivity.clear();
		Detail.hasChanged = 0;
		MyCollect.hasChanged = 0;
		FragmentPage4.hasChanged2 = 0;
		FragmentPage1.leftMsgNum = null;
		Cache.mHardBitmapCache.clear();
		Cache.mSoftBitmapCache.clear();
		RecipeServer server = server();
		server.reset();
		return server;
	}

	/**
	 * Whether a worker thread of the app still runs: one with the app's code on its stack, or a new
	 * unnamed one not yet in it.
	 */
	public static boolean working() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() == Thread.currentThread()) {
				continue;
			}
			if (e.getValue().length == 0 && e.getKey().getName().startsWith("Thread-")) {
				return true;
			}
			for (StackTraceElement frame : e.getValue()) {
				if (frame.getClassName().startsWith("com.ci123.") && !frame.getClassName().startsWith("com.ci123.stub.")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Runs the main looper until no worker thread of the app is left and what they posted has run:
	 * the end of each test, so that nothing of it reaches the next one (a late picture's fade-in
	 * moves the main looper's clock on), and before the network changes under the app.
	 */
	public static void settle() {
		idleUntil(() -> {
			if (working()) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idle();
			return !working();
		});
	}

	/** Points the app at a port where nothing listens, as if the server were unreachable. */
	public static void offline() throws Exception {
		settle();
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("http.proxyPort", "" + socket.getLocalPort());
		}
	}

	/** Brings the app back to the stand-in once its requests made offline have ended. */
	public static void online() {
		settle();
		server();
	}

	/** Runs the main looper until the condition holds; the app's worker threads post to it. */
	public static void idleUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the activity that `from` started last, as the system would, and returns it. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The start: Splash, past its delay, through the guide on a first start, to MenuActivity. */
	public static MenuActivity start() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		Intent intent = shadowOf(splash).peekNextStartedActivity();
		assertNotNull("splash started nothing", intent);
		if (intent.getComponent().getClassName().equals(Guide.class.getName())) {
			Guide guide = next(splash, Guide.class);
			ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
			pager.setCurrentItem(pager.getAdapter().getCount() - 1);
			shadowOf(Looper.getMainLooper()).idle();
			guide.findViewById(R.id.iv_start).performClick();
			return next(guide, MenuActivity.class);
		}
		return next(splash, MenuActivity.class);
	}

	/** The texts a person sees under a view, one line each. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) {
				out.append(text).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
