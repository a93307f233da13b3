package com.ci123.kitchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ci123.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs J22-J27 of issue 7: the personal pages the side menu opens. */
@RunWith(RobolectricTestRunner.class)
public class PersonalJobsTest {

	private MenuActivity menu;
	private String uid;

	@Before
	public void setUp() throws Exception {
		AppDriver.fresh();
	}

	@After
	public void settle() {
		AppDriver.settle();
	}

	/** Starts the app and waits until the user's profile is stored and shown (the menu's settings entry is then wired). */
	static MenuActivity startApp() {
		final MenuActivity menu = AppDriver.start();
		AppDriver.idleUntil(() -> menu.findViewById(R.id.head_bg).getVisibility() == View.VISIBLE
				&& ((TextView) menu.findViewById(R.id.today_title)).length() > 0);
		return menu;
	}

	private void startApp(String id) {
		menu = startApp();
		uid = Util.readSharedPreferences("user_id", "", menu);
		assertEquals(id, uid);
	}

	/** Starts the app as a returning user of the data (2 豆豆妈: works, comments, posts and replies), whose ids an earlier start stored. */
	private void startAs(String id) {
		Util.saveSharedPreferences("user_id", id, RuntimeEnvironment.getApplication());
		Util.saveSharedPreferences("mama_id", id, RuntimeEnvironment.getApplication());
		startApp(id);
	}

	/** A server call of the test's own, to set or read the server's state (through the proxy, as the app's calls). */
	static JSONObject call(String query) {
		JSONObject answer = Util.HttpGetData(MenuActivity.api_url + query);
		assertTrue(query, answer != null);
		return answer;
	}

	/** Opens the side menu, taps the entry and opens the screen it started. */
	static <T extends Activity> ActivityController<T> open(MenuActivity menu, int entry, Class<T> type) {
		menu.slidingMenu.toggle();
		assertTrue(menu.findViewById(entry).isShown());
		menu.findViewById(entry).performClick();
		return started(menu, type);
	}

	static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	private static void touch(View v, long down, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger's left swipe across the row at that position; returns the row. */
	static View swipeLeft(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		float from = list.getWidth() * 0.9f;
		float to = list.getWidth() * 0.3f;
		long t = SystemClock.uptimeMillis();
		touch(list, t, MotionEvent.ACTION_DOWN, from, y);
		for (int i = 1; i <= 5; i++) {
			touch(list, t, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y);
		}
		touch(list, t, MotionEvent.ACTION_UP, to, y);
		shadowOf(Looper.getMainLooper()).idle();
		return row;
	}

	/** A finger's tap on the button a swipe revealed at the right end of the row. */
	static void tapRevealed(ListView list, View row, int buttonId) {
		float x = list.getWidth() - row.findViewById(buttonId).getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		touch(list, t, MotionEvent.ACTION_DOWN, x, y);
		touch(list, t, MotionEvent.ACTION_UP, x, y);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int count(JSONObject answer) throws Exception {
		return answer.getJSONArray("data").length();
	}

	static String ids(JSONObject answer, String key) throws Exception {
		JSONArray data = answer.getJSONArray("data");
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < data.length(); i++) {
			b.append(i == 0 ? "" : ",").append(data.getJSONObject(i).getString(key));
		}
		return b.toString();
	}

	/** J22: collected dishes paged, the tip once, swipe and tap uncollects, a tap opens Detail, an uncollect there drops the row. */
	@Test
	public void myCollectPagesSwipeUncollectsAndDetailUncollectDropsTheRow() throws Exception {
		startApp("4");
		for (int d = 1; d <= 22; d++) {
			call("user_collect.php?user_id=" + uid + "&dish_id=" + d + "&state=1");
		}
		ActivityController<MyCollect> c = open(menu, R.id.left_collect, MyCollect.class);
		final MyCollect screen = c.get();
		final ListView list = (ListView) screen.findViewById(R.id.work_list);
		final TextView more = (TextView) screen.findViewById(R.id.more);
		rows(list, 20);
		assertEquals(View.VISIBLE, more.getVisibility());
		Intent tip = shadowOf(screen).getNextStartedActivity();
		assertEquals(TipBox.class.getName(), tip.getComponent().getClassName());
		assertEquals(1, tip.getIntExtra("id", 0));
		assertEquals("1", Util.readSharedPreferences("has_tip", "", screen));
		more.performClick();
		rows(list, 22);
		assertEquals(View.GONE, more.getVisibility());
		assertNull("the tip opens once", shadowOf(screen).getNextStartedActivity());

		// newest collected first: dish 22 heads the list; a left swipe shows its button, a tap on it uncollects
		View row = swipeLeft(list, 0);
		assertEquals("22", ((TextView) row.findViewById(R.id.food_id)).getText().toString());
		View button = row.findViewById(R.id.right_btn);
		assertEquals(button.getWidth(), row.getScrollX());
		tapRevealed(list, row, R.id.right_btn);
		assertEquals(0, row.getScrollX());
		rows(list, 21);
		AppDriver.idleUntil(() -> count(call("user_collect_list.php?user_id=" + uid + "&page=1&limit=50")) == 21);
		assertFalse(("," + ids(call("user_collect_list.php?user_id=" + uid + "&page=1&limit=50"), "dish_id") + ",").contains(",22,"));

		// a tap opens Detail of dish 21; uncollected there, it is gone on return
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(0), 0, 0);
		c.pause();
		ActivityController<Detail> dc = started(screen, Detail.class);
		final Detail detail = dc.get();
		assertEquals("21", detail.getIntent().getStringExtra("food_id"));
		final TextView collect = (TextView) detail.findViewById(R.id.collect);
		AppDriver.idleUntil(() -> detail.is_collect == 1);
		collect.performClick();
		AppDriver.idleUntil(() -> count(call("user_collect_list.php?user_id=" + uid + "&page=1&limit=50")) == 20);
		detail.onBackPressed();
		dc.pause().stop().destroy();
		c.resume();
		rows(list, 20);
		assertEquals("20", ((JSONObject) list.getAdapter().getItem(0)).getString("dish_id"));
	}

