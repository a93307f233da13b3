package com.ci123.kitchen;

import static com.ci123.kitchen.CommunityJobsTest.API;
import static com.ci123.kitchen.CommunityJobsTest.galleryPhoto;
import static com.ci123.kitchen.CommunityJobsTest.login;
import static com.ci123.kitchen.CommunityJobsTest.openPost;
import static com.ci123.kitchen.CommunityJobsTest.opened;
import static com.ci123.kitchen.CommunityJobsTest.replies;
import static com.ci123.kitchen.CommunityJobsTest.reply;
import static com.ci123.kitchen.CommunityJobsTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ci123.util.Util;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J18, J20, J21: replies on the post page, publishing a post, the member page; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommunityPostingTest {

	@Before
	public void resetServer() throws Exception {
		AppDriver.fresh();
	}

	@After
	public void settle() {
		AppDriver.settle();
	}

	/** J18: a text reply, a quoting reply and a reply with a photo show at once and reach the server. */
	@Test
	public void repliesWithTextQuoteAndPhoto() throws Exception {
		String me = login(AppDriver.start());
		final PostDetail post = openPost("2");
		EditText box = (EditText) post.findViewById(R.id.pub_content);
		assertEquals(View.VISIBLE, post.findViewById(R.id.reply_box).getVisibility());
		box.setText("看起来很好吃：明天就做");
		touch(post.pub_reply);
		assertTrue(AppDriver.texts(post.my_reply_list).contains("看起来很好吃：明天就做\n刚刚\n"));
		AppDriver.idleUntil(() -> "回复成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject sent = last(2, 2);
		assertEquals("看起来很好吃：明天就做", sent.getString("content"));
		assertEquals(me, sent.getString("user_id"));
		assertEquals(0, sent.getInt("quote_user_id"));

		// the reply button of 小鱼儿's reply quotes it; a quote takes no photo
		reply(post, 0).findViewById(R.id.btn_reply).performClick();
		assertEquals("回复小鱼儿：", box.getHint().toString());
		post.pub_img.performClick();
		assertEquals("引用回复不能添加照片哦！", ShadowToast.getTextOfLatestToast());
		box.setText("谢谢分享");
		touch(post.pub_reply);
		assertTrue(AppDriver.texts(reply(post, 0)).contains("回复 小鱼儿：\n谢谢分享\n"));
		sent = last(2, 3);
		assertEquals("谢谢分享", sent.getString("content"));
		assertEquals(3, sent.getInt("quote_user_id"));
		assertEquals("宝宝真棒！", sent.getString("quote_content"));
		AppDriver.settle();

		// the next reply quotes nothing and carries a photo
		pickPhoto(post, post.pub_img, galleryPhoto("dish", 200, 150, Color.RED));
		assertTrue(post.pub_img.getDrawable() instanceof BitmapDrawable);
		box.setText("我也做了一份");
		touch(post.pub_reply);
		View mine = post.my_reply_list.getChildAt(0);
		assertTrue(AppDriver.texts(mine).contains("我也做了一份\n"));
		assertEquals(View.VISIBLE, mine.findViewById(R.id.image1).getVisibility());
		sent = last(2, 4);
		assertEquals(0, sent.getInt("quote_user_id"));
		Bitmap pic = Util.getHttpBitmap(sent.getString("pic"));
		assertEquals(200, pic.getWidth());

		// a quote chosen before the order switches still goes out, shown as the page's own reply
		AppDriver.settle();
		reply(post, 0).findViewById(R.id.btn_reply).performClick();
		post.head_nav2.performClick();
		box.setText("顺序换了");
		touch(post.pub_reply);
		assertTrue(AppDriver.texts(post.my_reply_list.getChildAt(0)).contains("顺序换了\n"));
		assertEquals(3, last(2, 5).getInt("quote_user_id"));
	}

	/** Rule of J18: a reply needs two characters, or a photo. */
	@Test
	public void replyNeedsTwoCharactersOrAPhoto() throws Exception {
		login(AppDriver.start());
		PostDetail post = openPost("3");
		EditText box = (EditText) post.findViewById(R.id.pub_content);
		box.setText("好");
		touch(post.pub_reply);
		assertEquals("回复内容不能少于2个字", ShadowToast.getTextOfLatestToast());
		assertEquals("好", box.getText().toString());
		assertEquals(0, post.my_reply_list.getChildCount());
		box.setText("好吃");
		touch(post.pub_reply);
		assertEquals("好吃", last(3, 2).getString("content"));
		pickPhoto(post, post.pub_img, asFile(galleryPhoto("soup", 120, 160, Color.BLUE)));
		touch(post.pub_reply);
		JSONObject sent = last(3, 3);
		assertEquals("", sent.getString("content"));
		assertEquals(120, Util.getHttpBitmap(sent.getString("pic")).getWidth());

		// a reply the server does not get says so
		AppDriver.offline();
		box.setText("好吃好吃");
		touch(post.pub_reply);
		AppDriver.idleUntil(() -> "回复失败".equals(ShadowToast.getTextOfLatestToast()));
		AppDriver.online();
	}

	/** Rule of J18: a face is a quick reply, and the faces stay hidden once three have been sent. */
	@Test
	public void facesPostQuickRepliesAndHideAfterThree() throws Exception {
		final Activity menu = AppDriver.start();
		login(menu);
		// a face the server does not get says so and is not counted
		PostDetail first = openPost("4");
		AppDriver.offline();
		first.postdetail_head.findViewById(R.id.face2).performClick();
		AppDriver.idleUntil(() -> "回复失败".equals(ShadowToast.getTextOfLatestToast()));
		AppDriver.online();
		assertEquals("0", Util.readSharedPreferences("day_reply_num", "", menu));
		int[] faces = {R.id.face1, R.id.face3, R.id.face6};
		for (int i = 0; i < 3; i++) {
			PostDetail post = openPost("" + (i + 1));
			assertEquals(View.VISIBLE, post.postdetail_head.findViewById(R.id.face_main_box).getVisibility());
			post.postdetail_head.findViewById(faces[i]).performClick();
			assertEquals("已回复", ((TextView) post.postdetail_head.findViewById(R.id.face_image_title)).getText().toString());
			final String sent = "" + (i + 1);
			AppDriver.idleUntil(() -> Util.readSharedPreferences("day_reply_num", "", menu).equals(sent));
		}
		assertTrue(last(1, 4).getString("pic").endsWith("/pic/face/7.png"));
		assertTrue(last(2, 2).getString("pic").endsWith("/pic/face/9.png"));
		assertTrue(last(3, 2).getString("pic").endsWith("/pic/face/12.png"));
		assertEquals(View.GONE, openPost("5").postdetail_head.findViewById(R.id.face_main_box).getVisibility());
	}

	/** J20: the draft stays across visits, two photos go with the post, success opens it, a repeat is refused. */
	@Test
	public void publishKeepsTheDraftSendsPhotosAndOpensThePost() throws Exception {
		MenuActivity menu = AppDriver.start();
		login(menu);
		CommunityJobsTest.tab(menu, 2);
		PostPublishNew pub = publisher(menu);
		text(pub, R.id.title, "周末做的南瓜饼");
		text(pub, R.id.contents, "外酥里嫩，孩子一口气吃了三个。");
		pub.onBackPressed();
		assertTrue(pub.isFinishing());
		pub = publisher(menu);
		assertEquals("周末做的南瓜饼", text(pub, R.id.title, null));
		assertEquals("外酥里嫩，孩子一口气吃了三个。", text(pub, R.id.contents, null));

		View pick = pub.findViewById(R.id.pick_pic);
		pickPhoto(pub, pick, galleryPhoto("cake1", 160, 120, Color.YELLOW));
		pickPhoto(pub, pick, asFile(galleryPhoto("cake2", 90, 180, Color.GREEN)));
		assertTrue(((ImageView) pub.findViewById(R.id.pic_show)).getDrawable() instanceof BitmapDrawable);
		assertTrue(((ImageView) pub.findViewById(R.id.pic_show2)).getDrawable() instanceof BitmapDrawable);
		pick.performClick();
		assertEquals("亲，目前只能上传两张图片", ShadowToast.getTextOfLatestToast());

		pub.findViewById(R.id.pub).performClick();
		final PostPublishNew sending = pub;
		AppDriver.idleUntil(() -> sending.isFinishing());
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		assertTrue(pub.isFinishing());
		assertEquals("", Util.readSharedPreferences("pub_title", "x", pub));
		PostDetail post = opened(pub);
		assertTrue(AppDriver.texts(post.postdetail_head).contains("周末做的南瓜饼\n"));
		JSONArray content = Util.HttpGetData(API + "adr_view.php?mobile=61&id=" + post.getIntent().getStringExtra("post_id")
				+ "&limit=20&order=1").getJSONObject("data").getJSONArray("content");
		assertEquals(3, content.length());
		assertEquals("外酥里嫩，孩子一口气吃了三个。", content.getJSONObject(0).getString("content"));
		assertEquals(160, Util.getHttpBitmap(content.getJSONObject(1).getString("content")).getWidth());
		assertEquals(180, Util.getHttpBitmap(content.getJSONObject(2).getString("content")).getHeight());
		assertEquals(3, post.post_content.getChildCount());

		// the same post again: the server refuses it
		pub = publisher(menu);
		assertEquals("", text(pub, R.id.title, null));
		text(pub, R.id.title, "周末做的南瓜饼");
		text(pub, R.id.contents, "外酥里嫩，孩子一口气吃了三个。");
		pub.findViewById(R.id.pub).performClick();
		AppDriver.idleUntil(() -> "发布失败，重复提交".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(pub).peekNextStartedActivity());
	}

	/** Rule of J20: a title of 5 to 24 characters and a text of 10 or more. */
	@Test
	public void publishRules() throws Exception {
		MenuActivity menu = AppDriver.start();
		login(menu);
		CommunityJobsTest.tab(menu, 2);
		final PostPublishNew pub = publisher(menu);
		String[][] refused = {
				{"四个字呀", "这是一段十个字以上的内容", "标题至少五个字！"},
				{"五个字标题", "九个字的内容啊啊啊", "内容至少十个字"},
				{"这个标题一共有二十五个字这个标题一共有二十五个字啊", "这是一段十个字以上的内容", "标题不能超过24个字"}};
		for (String[] c : refused) {
			text(pub, R.id.title, c[0]);
			text(pub, R.id.contents, c[1]);
			pub.findViewById(R.id.pub).performClick();
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		assertEquals(25, refused[2][0].length());
		text(pub, R.id.title, refused[2][0].substring(1));
		text(pub, R.id.contents, "十个字的内容啊啊啊啊");
		pub.findViewById(R.id.pub).performClick();
		AppDriver.idleUntil(() -> pub.isFinishing());
		JSONArray forum = Util.HttpGetData(API + "bbs_list.php?qid=10011&limit=30").getJSONArray("data");
		assertEquals(refused[2][0].substring(1), forum.getJSONObject(0).getString("title"));
		assertEquals("孕期早餐这样搭配，营养又好吃", forum.getJSONObject(1).getString("title"));
	}

	/** J21: the page's script switches the reply box and sets the quote; text and photo replies go to the post. */
	@Test
	public void memberPageScriptAndReplies() throws Exception {
		login(AppDriver.start());
		PostDetail post = openPost("1");
		post.post_content.getChildAt(4).performClick();
		final MyInner inner = AppDriver.next(post, MyInner.class);
		WebView web = (WebView) inner.findViewById(R.id.webview);
		assertEquals(API + "inner.php?id=3", shadowOf(web).getLastLoadedUrl());
		final MyInner.JavaScriptInterface page = (MyInner.JavaScriptInterface) shadowOf(web).getJavascriptInterface("posts");
		script(() -> page.showBottom("2"));
		assertEquals(View.VISIBLE, inner.findViewById(R.id.reply_box2).getVisibility());
		assertEquals(View.GONE, inner.findViewById(R.id.reply_box).getVisibility());
		script(() -> page.showBottom("1"));
		assertEquals(View.VISIBLE, inner.findViewById(R.id.reply_box).getVisibility());
		assertEquals(View.GONE, inner.findViewById(R.id.reply_box2).getVisibility());

		final String quoted = replies(3).getJSONObject(0).getString("id");
		script(() -> page.addReply("2", "3", quoted, "豆豆妈"));
		EditText box = (EditText) inner.findViewById(R.id.pub_content);
		assertEquals("回复豆豆妈：", box.getHint().toString());
		box.setText("我吃了橙子：没问题");
		touch(inner.findViewById(R.id.pub_reply));
		JSONObject sent = last(3, 2);
		assertEquals("我吃了橙子：没问题", sent.getString("content"));
		assertEquals(2, sent.getInt("quote_user_id"));
		AppDriver.idleUntil(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:replyOk(\"我吃了橙子：没问题\""));

		pickPhoto(inner, inner.findViewById(R.id.pub_img), galleryPhoto("fruit", 150, 100, Color.MAGENTA));
		touch(inner.findViewById(R.id.pub_reply));
		sent = last(3, 3);
		assertEquals(0, sent.getInt("quote_user_id"));
		assertEquals(150, Util.getHttpBitmap(sent.getString("pic")).getWidth());
	}

	/** J21 on a page address of several parameters: a reply and a photo given as a file go to its post; a failure says so. */
	@Test
	public void memberPageRepliesToThePostOfItsAddress() throws Exception {
		login(AppDriver.start());
		Intent open = new Intent(RuntimeEnvironment.getApplication(), MyInner.class).putExtra("url", API + "inner.php?from=post&id=3");
		MyInner inner = Robolectric.buildActivity(MyInner.class, open).setup().get();
		EditText box = (EditText) inner.findViewById(R.id.pub_content);
		View send = inner.findViewById(R.id.pub_reply);
		box.setText("我也想知道");
		touch(send);
		assertEquals("我也想知道", last(3, 2).getString("content"));
		AppDriver.idleUntil(() -> "回复成功".equals(ShadowToast.getTextOfLatestToast()));
		pickPhoto(inner, inner.findViewById(R.id.pub_img), asFile(galleryPhoto("pear", 140, 100, Color.CYAN)));
		touch(send);
		assertEquals(140, Util.getHttpBitmap(last(3, 3).getString("pic")).getWidth());
		AppDriver.offline();
		box.setText("网络断了");
		touch(send);
		AppDriver.idleUntil(() -> "回复失败".equals(ShadowToast.getTextOfLatestToast()));
		AppDriver.online();
	}

	// ---------- helpers ----------

	/** The gallery's photo as a file address, as some pickers give it. */
	private static Uri asFile(Uri photo) {
		return Uri.fromFile(new File(CommunityJobsTest.Gallery.paths.get(Integer.parseInt(photo.getLastPathSegment()))));
	}

	/** The header's write button of the forum tab opens PostPublishNew. */
	private static PostPublishNew publisher(MenuActivity menu) {
		menu.findViewById(R.id.post).performClick();
		return AppDriver.next(menu, PostPublishNew.class);
	}

	/** Types the text into the field (null only reads it) and returns the field's text. */
	private static String text(Activity a, int id, String s) {
		EditText e = (EditText) a.findViewById(id);
		if (s != null) {
			e.setText(s);
		}
		return e.getText().toString();
	}

	/** Taps the photo button, chooses 相册 and comes back from the gallery with the picture. */
	private static void pickPhoto(Activity a, View button, Uri photo) {
		button.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).getNextStartedActivity();
		assertEquals("image/*", pick.intent.getType());
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs page script on a thread of its own, as the WebView does, and lets the app's answer arrive. */
	private static void script(Runnable call) throws Exception {
		Thread t = new Thread(call);
		t.start();
		t.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the post has `count` replies on the server and returns the last. */
	private static JSONObject last(final int post, final int count) throws Exception {
		AppDriver.idleUntil(() -> replies(post).length() >= count);
		JSONArray all = replies(post);
		assertEquals(count, all.length());
		return all.getJSONObject(count - 1);
	}
}
