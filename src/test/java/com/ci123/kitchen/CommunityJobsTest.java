package com.ci123.kitchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ci123.util.UploadUtil;
import com.ci123.util.Util;
import com.ci123.widget.XListView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J16, J17, J19, J32: the forum tab, the post page, collecting and deleting a post, the picture page. */
@RunWith(RobolectricTestRunner.class)
public class CommunityJobsTest {

	static final String API = MenuActivity.api_url;

	@Before
	public void resetServer() throws Exception {
		AppDriver.fresh();
	}

	@After
	public void settle() {
		AppDriver.settle();
	}

	/** J16: posts listed newest first with picture mark and reply count, cached, refreshed, paged by date, greyed, banner. */
	@Test
	public void forumTabListsRefreshesLoadsMoreAndOpensPosts() throws Exception {
		MenuActivity menu = AppDriver.start();
		final XListView list = forum(menu);
		assertEquals(30, posts(list).getCount());
		String first = AppDriver.texts(row(list, 0));
		assertTrue(first, first.startsWith("厨房小编\n孕中期\n孕期早餐这样搭配，营养又好吃pics\n1小时前\n回复 \n3\n"));
		assertEquals(1, ((Spanned) title(row(list, 0)).getText()).getSpans(0, 40, ImageSpan.class).length);
		assertFalse(title(row(list, 1)).getText() instanceof Spanned);
		assertEquals("分享一下我家宝宝的辅食日记", title(row(list, 1)).getText().toString());
		JSONArray cache = new JSONArray(read(menu, "bbsData.txt"));
		assertEquals(30, cache.length());
		assertEquals("孕期早餐这样搭配，营养又好吃", cache.getJSONObject(0).getString("title"));

		// the banner asks for the pregnancy app, which is not installed
		ViewGroup banner = (ViewGroup) list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, banner.getChildAt(0).getVisibility());
		banner.getChildAt(0).performClick();
		assertEquals("market://details?id=com.ci123.pregnancywap", shadowOf(menu).getNextStartedActivity().getDataString());

		// a return to the tab refreshes, and so does a pull
		addReply(2, 3, "0", "宝宝真棒+1", null);
		tab(menu, 0);
		tab(menu, 2);
		AppDriver.idleUntil(() -> AppDriver.texts(row(list, 1)).endsWith("回复 \n2\n"));
		addReply(2, 3, "0", "宝宝真棒+2", null);
		pull(list);
		AppDriver.idleUntil(() -> AppDriver.texts(row(list, 1)).endsWith("回复 \n3\n"));

		// older posts by the last post's date
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		AppDriver.idleUntil(() -> posts(list).getCount() == 34);
		assertTrue(AppDriver.texts(row(list, 33)).contains("厨房收纳小窍门"));