	/** Waits for the list's rows, the footer aside, and lays them out. */
	static void rows(final ListView list, final int n) {
		AppDriver.idleUntil(() -> list.getAdapter().getCount() == n + list.getFooterViewsCount());
	}

	/** J23: the user's works from the server; swipe and tap deletes one there; a tap opens Detail of its dish. */
	@Test
	public void myWorkListsSwipeDeletesAndOpensTheDish() throws Exception {
		startAs("2");
		assertEquals(2, count(call("user_cook_list.php?user_id=2&page=1&limit=20")));
		MyWork screen = open(menu, R.id.left_work, MyWork.class).get();
		ListView list = (ListView) screen.findViewById(R.id.work_list);
		rows(list, 2);
		assertTrue(AppDriver.texts(list).contains("早上定时煮，起床就能喝。\n"));
		View row = swipeLeft(list, 0);
		assertEquals(row.findViewById(R.id.right_item).getWidth(), row.getScrollX());
		tapRevealed(list, row, R.id.right_item);
		rows(list, 1);
		AppDriver.idleUntil(() -> count(call("user_cook_list.php?user_id=2&page=1&limit=20")) == 1);
		assertEquals(ids(call("user_cook_list.php?user_id=2&page=1&limit=20"), "content"),
				((JSONObject) list.getAdapter().getItem(0)).getString("content"));
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("1", started(screen, Detail.class).get().getIntent().getStringExtra("food_id"));
	}

	/** J24: the dishes the user commented on; swipe and tap removes those comments on the server; a tap opens Detail. */
	@Test
	public void myDishReplyListsSwipeDeletesTheCommentsAndOpensTheDish() throws Exception {
		startAs("2");
		call("post_reply.php?user_id=2&dish_id=27&content=" + java.net.URLEncoder.encode("好吃", "UTF-8"));
		MyDishReply screen = open(menu, R.id.left_comment, MyDishReply.class).get();
		ListView list = (ListView) screen.findViewById(R.id.work_list);
		rows(list, 2);
		assertTrue(AppDriver.texts(list).contains("番茄炒蛋\n"));
		View row = swipeLeft(list, 1);
		assertEquals("1", ((TextView) row.findViewById(R.id.food_id)).getText().toString());
		tapRevealed(list, row, R.id.right_btn);
		rows(list, 1);
		AppDriver.idleUntil(() -> ids(call("user_reply_list.php?user_id=2&page=1&limit=20"), "dish_id").equals("27"));
		assertEquals(2, count(call("dish_reply_list.php?id=1&page=1&limit=20")));
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("27", started(screen, Detail.class).get().getIntent().getStringExtra("food_id"));
	}

	/** J25: the user's posts; swipe and tap deletes one on the server; a tap opens PostDetail; the write button PostPublishNew. */
	@Test
	public void myPostListsSwipeDeletesOpensThePostAndWrites() throws Exception {
		startAs("2");
		final String mine = ids(call("user_post.php?mama_id=2&page=1&limit=20"), "id");
		MyPost screen = open(menu, R.id.left_post, MyPost.class).get();
		ListView list = (ListView) screen.findViewById(R.id.work_list);
		rows(list, mine.split(",").length);
		View row = swipeLeft(list, 0);
		String first = ((TextView) row.findViewById(R.id.pid)).getText().toString();
		assertEquals(mine.split(",")[0], first);
		tapRevealed(list, row, R.id.right_item);
		rows(list, mine.split(",").length - 1);
		AppDriver.idleUntil(() -> mine.equals(first + "," + ids(call("user_post.php?mama_id=2&page=1&limit=20"), "id")));
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(mine.split(",")[1], started(screen, PostDetail.class).get().getIntent().getStringExtra("post_id"));
		screen.findViewById(R.id.post).performClick();
		started(screen, PostPublishNew.class);
	}

