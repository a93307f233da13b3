/*
 * Drives the settings screen and the profile editor through Robolectric, reusing the start, open,
 * started and call helpers of the personal-jobs tests so every test begins with the app started as
 * user 4 and its profile shown. Each screen is opened by its real tap, and the intent that started
 * it is caught so the child's result can be handed back by hand with receiveResult, standing in
 * for the framework's return. Server state is checked with call, through the same proxy as the
 * app's calls, to prove a save or a skipped save reached the server.
 */
package com.ci123.kitchen;

import static com.ci123.kitchen.PersonalJobsTest.call;
import static com.ci123.kitchen.PersonalJobsTest.open;
import static com.ci123.kitchen.PersonalJobsTest.started;
import static com.ci123.kitchen.PersonalJobsTest.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabWidget;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs J28-J29 of issue 7: settings and the profile. */
@RunWith(RobolectricTestRunner.class)
public class PersonalSettingsTest {

	@Before
	public void setUp() throws Exception {
		AppDriver.fresh();
	}

	@After
	public void settle() {
		AppDriver.settle();
	}

	/**
	 * Fails with a ClassCastException if the id is not a TextView, and with a NullPointerException
	 * if the screen has no view with that id.
	 */
	static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** J28: AppSet shows the stored profile, the user id and the version; its profile entry opens UserSet; rate opens the market or toasts. */
	@Test
	public void appSetShowsTheProfileOpensUserSetAndRates() throws Exception {
		// startApp returns only once the profile is shown, so AppSet reads the stored nickname and
		// stage rather than empty values.
		MenuActivity menu = startApp();
		AppSet set = open(menu, R.id.left_set, AppSet.class).get();
		View screen = set.getWindow().getDecorView();
		assertEquals("访客4", text(screen, R.id.user_name));
		assertEquals("备孕", text(screen, R.id.user_age));
		assertEquals("用户ID：4", text(screen, R.id.user_id));
		assertEquals("版本：2.0", text(screen, R.id.app_id));
		set.findViewById(R.id.uinfo_btn).performClick();
		// Peeking leaves the intent queued, so started can still take and check it on the next
		// line.
		assertEquals(1, shadowOf(set).peekNextStartedActivityForResult().requestCode);
		started(set, UserSet.class);

		// With activity checks on, a start whose intent nothing resolves throws, and the rate
		// button answers that case with its toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		set.findViewById(R.id.score_btn).performClick();
		assertEquals("市场无法打开!", ShadowToast.getTextOfLatestToast());
		// A made-up market activity that takes VIEW intents with the market scheme, so the second
		// tap resolves and starts instead of toasting.
		ComponentName market = new ComponentName("com.example.market", "com.example.market.Details");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("market");
		shadowOf(set.getPackageManager()).addActivityIfNotPresent(market);
		shadowOf(set.getPackageManager()).addIntentFilterForActivity(market, filter);
		set.findViewById(R.id.score_btn).performClick();
		assertEquals("market://details?id=com.ci123.kitchen", shadowOf(set).getNextStartedActivity().getDataString());
	}