		// a tap greys the post, remembers it and opens it
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(3), 3, 3);
		assertEquals(Color.parseColor("#cccccc"), title(row(list, 1)).getCurrentTextColor());
		assertEquals(Color.parseColor("#453528"), title(row(list, 0)).getCurrentTextColor());
		assertEquals("0,2", read(menu, "readIds.txt"));
		Intent open = shadowOf(menu).getNextStartedActivity();
		assertEquals(PostDetail.class.getName(), open.getComponent().getClassName());
		assertEquals("2", open.getStringExtra("post_id"));
	}

	/** Rule of J16: read ids are read back trimmed to the last 50 once over 100, greyed exactly, and the tap appends. */
	@Test
	public void readIdsAreKeptTrimmedAndGreyed() throws Exception {
		StringBuilder ids = new StringBuilder("0");
		List<String> kept = new ArrayList<String>();
		for (int i = 1; i <= 101; i++) {
			String id = "" + (i <= 20 ? i : i <= 80 ? 1000 + i : i - 60);
			ids.append(',').append(id);
			if (i > 51) {
				kept.add(id);
			}
		}
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("readIds.txt", 0);
		out.write(ids.toString().getBytes());
		out.close();
		MenuActivity menu = AppDriver.start();
		XListView list = forum(menu);
		for (int i = 0; i < 30; i++) {
			View row = row(list, i);
			int id = Integer.parseInt(((TextView) row.findViewById(R.id.pid)).getText().toString());
			assertEquals("post " + id, id >= 21 ? Color.parseColor("#cccccc") : Color.parseColor("#453528"),
					title(row).getCurrentTextColor());
		}
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(3), 3, 3);
		kept.add("2");
		assertEquals(kept.toString(), idsOf(read(menu, "readIds.txt")).toString());
		assertEquals(Color.parseColor("#cccccc"), title(row(list, 1)).getCurrentTextColor());
	}

	/** J17: text, pictures, replies with floors, marks and quotes, more, order, deleted post, links, fling back. */
	@Test
	public void postPageShowsThePostRepliesAndLinks() throws Exception {
		for (int i = 1; i <= 22; i++) {
			addReply(3, 2, "0", "第" + i + "条回帖", null);
		}
		MenuActivity menu = AppDriver.start();
		XListView list = forum(menu);
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(2), 2, 2);
		PostDetail post = opened(menu);
		String head = AppDriver.texts(post.postdetail_head);
		assertTrue(head, head.startsWith("厨房小编\n【孕中期，南京】\n1小时前\n孕期早餐这样搭配，营养又好吃\n回复 \n3\n收藏\n"
				+ "早餐是一天里最重要的一餐，推荐一碗杂粮粥配一个鸡蛋。\n点下面的图片看看妈妈们的辅食日记，还有本周话题。\n"));
		final ViewGroup content = post.post_content;
		assertEquals(5, content.getChildCount());
		AppDriver.settle();
		assertEquals(120, ((BitmapDrawable) ((ImageView) content.getChildAt(1)).getDrawable()).getBitmap().getWidth());
		assertEquals(3, post.adapter.getCount());
		assertEquals("豆豆妈\n【2-6个月，上海】\n1楼\n收藏了，明天就做！\n", AppDriver.texts(reply(post, 0)).replaceAll("\\d+分钟前\n回复\n", ""));
		assertEquals("厨房小编\n楼主\n【孕中期，南京】\n3楼\n提前泡一晚更容易煮烂。\n小鱼儿：\n我也想试试，杂粮要提前泡吗？\n",
				AppDriver.texts(reply(post, 2)).replaceAll("\\d+分钟前\n回复\n", ""));

		// the picture links open the linked post and the member page
		content.getChildAt(3).performClick();
		assertEquals("2", shadowOf(post).getNextStartedActivity().getStringExtra("post_id"));
		content.getChildAt(4).performClick();
		Intent inner = shadowOf(post).getNextStartedActivity();
		assertEquals(MyInner.class.getName(), inner.getComponent().getClassName());
		assertEquals(API + "inner.php?id=3", inner.getStringExtra("url"));

		// a right fling goes back
		fling(post.listview);
		assertTrue(post.isFinishing());

		// 23 replies: 20, then the next 20; the tabs reload them in the other order
		list.performItemClick(list.getChildAt(4), 4, 4);
		final PostDetail many = opened(menu);
		assertEquals(20, many.adapter.getCount());
		assertEquals("显示下20条回帖", many.more.getText().toString());
		// a page that fails to come is asked again by the next tap
		AppDriver.offline();
		many.more.performClick();
		AppDriver.idleUntil(() -> "网络异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		AppDriver.online();
		many.more.performClick();
		AppDriver.idleUntil(() -> many.adapter.getCount() == 23);
		assertEquals("没有更多回帖", many.more.getText().toString());
		assertTrue(AppDriver.texts(reply(many, 22)).contains("23楼\n第22条回帖\n"));
		many.head_nav2.performClick();
		// the list's rows change on the main thread only, where the list view reads them
		for (int i = 0; i < 500 && AppDriver.working(); i++) {
			Thread.sleep(20);
		}
		assertEquals(0, many.adapter.getCount());
		AppDriver.idleUntil(() -> many.adapter.getCount() == 20);
		assertTrue(AppDriver.texts(reply(many, 0)).contains("1楼\n第22条回帖\n"));
		many.head_nav1.performClick();
		AppDriver.idleUntil(() -> many.adapter.getCount() == 20 && AppDriver.texts(reply(many, 0)).contains("我吃了苹果和香蕉"));

		// a post deleted since the list was loaded says so
		Util.HttpGetData(API + "post_del.php?id=2&uid=2&puid=2");
		list.performItemClick(list.getChildAt(3), 3, 3);
		AppDriver.next(menu, PostDetail.class);
		AppDriver.idleUntil(() -> "此帖已删除".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** J16 after a first start offline, with nothing cached: load more brings the first page once online. */
	@Test
	public void loadMoreOnAnEmptyForumLoadsTheFirstPage() throws Exception {
		AppDriver.offline();
		MenuActivity menu = AppDriver.start();
		tab(menu, 2);
		AppDriver.online();
		final XListView list = (XListView) menu.findViewById(R.id.xListView);
		assertEquals(0, posts(list).getCount());
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		AppDriver.idleUntil(() -> posts(list).getCount() == 30);
	}

	/** J19: collect toggles and the server records it; the writer deletes the post, gone from server and forum. */
	@Test
	public void collectAndDeleteOwnPost() throws Exception {
		MenuActivity menu = AppDriver.start();
		final String me = login(menu);
		UploadUtil.upload(API + "post_one.php", map("qid", "10011", "title", "我的第一个帖子", "content", "今天学会了做红枣粥，很开心。",
				"mama_id", me, "site", "2", "pic_num", "0", "cur_version", "10"), new ArrayList<String>());
		final XListView list = forum(menu);
		assertTrue(AppDriver.texts(row(list, 0)).contains("我的第一个帖子"));
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(2), 2, 2);
		final PostDetail post = opened(menu);
		final int id = Integer.parseInt(post.getIntent().getStringExtra("post_id"));
		TextView collect = (TextView) post.postdetail_head.findViewById(R.id.collect);
		collect.performClick();
		assertEquals("已收藏", collect.getText().toString());
		AppDriver.idleUntil(() -> postCollects(me).contains(id));
		collect.performClick();
		assertEquals("收藏", collect.getText().toString());
		AppDriver.idleUntil(() -> !postCollects(me).contains(id));

		TextView delete = (TextView) post.postdetail_head.findViewById(R.id.delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除此贴吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("已删除", delete.getText().toString());
		AppDriver.idleUntil(() -> Util.HttpGetData(API + "adr_view.php?mobile=61&id=" + id + "&limit=20&order=1").getInt("ret") == 0);
		post.onBackPressed();
		pull(list);
		AppDriver.idleUntil(() -> AppDriver.texts(row(list, 0)).contains("孕期早餐这样搭配"));
		assertEquals(30, posts(list).getCount());

		// another writer's post has no delete button
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals(View.GONE, opened(menu).postdetail_head.findViewById(R.id.delete).getVisibility());
	}

	/** J32: a tap on a picture of the post opens ImageShow with that picture. */
	@Test
	public void aPictureOfThePostOpensImageShow() throws Exception {
		login(AppDriver.start());
		PostDetail post = openPost("1");
		String src = ((JSONObject) Util.HttpGetData(API + "adr_view.php?mobile=61&id=1&limit=20&order=1").getJSONObject("data")
				.getJSONArray("content").get(1)).getString("content");
		post.post_content.getChildAt(1).performClick();
		ImageShow show = AppDriver.next(post, ImageShow.class);
		assertEquals(src, show.getIntent().getStringExtra("url"));
		AppDriver.settle();
		Bitmap shown = ((BitmapDrawable) ((ImageView) show.findViewById(R.id.imageView)).getDrawable()).getBitmap();
		assertEquals(120, shown.getWidth());
		assertEquals(90, shown.getHeight());
	}

	// ---------- shared by the community tests ----------

	/** Waits for the visitor login of the start and returns the user's id. */
	static String login(Activity activity) {
		final Activity a = activity;
		AppDriver.idleUntil(() -> Util.readSharedPreferences("mama_id", "", a).length() > 0);
		return Util.readSharedPreferences("mama_id", "", a);
	}

	static void tab(MenuActivity menu, int index) {
		((FragmentTabHost) menu.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(index).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the third tab and waits for its posts. */
	static XListView forum(MenuActivity menu) {
		tab(menu, 2);
		final XListView list = (XListView) menu.findViewById(R.id.xListView);
		AppDriver.idleUntil(() -> posts(list).getCount() > 0);
		return list;
	}

	static ListAdapter posts(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	static View row(ListView list, int i) {
		return posts(list).getView(i, null, list);
	}

	static TextView title(View row) {
		return (TextView) row.findViewById(R.id.title);
	}

	static View reply(PostDetail post, int i) {
		return post.adapter.getView(i, null, post.listview);
	}

	/** The PostDetail that `from` started, once its post has loaded. */
	static PostDetail opened(Activity from) {
		final PostDetail post = AppDriver.next(from, PostDetail.class);
		AppDriver.idleUntil(() -> post.listview.getVisibility() == View.VISIBLE && post.listview.getAdapter() != null);
		return post;
	}

	/** PostDetail opened with the Intent the forum sends. */
	static PostDetail openPost(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostDetail.class).putExtra("post_id", id);
		final PostDetail post = Robolectric.buildActivity(PostDetail.class, intent).setup().get();
		AppDriver.idleUntil(() -> post.listview.getVisibility() == View.VISIBLE && post.listview.getAdapter() != null);
		return post;
	}

	/** A pull down on the list's first row, released past the header's height. */
	static void pull(XListView list) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 5; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			list.onTouchEvent(MotionEvent.obtain(t, t + i * 50, action, 100, 50 + Math.min(i, 4) * 100, 0));
		}
	}

	/** A quick swipe to the right across the view. */
	static void fling(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 30, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 32, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 34, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 300, 34, 0));
	}

	/** A finger's tap on a view that acts on touch events. */
	static void touch(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** Another user's reply, sent to the server as the app sends replies. */
	static void addReply(int post, int user, String quote, String content, String pic) {
		List<String> pics = new ArrayList<String>();
		if (pic != null) {
			pics.add(pic);
		}
		UploadUtil.upload(API + "adr_reply_add.php", map("user_id", "" + user, "post_id", "" + post, "to_reply_id", quote,
				"site", "9", "content", content), pics);
	}

	/** The server's replies of a post, oldest first. */
	static JSONArray replies(int post) throws Exception {
		return Util.HttpGetData(API + "adr_reply_list.php?id=" + post + "&page=1&limit=100&order=1").getJSONArray("data");
	}

	static Map<String, String> map(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	static String read(Activity activity, String file) throws Exception {
		Scanner in = new Scanner(activity.openFileInput(file), "UTF-8").useDelimiter("\\A");
		String s = in.hasNext() ? in.next() : "";
		in.close();
		return s;
	}

	static List<String> idsOf(String s) {
		List<String> ids = new ArrayList<String>();
		for (String id : s.split(",")) {
			if (id.length() > 0) {
				ids.add(id);
			}
		}
		return ids;
	}

	/** The posts the server keeps in a user's collection (no call of the app reads them back). */
	@SuppressWarnings("unchecked")
	static Set<Integer> postCollects(String user) throws Exception {
		Field f = com.ci123.stub.RecipeServer.class.getDeclaredField("postCollects");
		f.setAccessible(true);
		synchronized (AppDriver.server()) {
			Set<Integer> s = ((Map<Integer, Set<Integer>>) f.get(AppDriver.server())).get(Integer.parseInt(user));
			return s == null ? new HashSet<Integer>() : new HashSet<Integer>(s);
		}
	}

	/** A photo as the gallery gives it: a content URI whose `_data` column holds the path of a real JPEG. */
	static Uri galleryPhoto(String name, int width, int height, int color) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name + ".jpg");
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		Robolectric.setupContentProvider(Gallery.class, "media.gallery");
		Gallery.paths.add(file.getAbsolutePath());
		return Uri.parse("content://media.gallery/images/" + (Gallery.paths.size() - 1));
	}

	/** The gallery's part: its picture rows with their files. */
	public static class Gallery extends ContentProvider {
		static List<String> paths = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
			cursor.addRow(new Object[] {paths.get(Integer.parseInt(uri.getLastPathSegment()))});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