	/** J26: the posts the user replied to, a second page by next_page, a tap opens PostDetail. */
	@Test
	public void myReplyPagesByNextPageAndOpensThePost() throws Exception {
		startAs("2");
		for (int post = 5; post < 24; post++) {
			call("adr_quick_add.php?post_id=" + post + "&user_id=2&id=7");
		}
		MyReply screen = open(menu, R.id.left_reply, MyReply.class).get();
		final ListView list = (ListView) screen.findViewById(R.id.work_list);
		final TextView more = (TextView) screen.findViewById(R.id.more);
		rows(list, 20);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		rows(list, 21);
		assertEquals(View.GONE, more.getVisibility());
		assertEquals(ids(call("user_bbs_reply_list.php?user_id=2&page=1&limit=50"), "id"), idsOf(list));
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(((JSONObject) list.getAdapter().getItem(1)).getString("id"),
				started(screen, PostDetail.class).get().getIntent().getStringExtra("post_id"));
	}

	static String idsOf(ListView list) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			b.append(i == 0 ? "" : ",").append(((JSONObject) list.getAdapter().getItem(i)).getString("id"));
		}
		return b.toString();
	}

	/** Replies by others to two posts of user 2: post 2 twice, post 5 once; then the start as user 2. */
	private void startWithTwoMessages() {
		call("adr_quick_add.php?post_id=2&user_id=3&id=7");
		call("adr_quick_add.php?post_id=2&user_id=1&id=8");
		call("adr_quick_add.php?post_id=5&user_id=3&id=9");
		startAs("2");
		AppDriver.idleUntil(() -> FragmentPage1.leftMsgNum.getVisibility() == View.VISIBLE);
	}

	/** J27: messages with their counts; a tap opens the post, which marks it read, and counts down; clear empties them on the server. */
	@Test
	public void myMsgListsOpensMarksReadAndClears() throws Exception {
		startWithTwoMessages();
		MyMsg screen = open(menu, R.id.left_msg, MyMsg.class).get();
		final TextView title = (TextView) screen.findViewById(R.id.title);
		final ViewGroup box = (ViewGroup) screen.findViewById(R.id.msg_box);
		AppDriver.idleUntil(() -> box.getChildCount() == 2);
		assertEquals("我的消息（2）", title.getText().toString());
		String shown = AppDriver.texts(box);
		assertTrue(shown, shown.contains("分享一下我家宝宝的辅食日记\n2\n") && shown.contains("1\n"));
		View item = box.getChildAt(0);
		String post = ((TextView) item.findViewById(R.id.msg_title)).getText().toString();
		item.findViewById(R.id.msg_item).performClick();
		assertEquals("我的消息（1）", title.getText().toString());
		PostDetail detail = started(screen, PostDetail.class).get();
		assertEquals(post, call("adr_view.php?mobile=61&id=" + detail.getIntent().getStringExtra("post_id") + "&limit=20&order=1")
				.getJSONObject("data").getString("title"));
		AppDriver.idleUntil(() -> call("msg_get.php?mama_id=2&limit=30&mtypes=msg").getInt("post_num") == 1);

		screen.findViewById(R.id.delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("我的消息（0）", title.getText().toString());
		assertEquals(0, box.getChildCount());
		AppDriver.idleUntil(() -> call("msg_get.php?mama_id=2&limit=30&mtypes=msg").getInt("post_num") == 0);
	}

	/** MyMsg hands its count back to MenuActivity, which shows it on the badge. */
	@Test
	public void messageCountGoesBackToTheMenuBadge() throws Exception {
		startWithTwoMessages();
		TextView badge = (TextView) menu.findViewById(R.id.left_msg_num);
		View dot = menu.findViewById(R.id.msg_dot);
		assertEquals("2", badge.getText().toString());
		menu.findViewById(R.id.user).performLongClick();
		Intent sent = shadowOf(menu).peekNextStartedActivity();
		MyMsg screen = started(menu, MyMsg.class).get();
		final ViewGroup box = (ViewGroup) screen.findViewById(R.id.msg_box);
		AppDriver.idleUntil(() -> box.getChildCount() == 2);
		box.getChildAt(1).performClick();
		screen.onBackPressed();
		assertEquals(1, shadowOf(screen).getResultCode());
		shadowOf(menu).receiveResult(sent, 1, shadowOf(screen).getResultIntent());
		assertEquals("1", badge.getText().toString());
		assertTrue(badge.getVisibility() == View.VISIBLE && dot.getVisibility() == View.VISIBLE);
	}
}
