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
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.ci123.imgcase.Cache;
import com.ci123.util.Util;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.CircleShareContent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShoppingAndUploadTest {

	@Before
	public void resetServer() throws Exception {
		AppDriver.server().reset();
		// pictures at /pic/up/<n>.jpg differ from test to test
		Cache.mHardBitmapCache.clear();
		Cache.mSoftBitmapCache.clear();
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
		Detail congee = DishJobsTest.open(menu, "红枣粥");
		View order = congee.findViewById(R.id.order);
		order.performClick();
		assertEquals("已添加", DishJobsTest.text(congee, R.id.order));
		assertEquals("[{\"id\":\"1\",\"title\":\"红枣粥\",\"info\":[{\"name\":\"大米\",\"num\":\"50克\"},{\"name\":\"红枣\",\"num\":\"5颗\"},"
				+ "{\"name\":\"清水\",\"num\":\"800毫升\"}]}]", recipes(congee).toString());
		order.performClick();
		assertEquals("+ 购买清单", DishJobsTest.text(congee, R.id.order));
		assertEquals("[]", recipes(congee).toString());
		order.performClick();
		DishJobsTest.open(menu, "番茄炒蛋").findViewById(R.id.order).performClick();

		DishJobsTest.tab(menu, 3);
		Intent tip = shadowOf(menu).getNextStartedActivity();
		assertEquals(TipBox.class.getName(), tip.getComponent().getClassName());
		assertEquals(3, tip.getExtras().getInt("id"));
		ViewGroup dishes = (ViewGroup) menu.findViewById(R.id.recipe_list);
		assertEquals("番茄炒蛋\n查看菜谱 >\n糯米\n40克\n山药\n80克\n枸杞\n10粒\n红枣粥\n查看菜谱 >\n大米\n50克\n红枣\n5颗\n清水\n800毫升\n",
				AppDriver.texts(dishes));

		// a tap marks an ingredient bought, a second tap takes the mark off
		View eggs = dishes.getChildAt(0).findViewById(R.id.food_list);
		View eggRow = ((ViewGroup) eggs).getChildAt(0).findViewById(R.id.food_info);
		eggRow.performClick();
		assertEquals("1", recipes(menu).getJSONObject(1).getJSONArray("info").getJSONObject(0).getString("buy"));
		assertTrue(eggRow.getBackground() != null);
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
}
