package com.ci123.kitchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ci123.imgcase.Cache;
import com.ci123.stub.RecipeServer;
import com.ci123.util.Util;

import java.net.ServerSocket;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppDriver.fresh();
	}

	@After
	public void settle() {
		AppDriver.settle();
	}

	private String pref(String key) {
		return Util.readSharedPreferences(key, "", app);
	}

	private static String text(MenuActivity menu, int id) {
		return ((TextView) menu.findViewById(id)).getText().toString();
	}

	/** How many requests for this path ending the stand-in has served since its reset. */
	private static int served(String end) {
		int n = 0;
		synchronized (RecipeServer.served) {
			for (String path : RecipeServer.served) {
				n += path.endsWith(end) ? 1 : 0;
			}
		}
		return n;
	}

	/** The start, then the home page once the profile and the index are shown. */
	private static MenuActivity home() {
		final MenuActivity menu = AppDriver.start();
		AppDriver.idleUntil(() -> text(menu, R.id.today_title).length() > 0
				&& menu.findViewById(R.id.head_bg).getVisibility() == View.VISIBLE);
		return menu;
	}

	private void storeLogin(String id) {
		Util.saveSharedPreferences("user_id", id, app);
		Util.saveSharedPreferences("mama_id", id, app);
	}

	private static Intent started(MenuActivity menu, Class<?> type) {
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static Bitmap bitmap(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	/** J2 and the cache rule: visitor login, profile stored, the stage's index shown, then shown from the cache with the server down. */
	@Test
	public void homeLogsInAVisitorShowsItsStageIndexAndShowsItCachedWithTheServerDown() throws Exception {
		MenuActivity menu = home();
		assertEquals("4", pref("user_id"));
		assertEquals("4", pref("mama_id"));
		assertEquals("访客4", pref("nickname"));
		assertEquals("1", pref("stage_id"));
		JSONObject index = Util.HttpGetData(MenuActivity.api_url + "index_user.php?user_id=4&v=1").getJSONObject("data");
		String shown = AppDriver.texts(menu.findViewById(R.id.main));
		assertTrue(shown.startsWith("备孕\n" + index.getString("notice") + "\n"));
		assertTrue(shown.contains(index.getJSONObject("today_recommend").getString("title") + "\n"));
		assertTrue(shown.contains("备孕食谱\n" + index.getJSONArray("stage_recommend").getJSONObject(0).getString("title") + "\n"));
		assertTrue(shown.contains(index.getJSONArray("post_recommend").getJSONObject(2).getString("title") + "\n"));
		assertEquals(4, ((ViewGroup) menu.findViewById(R.id.index_item1)).getChildCount());

		AppDriver.offline();
		try {
			MenuActivity again = AppDriver.start();
			// the age above the index comes with the profile, which needs the server
			assertEquals(shown.substring("备孕\n".length()), AppDriver.texts(again.findViewById(R.id.main)));
		} finally {
			AppDriver.online();
		}
	}

	/** The login rule: a refused visitor login toasts once, is tried five times in all, then the loading box goes; the menu's settings and messages open without a profile. */
	@Test
	public void aRefusedVisitorLoginToastsAndIsTriedAtMostFiveTimes() throws Exception {
		AppDriver.server().refuseVisitors = true;
		MenuActivity menu = AppDriver.start();
		AppDriver.idleUntil(() -> served("visit_login.php") >= 5);
		AppDriver.settle();
		assertEquals(5, served("visit_login.php"));
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("网络不给力，请检查网络", ShadowToast.getTextOfLatestToast());
		assertEquals("", pref("user_id"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		menu.findViewById(R.id.left_set).performClick();
		started(menu, AppSet.class);
		menu.findViewById(R.id.left_msg).performClick();
		assertEquals("0", started(menu, MyMsg.class).getStringExtra("num"));
	}

	/** J2 without a cached index, when the server is gone after the profile came: the loading box goes and a toast says so. */
	@Test
	public void aFailedIndexRequestClosesTheLoadingBox() throws Exception {
		storeLogin("1");
		RecipeServer server = AppDriver.server();
		synchronized (server) {
			AppDriver.start();
			AppDriver.idleUntil(() -> served("user_start.php") > 0);
			try (ServerSocket socket = new ServerSocket(0)) {
				System.setProperty("http.proxyPort", "" + socket.getLocalPort());
			}
		}
		AppDriver.online();
		assertEquals(0, served("index_user.php"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("加载信息失败", ShadowToast.getTextOfLatestToast());
	}

	/** J2's messages and the tip rule: the badge shows the unread count, MyMsg gets it, the tip opens once. */
	@Test
	public void unreadMessagesShowTheBadgeAndTheTipOpensOnlyOnce() throws Exception {
		storeLogin("1");
		Util.HttpGetData(MenuActivity.api_url + "adr_quick_add.php?post_id=1&user_id=2&id=7");
		final MenuActivity menu = AppDriver.start();
		AppDriver.idleUntil(() -> menu.findViewById(R.id.msg_dot).getVisibility() == View.VISIBLE);
		assertEquals("1", text(menu, R.id.left_msg_num));
		assertEquals(2, started(menu, TipBox.class).getExtras().getInt("id"));

		menu.findViewById(R.id.user).performLongClick();
		assertEquals("1", started(menu, MyMsg.class).getStringExtra("num"));

		// UserSet answers res 1: the profile, the index and the messages load again, without a tip
		menu.findViewById(R.id.my_head).performClick();
		shadowOf(menu).receiveResult(started(menu, UserSet.class), 1, new Intent().putExtra("res", 1));
		AppDriver.idleUntil(() -> served("msg_get.php") == 2);
		AppDriver.settle();
		assertNull(shadowOf(menu).getNextStartedActivity());

		final MenuActivity again = AppDriver.start();
		AppDriver.idleUntil(() -> served("msg_get.php") == 3);
		AppDriver.settle();
		assertEquals("1", text(again, R.id.left_msg_num));
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	/** J3: today's dish, a stage dish and the top picture open Detail; a recommended post opens PostDetail. */
	@Test
	public void homeLinksOpenTheirDishOrPost() throws Exception {
		MenuActivity menu = home();
		JSONObject index = Util.HttpGetData(MenuActivity.api_url + "index_user.php?user_id=4&v=1").getJSONObject("data");
		menu.findViewById(R.id.linear0).performClick();
		Detail today = AppDriver.next(menu, Detail.class);
		assertEquals(index.getJSONObject("today_recommend").getString("id"), today.getIntent().getStringExtra("food_id"));
		((ViewGroup) menu.findViewById(R.id.index_item1)).getChildAt(1).findViewById(R.id.Linear1).performClick();
		assertEquals(index.getJSONArray("stage_recommend").getJSONObject(1).getString("id"), started(menu, Detail.class).getStringExtra("food_id"));
		menu.findViewById(R.id.top_bg).performClick();
		assertEquals(index.getString("top_id"), started(menu, Detail.class).getStringExtra("food_id"));
		((ViewGroup) menu.findViewById(R.id.index_item2)).getChildAt(0).findViewById(R.id.Linear2).performClick();
		PostDetail post = AppDriver.next(menu, PostDetail.class);
		assertEquals(index.getJSONArray("post_recommend").getJSONObject(0).getString("id"), post.getIntent().getStringExtra("post_id"));
	}

	/** J4: each tab shows its page, its title and its header buttons. */
	@Test
	public void eachTabShowsItsPageTitleAndButtons() {
		MenuActivity menu = AppDriver.start();
		TabHost host = (TabHost) menu.findViewById(android.R.id.tabhost);
		String[] titles = {"妈妈厨房", "菜谱分类", "美食社区", "购买清单"};
		int[] pages = {R.id.main, R.id.age0, R.id.xListView, R.id.recipe_list};
		int[] buttons = {R.id.user_box, R.id.search, R.id.post, R.id.delete};
		String[] shown = {"1100", "0100", "0010", "0001"};
		for (int i = 3; i >= 0; i--) {
			host.getTabWidget().getChildAt(i).performClick();
			assertEquals(titles[i], text(menu, R.id.title));
			ShadowLooper.idleMainLooper();
			assertNotNull(menu.findViewById(R.id.realtabcontent).findViewById(pages[i]));
			String visible = "";
			for (int id : buttons) {
				visible += menu.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0";
			}
			assertEquals(shown[i], visible);
		}
	}

	/** J5: the user button opens the menu with the stored profile; each entry opens its screen. */
	@Test
	public void sideMenuShowsTheProfileAndOpensEachEntry() throws Exception {
		final MenuActivity menu = home();
		assertFalse(menu.findViewById(R.id.left_collect).isShown());
		menu.findViewById(R.id.user).performClick();
		assertTrue(menu.findViewById(R.id.left_collect).isShown());
		assertEquals(pref("nickname"), text(menu, R.id.menu_name));
		final ImageView head = (ImageView) menu.findViewById(R.id.menu_head);
		AppDriver.idleUntil(() -> bitmap(head) != null);
		assertEquals(0, bitmap(head).getPixel(0, 0) >>> 24);
		assertEquals(255, bitmap(head).getPixel(bitmap(head).getWidth() / 2, bitmap(head).getHeight() / 2) >>> 24);

		int[] entries = {R.id.left_collect, R.id.left_work, R.id.left_comment, R.id.left_post, R.id.left_reply, R.id.left_msg, R.id.left_set};
		Class<?>[] screens = {MyCollect.class, MyWork.class, MyDishReply.class, MyPost.class, MyReply.class, MyMsg.class, AppSet.class};
		for (int i = 0; i < entries.length; i++) {
			menu.findViewById(entries[i]).performClick();
			Intent intent = started(menu, screens[i]);
			if (screens[i] == MyMsg.class) {
				assertEquals(text(menu, R.id.left_msg_num), intent.getStringExtra("num"));
			}
		}

		String pregnancy = "com.ci123.pregnancywap";
		menu.findViewById(R.id.left_pregancewap).performClick();
		Intent market = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + pregnancy, market.getDataString());
		PackageInfo info = new PackageInfo();
		info.packageName = pregnancy;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(pregnancy, pregnancy + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
		menu.findViewById(R.id.left_pregancewap).performClick();
		assertEquals(main, shadowOf(menu).getNextStartedActivity().getComponent());
	}

	/** J5's back rule: back with the menu open only closes it; two backs within two seconds leave. */
	@Test
	public void backClosesAnOpenMenuFirstAndTwoBacksWithinTwoSecondsLeave() {
		MenuActivity menu = AppDriver.start();
		menu.findViewById(R.id.user).performClick();
		menu.onBackPressed();
		assertFalse(menu.findViewById(R.id.left_collect).isShown());
		assertEquals(0, ShadowToast.shownToastCount());
		menu.onBackPressed();
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(menu.isFinishing());
		menu.onBackPressed();
		assertTrue(menu.isFinishing());
	}

	/** J6: each stage tile opens FoodList with its name and stage; the first tile names the stored stage. */
	@Test
	public void eachStageTileOpensFoodListWithItsNameAndStage() {
		storeLogin("2");
		final MenuActivity menu = home();
		assertEquals("6", pref("ca_id"));
		((TabHost) menu.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(1).performClick();
		ShadowLooper.idleMainLooper();
		String[] names = {"2-6个月", "备孕", "孕早期", "孕中期", "孕晚期", "月子餐", "2-6个月", "6-12个月", "1岁以上"};
		int[] tiles = {R.id.age0, R.id.age1, R.id.age2, R.id.age3, R.id.age4, R.id.age5, R.id.age6, R.id.age7, R.id.age8};
		for (int i = 0; i < tiles.length; i++) {
			menu.findViewById(tiles[i]).performClick();
			Intent intent = started(menu, FoodList.class);
			assertEquals(names[i], intent.getStringExtra("ca_name"));
			assertEquals(i == 0 ? "6" : "" + i, intent.getStringExtra("ca_id"));
		}
	}

	/** J30: TipBox shows tip 1, 2 or 3 as asked and closes on a tap. */
	@Test
	public void tipBoxShowsTheAskedTipAndClosesOnATap() {
		int[] tips = {R.id.left_tip, R.id.index_tip, R.id.list_tip};
		for (int id = 1; id <= 3; id++) {
			TipBox box = Robolectric.buildActivity(TipBox.class, new Intent(app, TipBox.class).putExtra("id", id)).setup().get();
			for (int k = 0; k < tips.length; k++) {
				assertEquals(k == id - 1, box.findViewById(tips[k]).isShown());
			}
			box.findViewById(R.id.dialog_box).performClick();
			assertTrue(box.isFinishing());
		}
	}

	/** J31: IndexLeft shows the menu layout and its options menu. */
	@Test
	public void indexLeftShowsTheMenuLayoutAndItsOptionsMenu() {
		IndexLeft left = Robolectric.buildActivity(IndexLeft.class).setup().get();
		assertEquals("游客", ((TextView) left.findViewById(R.id.menu_name)).getText().toString());
		assertTrue(left.findViewById(R.id.left_pregancewap).isShown());
		RoboMenu menu = new RoboMenu(left);
		assertTrue(left.onCreateOptionsMenu(menu));
		assertEquals("设置", menu.findItem(R.id.action_settings).getTitle().toString());
	}

	/** J33: the home page's picture from the stand-in, kept on the SD card and in memory; with neither, the placeholder until the stand-in answers; avatars round. */
	@Test
	public void picturesComeFromTheServerOnceThenFromMemoryOrSd() throws Exception {
		MenuActivity menu = home();
		AppDriver.settle();
		ImageView today = (ImageView) menu.findViewById(R.id.today_pic);
		assertEquals(120, bitmap(today).getWidth());
		assertEquals(90, bitmap(today).getHeight());
		ImageView head = (ImageView) menu.findViewById(R.id.my_head);
		assertEquals(90, bitmap(head).getWidth());
		assertEquals(0, bitmap(head).getPixel(0, 0) >>> 24);
		assertEquals(255, bitmap(head).getPixel(45, 45) >>> 24);
		String path = new URL(Util.HttpGetData(MenuActivity.api_url + "index_user.php?user_id=4&v=1").getJSONObject("data")
				.getJSONObject("today_recommend").getString("pic")).getPath();
		int requests = served(path);
		assertTrue(requests > 0);

		// the next start, with memory gone and no SD card: the placeholder while the stand-in is held, then its picture
		Cache.mHardBitmapCache.clear();
		Cache.mSoftBitmapCache.clear();
		RecipeServer server = AppDriver.server();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		synchronized (server) {
			today = (ImageView) AppDriver.start().findViewById(R.id.today_pic);
			Bitmap placeholder = ((BitmapDrawable) menu.getResources().getDrawable(R.drawable.food_default)).getBitmap();
			assertTrue(bitmap(today).sameAs(placeholder));
		}
		AppDriver.settle();
		assertEquals(120, bitmap(today).getWidth());
		assertTrue(served(path) > requests);

		// with the card back and memory gone, from the card; then from memory; no request either time
		requests = served(path);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Cache.mHardBitmapCache.clear();
		Cache.mSoftBitmapCache.clear();
		today = (ImageView) AppDriver.start().findViewById(R.id.today_pic);
		AppDriver.settle();
		assertEquals(120, bitmap(today).getWidth());
		assertEquals(120, bitmap((ImageView) AppDriver.start().findViewById(R.id.today_pic)).getWidth());
		assertEquals(requests, served(path));
	}
}
