package com.ci123.kitchen;

import static org.junit.Assert.assertEquals;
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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.ci123.util.Util;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.CircleShareContent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShoppingAndUploadTest {

	@Before
	public void resetServer() throws Exception {
		AppDriver.fresh();
	}

	@After
	public void settle() {
		AppDriver.settle();
	}

	static JSONArray recipes(Activity a) throws Exception {
		return new JSONArray(new String(Files.readAllBytes(a.getFileStreamPath("recipe.txt").toPath()), "UTF-8"));
	}

	/** The activity goes behind the screen it opened. */
	static void pause(Activity a) {
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(a);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity comes back to the front, as after the screen above it closed. */
	static void resume(Activity a) {
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(a);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void confirm(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** J11: Detail adds and removes the list; the fourth tab shows, marks, deletes and clears it; the tip opens once. */
	@Test
	public void shoppingListFromDetailToTheFourthTab() throws Exception {
		MenuActivity menu = DishJobsTest.home();
		// first a look at the tab while there is no list yet
		DishJobsTest.tab(menu, 3);
		DishJobsTest.tab(menu, 0);
		Detail congee = DishJobsTest.open(menu, "红枣粥");
		View order = congee.findViewById(R.id.order);
		order.performClick();
		assertEquals("已添加", DishJobsTest.text(congee, R.id.order));
		assertTrue(recipes(congee).toString().startsWith("[{\"id\":\"1\",\"title\":\"红枣粥\",\"info\":[{\"name\":\"大米\",\"num\":\"50克\"},"));
		order.performClick();
		assertEquals("+ 购买清单", DishJobsTest.text(congee, R.id.order));
		assertEquals("[]", recipes(congee).toString());
		order.performClick();
		DishJobsTest.open(menu, "番茄炒蛋").findViewById(R.id.order).performClick();

		DishJobsTest.tab(menu, 3);
		Intent tip = shadowOf(menu).getNextStartedActivity();
		assertEquals(TipBox.class.getName(), tip.getComponent().getClassName());
		assertEquals(3, tip.getExtras().getInt("id"));
		assertEquals(View.GONE, menu.findViewById(R.id.has_null).getVisibility());
		ViewGroup dishes = (ViewGroup) menu.findViewById(R.id.recipe_list);
		assertEquals("番茄炒蛋\n查看菜谱 >\n糯米\n40克\n山药\n80克\n枸杞\n10粒\n红枣粥\n查看菜谱 >\n大米\n50克\n红枣\n5颗\n清水\n800毫升\n",
				AppDriver.texts(dishes));

		// a tap marks an ingredient bought, a second tap takes the mark off
		View eggs = dishes.getChildAt(0).findViewById(R.id.food_list);
		View eggRow = ((ViewGroup) eggs).getChildAt(0).findViewById(R.id.food_info);
		eggRow.performClick();
		assertEquals("1", recipes(menu).getJSONObject(1).getJSONArray("info").getJSONObject(0).getString("buy"));
		eggRow.performClick();
		assertEquals("0", recipes(menu).getJSONObject(1).getJSONArray("info").getJSONObject(0).getString("buy"));

		// the title opens Detail, which removes its dish; back on the tab the list is read again, no second tip
		dishes.getChildAt(1).findViewById(R.id.food_top).performClick();
		pause(menu);
		Detail again = DishJobsTest.detail(shadowOf(menu).getNextStartedActivity());
		assertEquals("已添加", DishJobsTest.text(again, R.id.order));
		again.findViewById(R.id.order).performClick();
		resume(menu);
		assertEquals(1, dishes.getChildCount());
		assertEquals(null, shadowOf(menu).getNextStartedActivity());

		// a long press deletes the dish's list after the dialog; clear empties all, then says it is empty
		dishes.getChildAt(0).findViewById(R.id.food_top).performLongClick();
		confirm("确认删除这条清单？");
		assertEquals("这条清单已清除", ShadowToast.getTextOfLatestToast());
		assertEquals(0, dishes.getChildCount());
		assertEquals("[]", recipes(menu).toString());
		menu.findViewById(R.id.delete).performClick();
		confirm("清除所有购买清单？");
		assertEquals("清单已清除", ShadowToast.getTextOfLatestToast());
		assertEquals(0, menu.getFileStreamPath("recipe.txt").length());
		menu.findViewById(R.id.delete).performClick();
		assertEquals("清单为空", ShadowToast.getTextOfLatestToast());
	}

	/** J11 rules on recipe.txt: a tap marks the ingredient of the dish tapped, also after another dish was deleted. */
	@Test
	public void shoppingListMarksTheRightIngredientAfterADelete() throws Exception {
		MenuActivity menu = DishJobsTest.home();
		DishJobsTest.open(menu, "红枣粥").findViewById(R.id.order).performClick();
		DishJobsTest.open(menu, "番茄炒蛋").findViewById(R.id.order).performClick();
		DishJobsTest.open(menu, "清蒸鲈鱼").findViewById(R.id.order).performClick();
		DishJobsTest.tab(menu, 3);
		ViewGroup dishes = (ViewGroup) menu.findViewById(R.id.recipe_list);
		// shown newest first: 清蒸鲈鱼, 番茄炒蛋, 红枣粥; the middle one goes
		dishes.getChildAt(1).findViewById(R.id.food_top).performLongClick();
		confirm("确认删除这条清单？");
		assertEquals("清蒸鲈鱼 红枣粥", DishJobsTest.text(dishes.getChildAt(0), R.id.food_title) + " " + DishJobsTest.text(dishes.getChildAt(1), R.id.food_title));
		// 清蒸鲈鱼's second ingredient
		((ViewGroup) dishes.getChildAt(0).findViewById(R.id.food_list)).getChildAt(1).findViewById(R.id.food_info).performClick();
		JSONArray saved = recipes(menu);
		assertEquals(2, saved.length());
		assertEquals("1 28", saved.getJSONObject(0).getString("id") + " " + saved.getJSONObject(1).getString("id"));
		assertEquals("1", saved.getJSONObject(1).getJSONArray("info").getJSONObject(1).getString("buy"));
		assertTrue(!saved.getJSONObject(0).getJSONArray("info").getJSONObject(1).has("buy"));
	}

	/** Writes the comment in a CommentList and taps publish. */
	static CommentList comment(Intent single, String text) {
		CommentList box = Robolectric.buildActivity(CommentList.class, single).setup().get();
		((EditText) box.findViewById(R.id.comment_box)).setText(text);
		final int toasts = ShadowToast.shownToastCount();
		box.findViewById(R.id.comment_pub).performClick();
		AppDriver.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
		return box;
	}

	static ViewGroup rows(Activity a, int id) {
		return (ViewGroup) a.findViewById(id);
	}

	/** Detail's "all comments" after the page was scrolled to its comments. */
	static CommentList allComments(Detail detail) {
		DishJobsTest.scrollToEnd(detail);
		AppDriver.idleUntil(() -> detail.findViewById(R.id.cont2).getVisibility() == View.VISIBLE);
		DishJobsTest.scrollToEnd(detail);
		AppDriver.idleUntil(() -> detail.findViewById(R.id.cont3).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.more3).performClick();
		final CommentList all = AppDriver.next(detail, CommentList.class);
		AppDriver.idleUntil(() -> rows(all, R.id.comment_list).getChildCount() > 0);
		return all;
	}

	/** Opened while the server is unreachable, the list stops loading and its "more" asks for the first page again. */
	static ViewGroup retried(Class<? extends Activity> type, Intent intent, int listId) throws Exception {
		AppDriver.offline();
		Activity screen;
		try {
			screen = Robolectric.buildActivity(type, intent).setup().get();
			AppDriver.settle();
		} finally {
			AppDriver.online();
		}
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, screen.findViewById(R.id.ipb).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.more).getVisibility());
		screen.findViewById(R.id.more).performClick();
		return rows(screen, listId);
	}

	/** J13: all comments from Detail; a new comment (empty refused) raises Detail's count on return. */
	@Test
	public void commentsAreListedAndANewOneCountsOnDetail() throws Exception {
		// with no user known (the server turned the visitor away) the server refuses a comment, and so does the screen
		comment(new Intent().putExtra("type", "single").putExtra("id", "1"), "好吃");
		assertEquals("发布失败！ 0", ShadowToast.getTextOfLatestToast() + " " + Detail.hasChanged);
		MenuActivity menu = DishJobsTest.home();
		final Detail detail = DishJobsTest.open(menu, "红枣粥");
		CommentList all = allComments(detail);
		assertEquals(4, rows(all, R.id.comment_list).getChildCount());
		assertTrue(AppDriver.texts(rows(all, R.id.comment_list).getChildAt(0)).contains("收藏了，明天试试。"));
		assertEquals(View.GONE, all.findViewById(R.id.more).getVisibility());
		final ViewGroup again = retried(CommentList.class, all.getIntent(), R.id.comment_list);
		AppDriver.idleUntil(() -> again.getChildCount() == 4);

		detail.findViewById(R.id.comment_btn).performClick();
		Intent single = shadowOf(detail).getNextStartedActivity();
		pause(detail);
		assertTrue(!comment(single, " ").isFinishing());
		assertEquals("内容不能为空！", ShadowToast.getTextOfLatestToast());
		CommentList box = comment(single, "泡了一晚，果然软糯");
		assertEquals("评论成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(box.isFinishing());
		resume(detail);
		AppDriver.idleUntil(() -> DishJobsTest.text(detail, R.id.num3).equals("5"));
		assertTrue(AppDriver.texts(detail.findViewById(R.id.layout_talk)).contains("泡了一晚，果然软糯"));

		// the reload used up the change: a dish opened next that the server lacks only says so
		Intent gone = new Intent(detail.getIntent()).putExtra("food_id", "999");
		Robolectric.buildActivity(Detail.class, gone).setup();
		AppDriver.idleUntil(() -> "这道菜不存在！".equals(ShadowToast.getTextOfLatestToast()));
		AppDriver.settle();
	}

	/**
	 * The phone's media store: a picture handed to it (a gallery pick, or a file the camera is asked
	 * to write, which Android scans for apps below SDK 30) gets a content URI whose _data column holds its path.
	 */
	public static class Media extends ContentProvider {
		List<String> paths = new ArrayList<String>();

		Uri add(String path) {
			paths.add(path);
			return Uri.parse("content://media/external/images/media/" + paths.size());
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, add(arg));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			c.addRow(new Object[] {paths.get(Integer.parseInt(uri.getLastPathSegment()) - 1)});
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** The file a picture URI names: its path, or for a content URI its _data column. */
	static String file(Activity a, Uri uri) {
		if (!"content".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor c = a.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
		c.moveToFirst();
		return c.getString(0);
	}

	static void photo(File file, int color) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** Detail's upload: the gallery or camera answers, then the crop app; returns UploadProduction as Detail opens it. */
	static UploadProduction pickAndCrop(Detail detail, boolean camera) throws Exception {
		Media media = Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY).get();
		detail.findViewById(R.id.upload_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("[相册, 拍照]", Arrays.toString(shadowOf(dialog).getItems()));
		shadowOf(dialog).clickOnItem(camera ? 1 : 0);
		IntentForResult asked = shadowOf(detail).getNextStartedActivityForResult();
		if (camera) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE + " 101", asked.intent.getAction() + " " + asked.requestCode);
			Uri out = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			photo(new File(file(detail, out)), Color.BLUE);
			shadowOf(detail).receiveResult(asked.intent, Activity.RESULT_OK, null);
		} else {
			assertEquals(Intent.ACTION_GET_CONTENT + " image/* 100", asked.intent.getAction() + " " + asked.intent.getType() + " " + asked.requestCode);
			File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/picked.jpg");
			photo(picked, Color.RED);
			shadowOf(detail).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(media.add(picked.getPath())));
		}
		// the crop app reads the picture the URI names and answers with the 320x320 bitmap asked for
		IntentForResult crop = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP 102 320", crop.intent.getAction() + " " + crop.requestCode + " " + crop.intent.getIntExtra("outputX", 0));
		Bitmap cropped = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(file(detail, crop.intent.getData())), 320, 320, true);
		shadowOf(detail).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		return AppDriver.next(detail, UploadProduction.class);
	}

	static int width(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
	}

	/** Writes the text and taps publish; returns once it is posted. */
	static void post(final UploadProduction upload, String text) {
		((EditText) upload.findViewById(R.id.upload_box)).setText(text);
		upload.findViewById(R.id.upload_pub).performClick();
		AppDriver.idleUntil(() -> upload.isFinishing());
		assertEquals("上传成功！", ShadowToast.getTextOfLatestToast());
	}

	/** J15: a gallery photo, cropped, goes up with its text (empty refused) and shows on Detail. */
	@Test
	public void aPickedPhotoIsCroppedAndPostedAsAWork() throws Exception {
		MenuActivity menu = DishJobsTest.home();
		final Detail detail = DishJobsTest.open(menu, "红枣粥");
		UploadProduction upload = pickAndCrop(detail, false);
		assertEquals(320, width((ImageView) upload.findViewById(R.id.upload_img)));
		pause(detail);
		upload.findViewById(R.id.upload_pub).performClick();
		assertEquals("内容不能为空！", ShadowToast.getTextOfLatestToast());
		post(upload, "第一次做，颜色很正");
		resume(detail);
		AppDriver.idleUntil(() -> DishJobsTest.text(detail, R.id.num1).equals("5"));

		DishJobsTest.scrollToEnd(detail);
		AppDriver.idleUntil(() -> detail.findViewById(R.id.cont2).getVisibility() == View.VISIBLE);
		assertTrue(AppDriver.texts(detail.findViewById(R.id.layout_show)).contains("第一次做，颜色很正"));
	}

	/** J15: a camera photo with the moments toggle on is shared first, then posted. */
	@Test
	public void aTakenPhotoIsSharedToMomentsThenPosted() throws Exception {
		MenuActivity menu = DishJobsTest.home();
		String uid = Util.readSharedPreferences("user_id", "", menu);
		final Detail detail = DishJobsTest.open(menu, "番茄炒蛋");
		UploadProduction upload = pickAndCrop(detail, true);
		pause(detail);
		UMSocialService share = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
		CircleShareContent before = share.getCircleShareContent();
		upload.findViewById(R.id.share_img).performClick();
		((EditText) upload.findViewById(R.id.upload_box)).setText("番茄多放一个更香");
		upload.findViewById(R.id.upload_pub).performClick();
		CircleShareContent shared = share.getCircleShareContent();
		assertTrue(shared != before);
		assertEquals(SHARE_MEDIA.WEIXIN_CIRCLE, share.getDirectSharePlatform());
		assertEquals("我的作品 番茄多放一个更香", shared.getTitle() + " " + shared.getShareContent());
		assertEquals(320, shared.getShareImage().getBitmap().getWidth());
		assertEquals("http://app.example/yunqi/m/download/chufang/share.php?user_id=" + uid + "&dish_id=27&page_id=2&plat_id=2",
				share.getConfig().getCircleHandler().getContentUrl());
		AppDriver.idleUntil(() -> upload.isFinishing());
		assertEquals("上传成功！", ShadowToast.getTextOfLatestToast());
		resume(detail);
		AppDriver.idleUntil(() -> DishJobsTest.text(detail, R.id.num1).equals("1"));
	}

	/** J14: WorkList (type "1") from Detail's "more works" pages the dish's works, newest first. */
	@Test
	public void workListPagesTheDishsWorks() throws Exception {
		MenuActivity menu = DishJobsTest.home();
		final Detail detail = DishJobsTest.open(menu, "红枣粥");
		Intent upload = pickAndCrop(detail, false).getIntent();
		for (int i = 1; i <= 17; i++) {
			post(Robolectric.buildActivity(UploadProduction.class, upload).setup().get(), "第" + i + "份");
		}
		DishJobsTest.scrollToEnd(detail);
		AppDriver.idleUntil(() -> detail.findViewById(R.id.cont2).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.more2).performClick();
		final WorkList works = AppDriver.next(detail, WorkList.class);
		assertEquals("1", works.getIntent().getExtras().getString("type"));
		AppDriver.idleUntil(() -> rows(works, R.id.work_list).getChildCount() == 20);
		assertTrue(AppDriver.texts(rows(works, R.id.work_list).getChildAt(0)).contains("第17份"));
		View more = works.findViewById(R.id.more);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		AppDriver.idleUntil(() -> rows(works, R.id.work_list).getChildCount() == 21);
		assertTrue(AppDriver.texts(rows(works, R.id.work_list).getChildAt(20)).contains("第一次做，火候刚好，老公说好喝。"));
		assertEquals(View.GONE, more.getVisibility());
		final ViewGroup again = retried(WorkList.class, works.getIntent(), R.id.work_list);
		AppDriver.idleUntil(() -> again.getChildCount() == 20);
	}
}
