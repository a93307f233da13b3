package com.ci123.kitchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.ci123.util.Util;
import com.ci123.widget.XListView;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DishJobsTest {

	@Before
	public void resetServer() throws Exception {
		AppDriver.fresh();
	}

	@After
	public void settle() {
		AppDriver.settle();
	}

	/** The app started and its visitor known (id 4 after a reset). */
	static MenuActivity home() {
		final MenuActivity menu = AppDriver.start();
		AppDriver.idleUntil(() -> Util.readSharedPreferences("nickname", "", menu).length() > 0);
		return menu;
	}

	static void tab(MenuActivity menu, int i) {
		((TabWidget) menu.findViewById(android.R.id.tabs)).getChildAt(i).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void touch(View v, int action, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger pulls the list down past its header's height and lets go. */
	static void pull(View list) {
		touch(list, MotionEvent.ACTION_DOWN, 10);
		touch(list, MotionEvent.ACTION_MOVE, 30);
		touch(list, MotionEvent.ACTION_MOVE, 400);
		touch(list, MotionEvent.ACTION_UP, 400);
	}

	static String row(ListView list, int position) {
		return AppDriver.texts(list.getAdapter().getView(position, null, list));
	}

	/** J7: the stage tile opens FoodList; pull to refresh replaces, load more appends, a tap opens Detail. */
	@Test
	public void foodListShowsAStagesDishesRefreshesLoadsMoreAndOpensDetail() throws Exception {
		MenuActivity menu = home();
		tab(menu, 1);
		menu.findViewById(R.id.age1).performClick();
		final FoodList foods = AppDriver.next(menu, FoodList.class);
		final XListView list = (XListView) foods.findViewById(R.id.xListView);
		AppDriver.idleUntil(() -> foods.findViewById(R.id.list_box).getVisibility() == View.VISIBLE);
		assertEquals("备孕", ((TextView) foods.findViewById(R.id.title)).getText().toString());
		assertEquals(20, list.getAdapter().getCount() - 2);
		assertEquals("红枣粥\n大米、红枣、清水\n2 人收藏\n", row(list, 1));

		// the footer loads page 2: the 8 other dishes of the stage
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		AppDriver.idleUntil(() -> list.getAdapter().getCount() - 2 == 28);
		assertEquals("清蒸鲈鱼\n鸡蛋、番茄、盐\n0 人收藏\n", row(list, 28));

		// pulled down past the header's height, the list reloads page 1 in place of both pages
		pull(list);
		AppDriver.idleUntil(() -> list.getAdapter().getCount() - 2 == 20);

		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(2), 2, 2);
		Detail detail = AppDriver.next(foods, Detail.class);
		assertEquals("2", detail.getIntent().getExtras().getString("food_id"));

		// with the server gone, a refresh toasts and the header stops spinning
		AppDriver.offline();
		try {
			pull(list);
			AppDriver.idleUntil(() -> "网络不稳定！".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(View.GONE, list.findViewById(R.id.xlistview_header_progressbar).getVisibility());
			// a failed load more gives its page back
			final int shown = ShadowToast.shownToastCount();
			list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
			AppDriver.idleUntil(() -> ShadowToast.shownToastCount() > shown);
			// and a first load toasts the same, then shows its list to be pulled again
			menu.findViewById(R.id.age2).performClick();
			FoodList second = AppDriver.next(menu, FoodList.class);
			AppDriver.idleUntil(() -> ShadowToast.shownToastCount() > shown + 1);
			assertEquals("网络不稳定！", ShadowToast.getTextOfLatestToast());
			assertEquals(View.VISIBLE, second.findViewById(R.id.list_box).getVisibility());
		} finally {
			AppDriver.online();
		}
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		AppDriver.idleUntil(() -> list.getAdapter().getCount() - 2 == 28);
		// a failed refresh keeps both pages: the next load more asks for the empty page 3
		AppDriver.offline();
		try {
			pull(list);
		} finally {
			AppDriver.online();
		}
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		AppDriver.settle();
		assertEquals(28, list.getAdapter().getCount() - 2);
	}

	/** Detail as a dish row opens it, with its data drawn. */
	static Detail detail(Intent intent) {
		final Detail detail = Robolectric.buildActivity(Detail.class, intent).setup().get();
		AppDriver.idleUntil(() -> detail.findViewById(R.id.sv).getVisibility() == View.VISIBLE
				&& ((TextView) detail.findViewById(R.id.food_title)).getText().length() > 0);
		return detail;
	}

	static String text(android.app.Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Scrolls the page to its end and lifts the finger. */
	static void scrollToEnd(Detail detail) {
		ScrollView sv = (ScrollView) detail.findViewById(R.id.sv);
		shadowOf(Looper.getMainLooper()).idle();
		sv.scrollTo(0, detail.findViewById(R.id.main_layout).getHeight());
		touch(sv, MotionEvent.ACTION_UP, 100);
		// the page polls every 5 ms until the scroll has stopped
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
	}

	/** J9: the dish from the server, cached for the next visit; works and comments open as the page is scrolled. */
	@Test
	public void detailShowsTheDishCachesItAndOpensItsSectionsOnScroll() throws Exception {
		MenuActivity menu = home();
		tab(menu, 1);
		menu.findViewById(R.id.age1).performClick();
		final FoodList foods = AppDriver.next(menu, FoodList.class);
		final ListView list = (ListView) foods.findViewById(R.id.xListView);
		AppDriver.idleUntil(() -> list.getChildCount() > 2);
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent intent = shadowOf(foods).getNextStartedActivity();
		final Detail detail = detail(intent);
		assertEquals("红枣粥", text(detail, R.id.food_title));
		assertEquals("红枣粥，适合备孕阶段食用，做法简单，营养均衡。", text(detail, R.id.food_content));
		assertEquals("4 2 4", text(detail, R.id.num1) + " " + text(detail, R.id.num2) + " " + text(detail, R.id.num3));
		assertEquals("大米\n50克\n红枣\n5颗\n清水\n800毫升\n", AppDriver.texts(detail.findViewById(R.id.layout_food)));
		assertTrue(AppDriver.texts(detail.findViewById(R.id.layout_step)).startsWith("1\n食材洗净，提前浸泡30分钟。\n2\n"));
		assertTrue(new String(Files.readAllBytes(detail.getFileStreamPath("1.txt").toPath()), "UTF-8").contains("红枣粥"));

		final View works = detail.findViewById(R.id.cont2);
		final View talks = detail.findViewById(R.id.cont3);
		assertEquals(View.GONE, works.getVisibility());
		scrollToEnd(detail);
		AppDriver.idleUntil(() -> works.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, talks.getVisibility());
		assertEquals("小鱼儿\n孕早期\n红枣去核再煮，口感更好。\n", AppDriver.texts(((ViewGroup) detail.findViewById(R.id.layout_show)).getChildAt(0)));
		scrollToEnd(detail);
		AppDriver.idleUntil(() -> talks.getVisibility() == View.VISIBLE);
		assertTrue(AppDriver.texts(talks).contains("收藏了，明天试试。"));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.more2).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.more3).getVisibility());

		// next visit, server unreachable: the cached copy shows, with the network toast
		AppDriver.offline();
		try {
			Detail again = Robolectric.buildActivity(Detail.class, intent).setup().get();
			assertEquals("红枣粥", text(again, R.id.food_title));
			assertEquals(View.VISIBLE, again.findViewById(R.id.sv).getVisibility());
			AppDriver.idleUntil(() -> "请检查网络再试！".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			AppDriver.online();
		}
		intent.putExtra("food_id", "999");
		ActivityController<Detail> gone = Robolectric.buildActivity(Detail.class, intent).setup();
		AppDriver.idleUntil(() -> "这道菜不存在！".equals(ShadowToast.getTextOfLatestToast()));
		// back from a screen that reported a change, the reload's answer without data says the same
		final int shown = ShadowToast.shownToastCount();
		Detail.hasChanged = 1;
		gone.pause().resume();
		AppDriver.idleUntil(() -> ShadowToast.shownToastCount() > shown);
		assertEquals("这道菜不存在！", ShadowToast.getTextOfLatestToast());
	}

	static JSONObject served(String dishId, String userId) throws Exception {
		return Util.HttpGetData(MenuActivity.api_url + "dish_view.php?v=1&id=" + dishId + "&user_id=" + userId).getJSONObject("data");
	}

	/** J10: collect and uncollect change button and count at once, and what the server answers. */
	@Test
	public void collectAndUncollectChangeButtonCountAndTheServersAnswers() throws Exception {
		MenuActivity menu = home();
		final String uid = Util.readSharedPreferences("user_id", "", menu);
		Detail detail = open(menu, "红枣粥");
		TextView collect = (TextView) detail.findViewById(R.id.collect);
		assertEquals("菜谱收藏 2", collect.getText() + " " + text(detail, R.id.num2));
		collect.performClick();
		assertEquals("已收藏 3", collect.getText() + " " + text(detail, R.id.num2));
		AppDriver.idleUntil(() -> served("1", uid).getInt("is_collect") == 1);
		assertEquals(3, served("1", uid).getJSONObject("num_info").getInt("collect_num"));

		Detail again = open(menu, "红枣粥");
		assertEquals("已收藏 3", text(again, R.id.collect) + " " + text(again, R.id.num2));
		again.findViewById(R.id.collect).performClick();
		assertEquals("菜谱收藏 2", text(again, R.id.collect) + " " + text(again, R.id.num2));
		AppDriver.idleUntil(() -> served("1", uid).getInt("is_collect") == 0);
		assertEquals(2, served("1", uid).getJSONObject("num_info").getInt("collect_num"));
	}

	/** Types a term into Search and taps the search button; returns once its answer shows. */
	static void search(final Search search, String term) {
		((EditText) search.findViewById(R.id.content)).setText(term);
		final int toasts = ShadowToast.shownToastCount();
		search.findViewById(R.id.search).performClick();
		AppDriver.idleUntil(() -> search.findViewById(R.id.box2).getVisibility() == View.VISIBLE
				|| ShadowToast.shownToastCount() > toasts);
	}

	/** Detail of the dish titled so, reached from the header search as a user would. */
	static Detail open(MenuActivity menu, String title) {
		menu.findViewById(R.id.search).performClick();
		Search search = AppDriver.next(menu, Search.class);
		search(search, title);
		((ViewGroup) search.findViewById(R.id.food_list)).getChildAt(0).performClick();
		return detail(shadowOf(search).getNextStartedActivity());
	}

	/** J8: a search lists the matching dishes, "more" brings the next page, a row opens Detail. */
	@Test
	public void searchListsMatchingDishesPagesAndOpensDetail() {
		MenuActivity menu = home();
		menu.findViewById(R.id.search).performClick();
		final Search search = AppDriver.next(menu, Search.class);
		final ViewGroup found = (ViewGroup) search.findViewById(R.id.food_list);
		search(search, "粥");
		assertEquals(20, found.getChildCount());
		assertEquals("红枣粥\n大米、红枣、清水\n2 人收藏\n", AppDriver.texts(found.getChildAt(0)));
		View more = search.findViewById(R.id.more);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		AppDriver.idleUntil(() -> found.getChildCount() == 29);
		assertEquals(View.GONE, more.getVisibility());
		assertTrue(AppDriver.texts(found.getChildAt(28)).startsWith("菠菜猪肝粥\n"));
		found.getChildAt(28).performClick();
		assertEquals("46", AppDriver.next(search, Detail.class).getIntent().getExtras().getString("food_id"));
	}

	static String history(Search search) {
		return AppDriver.texts(search.findViewById(R.id.history)).replace("\n", " ").trim();
	}

	/** J8 rules: each term stored once, newest first, six shown, a tap searches again, clearing hides them, an empty term is refused. */
	@Test
	public void searchHistoryRules() throws Exception {
		MenuActivity menu = home();
		menu.findViewById(R.id.search).performClick();
		Search search = AppDriver.next(menu, Search.class);
		assertEquals(View.VISIBLE, search.findViewById(R.id.history_tip).getVisibility());
		search(search, "  ");
		assertEquals("搜索内容不能为空！", ShadowToast.getTextOfLatestToast());
		assertFalse(search.getFileStreamPath("search_history.txt").exists());
		for (String term : new String[] {"粥", "蛋", "粥", "鱼", "汤", "泥", "饼", "面"}) {
			search(search, term);
		}
		assertEquals("[\"粥\",\"蛋\",\"鱼\",\"汤\",\"泥\",\"饼\",\"面\"]",
				new String(Files.readAllBytes(search.getFileStreamPath("search_history.txt").toPath()), "UTF-8"));

		menu.findViewById(R.id.search).performClick();
		final Search again = AppDriver.next(menu, Search.class);
		assertEquals("面 饼 泥 汤 鱼 蛋", history(again));
		ViewGroup rows = (ViewGroup) again.findViewById(R.id.history);
		rows.getChildAt(3).performClick();
		AppDriver.idleUntil(() -> again.findViewById(R.id.box2).getVisibility() == View.VISIBLE);
		assertEquals("汤", ((EditText) again.findViewById(R.id.content)).getText().toString());
		assertEquals(4, ((ViewGroup) again.findViewById(R.id.food_list)).getChildCount());

		again.findViewById(R.id.history_delete).performClick();
		assertEquals(View.GONE, again.findViewById(R.id.box1).getVisibility());
		menu.findViewById(R.id.search).performClick();
		Search cleared = AppDriver.next(menu, Search.class);
		assertEquals("", history(cleared));
		assertEquals(View.VISIBLE, cleared.findViewById(R.id.history_tip).getVisibility());
		search(cleared, "蛋");
		assertEquals("[\"蛋\"]", new String(Files.readAllBytes(search.getFileStreamPath("search_history.txt").toPath()), "UTF-8"));
	}

	/** J12: the share service holds Detail's title, text, picture and link; the share button opens it. */
	@Test
	public void shareHoldsTheDishAndTheShareButtonOpensIt() {
		MenuActivity menu = home();
		String uid = Util.readSharedPreferences("user_id", "", menu);
		UMSocialService share = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
		Detail detail = open(menu, "番茄炒蛋");
		String link = "http://baby.kitchen.example/yunqi/m/download/chufang/share.php?user_id=" + uid + "&dish_id=27&page_id=1&plat_id=2";
		assertEquals("妈妈厨房 番茄炒蛋", share.getConfig().getWXHandler().getTitle());
		assertEquals(link, share.getConfig().getWXHandler().getContentUrl());
		assertEquals("妈妈厨房 番茄炒蛋", share.getConfig().getCircleHandler().getTitle());
		assertEquals(link, share.getConfig().getCircleHandler().getContentUrl());
		assertEquals("番茄炒蛋，适合备孕阶段食用，做法简单，营养均衡。", share.getShareContent());
		assertEquals("http://api.recipes.example/pic/dish/27.png", share.getShareImage().getUrl());

		detail.findViewById(R.id.upload).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("分享到", shadowOf(dialog).getTitle().toString());
		// what is left after Detail's removals (the order depends on which screen supported a platform first)
		List<CharSequence> left = Arrays.asList(shadowOf(dialog).getItems());
		assertTrue(left.size() == 2 && left.contains("WEIXIN") && left.contains("WEIXIN_CIRCLE"));
	}
}