	/** J29: a nickname and stage saved in UserSet show on return in AppSet, on the home page and in the first category tile. */
	@Test
	public void savedProfileShowsInAppSetHomeAndCategory() throws Exception {
		final MenuActivity menu = startApp();
		assertEquals("备孕食谱", text(menu.getWindow().getDecorView(), R.id.stage_str));
		menu.slidingMenu.toggle();
		menu.findViewById(R.id.left_set).performClick();
		// The intent is kept aside because receiveResult needs the intent that started the child
		// to route the result back to this screen.
		Intent toSet = shadowOf(menu).peekNextStartedActivity();
		final AppSet set = started(menu, AppSet.class).get();
		set.findViewById(R.id.uinfo_btn).performClick();
		Intent toUser = shadowOf(set).peekNextStartedActivity();
		final UserSet user = started(set, UserSet.class).get();
		EditText name = (EditText) user.findViewById(R.id.user_name);
		Spinner stage = (Spinner) user.findViewById(R.id.user_stage);
		assertEquals("访客4", name.getText().toString());
		assertEquals("备孕", stage.getSelectedItem());
		name.setText("小厨娘");
		// Position 2 of the spinner is saved as age_type 3 and shown as 孕中期, as the server check
		// and the AppSet label below confirm.
		stage.setSelection(2);
		user.findViewById(R.id.uinfo_btn).performClick();
		AppDriver.idleUntil(() -> user.isFinishing());
		assertEquals(1, shadowOf(user).getResultCode());
		assertEquals(1, shadowOf(user).getResultIntent().getIntExtra("res", -1));
		JSONObject profile = call("user_start.php?user_id=4").getJSONObject("data");
		assertEquals("小厨娘", profile.getString("nickname"));
		assertEquals("3", profile.getString("age_type"));

		// Hands UserSet's result to AppSet as if UserSet had finished, so AppSet reloads the
		// profile that was just saved.
		shadowOf(set).receiveResult(toUser, 1, shadowOf(user).getResultIntent());
		AppDriver.idleUntil(() -> text(set.getWindow().getDecorView(), R.id.user_name).equals("小厨娘"));
		assertEquals("孕中期", text(set.getWindow().getDecorView(), R.id.user_age));
		set.onBackPressed();
		assertEquals(1, shadowOf(set).getResultIntent().getIntExtra("res", -1));
		// AppSet passes on res 1, and the menu then refreshes its header, stage title and dish
		// list for stage 3.
		shadowOf(menu).receiveResult(toSet, 1, shadowOf(set).getResultIntent());
		final View home = menu.getWindow().getDecorView();
		AppDriver.idleUntil(() -> text(home, R.id.stage_str).equals("孕中期食谱") && text(home, R.id.menu_name).equals("小厨娘"));
		assertEquals("孕中期", text(home, R.id.age));
		// Every dish title the server lists for stage 3 must appear in the home page, each
		// followed by the newline that texts adds.
		JSONArray dishes = call("dish_list.php?stage_id=3&page=1&limit=20").getJSONArray("data");
		String shown = AppDriver.texts(home.findViewById(R.id.main));
		for (int i = 0; i < dishes.length(); i++) {
			assertTrue(shown, shown.contains(dishes.getJSONObject(i).getString("title") + "\n"));
		}

		((TabWidget) menu.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
		// The category tab builds its tiles only once it is opened, so name0 is absent until then.
		AppDriver.idleUntil(() -> menu.findViewById(R.id.name0) != null);
		assertEquals("孕中期", text(home, R.id.name0));
	}

	/** UserSet shows the stored profile and answers result 1 with res 0 on back without a save, to the home page and to AppSet. */
	@Test
	public void userSetBackWithoutSaveAnswersResZero() throws Exception {
		MenuActivity menu = startApp();
		// The head image opens UserSet directly from the home page, with no AppSet in between.
		menu.findViewById(R.id.my_head).performClick();
		UserSet user = started(menu, UserSet.class).get();
		assertEquals("访客4", ((EditText) user.findViewById(R.id.user_name)).getText().toString());
		user.findViewById(R.id.back).performClick();
		assertEquals(1, shadowOf(user).getResultCode());
		assertEquals(0, shadowOf(user).getResultIntent().getIntExtra("res", -1));

		menu.slidingMenu.toggle();
		menu.findViewById(R.id.left_set).performClick();
		AppSet set = started(menu, AppSet.class).get();
		set.findViewById(R.id.uinfo_btn).performClick();
		Intent toUser = shadowOf(set).peekNextStartedActivity();
		user = started(set, UserSet.class).get();
		((EditText) user.findViewById(R.id.user_name)).setText("没保存");
		user.onBackPressed();
		// An edited but unsaved name still answers res 0, since only a save sets res 1.
		assertEquals(0, shadowOf(user).getResultIntent().getIntExtra("res", -1));
		shadowOf(set).receiveResult(toUser, 1, shadowOf(user).getResultIntent());
		set.onBackPressed();
		assertEquals(0, shadowOf(set).getResultIntent().getIntExtra("res", -1));
		// The server nickname is unchanged, so nothing was sent without a save.
		assertEquals("访客4", call("user_start.php?user_id=4").getJSONObject("data").getString("nickname"));
	}
}
