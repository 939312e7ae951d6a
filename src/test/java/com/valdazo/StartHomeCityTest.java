/*
 * Robolectric tests of start-up, the home screen's tabs and dashboard, and the city list, all
 * against the stub server the base class starts. Each test stores a city or gives a location,
 * opens its screens through open so they are closed in reverse order afterwards, then waits on
 * visible text, overlays, toasts, started intents and stored settings. The Chinese, narrow and
 * very tall screen qualifiers resolve strings from the Chinese resources and give lists room for
 * many rows, since texts can only read rows that have been laid out. Settings live in the
 * SETTINGInfos preferences, and recent cities in DbHelper's cache.
 */
package com.valdazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.valdazo.Activity.AppointmentSellerActivity;
import com.valdazo.Activity.CityListActivity;
import com.valdazo.Activity.FavoriteListActivity;
import com.valdazo.Activity.HomeActivity;
import com.valdazo.Activity.MyApplication;
import com.valdazo.Activity.MyLetterListView;
import com.valdazo.Activity.OrderListActivity;
import com.valdazo.Activity.R;
import com.valdazo.Activity.RegisterActivity;
import com.valdazo.Activity.SearchActivity;
import com.valdazo.Activity.Security;
import com.valdazo.Activity.SellerDetailsActivity;
import com.valdazo.Activity.SellerListActivity;
import com.valdazo.Activity.SubjectListActivity;
import com.valdazo.Activity.TutorShowActivity;
import com.valdazo.Fragment.HomeFragment;
import com.valdazo.Fragment.MainFragment;
import com.valdazo.common.DownLoadAPKUtils;
import com.valdazo.db.DbHelper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** J1-J11: start-up, the home tab and its dashboard, and choosing the city. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w360dp-h2400dp")
public class StartHomeCityTest extends ServerTestBase {
	/**
	 * Every controller a test opened, in opening order, so closeAll can shut each one.
	 */
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

	@After
	public void closeAll() {
		// Reversed so the screen opened last is closed first, the way a back stack unwinds.
		Collections.reverse(opened);
		for (ActivityController<? extends Activity> c : opened) {
			try {
				// When a test has already destroyed a screen, pause throws here. The exception is
				// dropped so the remaining screens are still closed;
				// closingHomeTakesAwayItsTipOverlays, for one, destroys its home screen itself.
				c.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already gone
			}
		}
	}

	private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		// setup() runs the activity from create through resume; with a null intent, Robolectric
		// builds a default one.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		opened.add(c);
		return c;
	}

	private static void storeCity(String id, String name) {
		// The city id and name the home screen reads when it starts; tests that store none take
		// the first-run path, which locates the device.
		settings().edit().putString("cityId", id).putString("cityName", name).commit();
	}

	private static void assertStarted(Class<?> screen, Intent i) {
		// Compares the started component's class name with the expected screen's.
		assertEquals(screen.getName(), i.getComponent().getClassName());
	}

	private static Fragment fragment(List<Fragment> fragments, Class<?> type) {
		for (Fragment f : fragments) {
			// The first fragment of the given type is returned; if there is none, the test fails.
			if (type.isInstance(f)) {
				return f;
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static View mainView(HomeActivity home) {
		return fragment(home.getSupportFragmentManager().getFragments(), MainFragment.class).getView();
	}

	/** The Home tab's dashboard (HomeFragment inside MainFragment). */
	private static View dashboard(HomeActivity home) {
		Fragment main = fragment(home.getSupportFragmentManager().getFragments(), MainFragment.class);
		// HomeFragment is held by MainFragment's child fragment manager, not by the activity's.
		return fragment(main.getChildFragmentManager().getFragments(), HomeFragment.class).getView();
	}

	/** The home tab strip's titles, in order. */
	private static List<String> tabs(HomeActivity home) {
		// The strip is the first child of the scroll indicator view, and each of its children is a
		// TextView holding one title.
		ViewGroup strip = (ViewGroup) ((ViewGroup) mainView(home).findViewById(R.id.singleTab_scrollIndicatorView)).getChildAt(0);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < strip.getChildCount(); i++) {
			out.add(((TextView) strip.getChildAt(i)).getText().toString());
		}
		return out;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static HomeActivity loaded(HomeActivity home) {
		// Waits for a tutor text that the tests see only with the Beijing city loaded, which marks
		// the dashboard as filled.
		waitFor(() -> texts(home).contains("北大数学研究生"));
		return home;
	}

	/** Visible texts of the windows added beside the activities (tip overlays, letter overlay). */
	private static List<String> overlays() {
		List<String> out = new ArrayList<>();
		WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
		// Uses the application's window manager, so windows of every screen are read. A window
		// that is a TextView gives its own text; any other window gives the text under R.id.body.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (v.getVisibility() == View.VISIBLE && v instanceof TextView) {
				out.add(((TextView) v).getText().toString());
			} else if (v.getVisibility() == View.VISIBLE && v.findViewById(R.id.body) != null) {
				out.add(text(v, R.id.body));
			}
		}
		return out;
	}

	/** The tip overlays the activity and its fragments have added to the window manager. */
	private static int tipWindows(Activity a) {
		int n = 0;
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			// Counts the windows tied to this activity's context that hold R.id.body, whether
			// visible or not.
			n += v.getContext() == a && v.findViewById(R.id.body) != null ? 1 : 0;
		}
		return n;
	}

	private static void logIn(String username) {
		// Writes only the preferences, with user type 1 stored as a string; MyApplication is left
		// unchanged.
		app().getSharedPreferences("com.valdazo", 0).edit().putString("username", username).putString("password", Security.md5("123456"))
				.putBoolean("logined", true).putString("usertype", "1").commit();
	}

	// ---- J1-J4 start-up ----

	@Test
	public void j1OpenAppAndSwitchTabs() {
		storeCity("1", "北京");
		HomeActivity home = loaded(open(HomeActivity.class, null).get());
		ViewPager pager = home.findViewById(R.id.vp_home);
		assertEquals(0, pager.getCurrentItem());
		// Buttons and expected pages are paired by index: more goes to 3, orders to 2, personal to
		// 1 and home back to 0.
		int[] buttons = {R.id.rb_main_more, R.id.rb_main_order, R.id.rb_main_personal, R.id.rb_main_home};
		int[] pages = {3, 2, 1, 0};
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			assertEquals(pages[i], pager.getCurrentItem());
		}
		// Back on the home page, a university from the dashboard must be visible again.
		assertTrue(texts(home).contains("北京大学"));
		// Moving the pager in code must also check the matching radio button.
		pager.setCurrentItem(3);
		assertEquals(R.id.rb_main_more, ((RadioGroup) home.findViewById(R.id.rg_main_tab)).getCheckedRadioButtonId());
		// Waits until the more page shows its check-for-update entry.
		waitFor(() -> texts(home).contains(str(R.string.checkupdate)));
		// Back is consumed: the task goes to the background and the activity is not finished.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(home).isTaskMovedToBack());
		assertFalse(home.isFinishing());
	}

	@Test
	public void closingHomeTakesAwayItsTipOverlays() {
		storeCity("1", "北京");
		ActivityController<HomeActivity> c = open(HomeActivity.class, null);
		HomeActivity home = loaded(c.get());
		// While the screen is open, the activity and its fragments have added more than one tip
		// window; destroy must remove every one of them.
		assertTrue(tipWindows(home) > 1);
		c.pause().stop().destroy();
		assertEquals(0, tipWindows(home));
	}

	@Test
	public void startTabComesFromSettingThenFromSavedState() {
		storeCity("1", "北京");
		// firstscreenid chooses the start page when there is no saved state.
		settings().edit().putInt("firstscreenid", 2).commit();
		ActivityController<HomeActivity> c = open(HomeActivity.class, null);
		assertEquals(2, ((ViewPager) c.get().findViewById(R.id.vp_home)).getCurrentItem());
		c.get().findViewById(R.id.rb_main_more).performClick();
		// After recreate the saved state wins, so the page is 3 and not the stored 2.
		c.recreate();
		assertEquals(3, ((ViewPager) c.get().findViewById(R.id.vp_home)).getCurrentItem());
	}

	@Test
	public void j2UpdatePromptAtStartUp() {
		storeCity("1", "北京");
		// Storage permission is granted up front, so accepting the update starts the download
		// without asking.
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		HomeActivity home = open(HomeActivity.class, null).get();
		Dialog prompt = shownDialog();
		// The message is the update template filled with the version and notes the stub server
		// reports.
		assertEquals(str(R.string.newversionsumary, "1.1.0", "新增老师秀视频播放，修复若干问题。"), text(prompt.getWindow().getDecorView(), R.id.dialog_message));
		prompt.findViewById(R.id.dialog_positive).performClick();
		assertFalse(prompt.isShowing());
		assertEquals(str(R.string.startdownload), ShadowToast.getTextOfLatestToast());
		Intent download = shadowOf(home).getNextStartedService();
		assertEquals(DownLoadAPKUtils.class.getName(), download.getComponent().getClassName());
		// The download path is built from the stub server's port under /data/app.
		assertEquals("https://127.0.0.1:" + server.port() + "/data/app/tutorapp.apk", download.getStringExtra("path"));
	}

	@Test
	public void updatePromptNeedsNetworkAndStorageAndCanBeDeclined() {
		storeCity("1", "北京");
		HomeActivity home = open(HomeActivity.class, null).get();
		Dialog prompt = shownDialog();
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, accepting only shows the no-network toast; the network is put
		// back afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		prompt.findViewById(R.id.dialog_positive).performClick();
		assertEquals(str(R.string.nonethint), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(network);
		prompt.findViewById(R.id.dialog_positive).performClick();
		// Request code 5 is the storage request. When it is denied, the prompt stays open and no
		// service starts.
		answerPermission(home, 5, false);
		assertEquals(str(R.string.space_permission_tips), ShadowToast.getTextOfLatestToast());
		assertTrue(prompt.isShowing());
		assertNull(shadowOf(home).getNextStartedService());
		prompt.findViewById(R.id.dialog_positive).performClick();
		// Granted on the next attempt, the download service starts.
		answerPermission(home, 5, true);
		assertEquals(str(R.string.startdownload), ShadowToast.getTextOfLatestToast());
		assertEquals(DownLoadAPKUtils.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());

		// A second home screen shows a new prompt of its own; declining closes it and starts
		// nothing.
		HomeActivity again = open(HomeActivity.class, null).get();
		Dialog second = shownDialog();
		assertTrue(second != prompt);
		second.findViewById(R.id.dialog_negative).performClick();
		assertFalse(second.isShowing());
		assertNull(shadowOf(again).getNextStartedService());
	}

	@Test
	public void j3NewOrderBadgeOnOrdersTab() {
		storeCity("1", "北京");
		// With minOrderId 1002 stored, the badge appears once the server answers, and opening the
		// orders tab must hide it again.
		settings().edit().putString("minOrderId", "1002").commit();
		HomeActivity home = open(HomeActivity.class, null).get();
		View badge = home.findViewById(R.id.badge_view);
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		home.findViewById(R.id.rb_main_order).performClick();
		waitFor(() -> badge.getVisibility() != View.VISIBLE);
	}

	@Test
	public void noPushWhenLoggedOut() {
		storeCity("1", "北京");
		HomeActivity home = open(HomeActivity.class, null).get();
		// While logged out, the tpush preferences hold no registered flag.
		assertFalse(home.getSharedPreferences("tpush", 0).getBoolean("registered", false));
	}

	// ---- J5 the tab strip and the first-run city ----

	@Test
	public void j5TabStripForStoredCity() {
		storeCity("1", "北京");
		HomeActivity home = loaded(open(HomeActivity.class, null).get());
		// For Beijing the titles come in exactly this order, and the current-city label shows the
		// stored name.
		assertEquals(Arrays.asList("首页", "全部老师", "小学数学", "初中数学", "钢琴", "北京大学", "清华大学", "附近老师"), tabs(home));
		assertEquals("北京", text(mainView(home), R.id.currentCityName));
	}

	@Test
	public void j5FirstRunTakesCityFromLocation() {
		// No city is stored, so the first run must take Shanghai from the given fix and its
		// geocoded name.
		giveLocation(31.2304, 121.4737, "上海");
		ActivityController<HomeActivity> c = open(HomeActivity.class, null);
		HomeActivity home = c.get();
		waitFor(() -> texts(home).contains("复旦数学研究生"));
		assertTrue(tabs(home).contains("复旦大学"));
		// The located city is written to the settings and stored as the only recent entry, in
		// id,name form.
		assertEquals("2", settings().getString("cityId", ""));
		assertEquals("上海", settings().getString("cityName", ""));
		assertEquals("2,上海", DbHelper.getCache(home, "RecentCityList"));
		assertEquals("上海", text(mainView(home), R.id.currentCityName));
		c.pause().stop().destroy();
		// After destroy, no receiver for the home page's locate action may still be registered.
		for (ShadowApplication.Wrapper r : shadowOf(app()).getRegisteredReceivers()) {
			assertFalse(r.getIntentFilter().hasAction("HomeFragmentLocateReceiver"));
		}
	}

	@Test
	public void j5HomeTurnedWhileANewCityLoadsShowsThatCity() {
		storeCity("1", "北京");
		ActivityController<HomeActivity> c = open(HomeActivity.class, null);
		loaded(c.get());
		// While the screen is paused, the stored city changes and the app records the change and
		// its time; after resume and recreate, Shanghai's data must appear rather than the old
		// city's.
		c.pause();
		storeCity("2", "上海");
		MyApplication.getInstance().setCityChanged(true);
		MyApplication.getInstance().setLastTimeCityChanged(new Date());
		c.resume();
		c.recreate();
		waitFor(() -> texts(c.get()).contains("复旦数学研究生"));
	}

	@Test
	public void j5FirstRunWithNoProviderOnStillLoads() {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// With both providers off no fix can arrive, yet the dashboard must still load.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		loaded(open(HomeActivity.class, null).get());
	}

	@Test
	public void j5FirstRunWithoutLocationPermissionLoadsNothing() {
		HomeActivity home = open(HomeActivity.class, null).get();
		// Request code 18 is the location request; when it is denied, a toast explains that
		// location permission is needed.
		answerPermission(home, 18, false);
		assertEquals(str(R.string.location_permission_tips), ShadowToast.getTextOfLatestToast());
		// A condition that is already true makes waitFor idle the main looper once and return.
		waitFor(() -> true);
		assertEquals(View.GONE, mainView(home).findViewById(R.id.wrapperMain).getVisibility());
		// No city was stored, so the default value is read back.
		assertEquals("0", settings().getString("cityId", "0"));
	}

	@Test
	public void j5CityChangeReloadsHomeOnItsFirstTab() {
		storeCity("1", "北京");
		giveLocation(31.2304, 121.4737, "上海");
		ActivityController<HomeActivity> c = open(HomeActivity.class, null);
		HomeActivity home = loaded(c.get());
		ViewPager inner = mainView(home).findViewById(R.id.viewPager);
		// Moves the inner pager off its first page, so the reset after the city change can be
		// seen.
		inner.setCurrentItem(1);
		mainView(home).findViewById(R.id.currentCityName).performClick();
		// The city label opens the city list; the home screen is paused, as when the list covers
		// it.
		Intent choose = next();
		assertStarted(CityListActivity.class, choose);
		c.pause();
		CityListActivity cities = open(CityListActivity.class, choose).get();
		waitFor(() -> texts(cities).contains("武汉") && "2".equals(settings().getString("cityId", ""))); // the located city is stored at once
		// Rows carry the city id as their tag; the settings read later show that tag 2 is
		// Shanghai.
		cities.findViewById(R.id.citylist).findViewWithTag("2").performClick();
		assertTrue(cities.isFinishing());
		c.resume();
		waitFor(() -> tabs(home).contains("复旦大学"));
		// After the reload the inner pager is back on page 0.
		assertEquals(0, inner.getCurrentItem());
		assertEquals("上海", text(mainView(home), R.id.currentCityName));
		waitFor(() -> texts(home).contains("复旦数学研究生"));
		// The old city's tutor must be gone, not just joined by the new one.
		assertFalse(texts(home).contains("北大数学研究生"));
		assertEquals("上海", text(dashboard(home), R.id.currentCityName));
	}

	@Test
	public void homeOfflineShowsRetryPanelThenLoads() {
		storeCity("1", "北京");
		// offline points every request at a path the server rejects, so the first load fails and
		// the retry panel shows with the network error.
		offline();
		HomeActivity home = open(HomeActivity.class, null).get();
		View main = mainView(home);
		waitFor(() -> main.findViewById(R.id.retry).getVisibility() == View.VISIBLE);
		assertEquals(str(R.string.error_network_problem), text(main, R.id.current_action));
		// With the server path restored, pressing retry must load the Beijing data.
		online();
		main.findViewById(R.id.retry).performClick();
		loaded(home);
	}

	// ---- J6-J9 the dashboard ----

	@Test
	public void j6HomeDashboardAndPullToRefresh() {
		storeCity("1", "北京");
		HomeActivity home = loaded(open(HomeActivity.class, null).get());
		View dash = dashboard(home);
		// A snapshot of all visible texts; each expected label must be among them.
		List<String> shown = texts(home);
		for (String s : new String[] {"5+", "小学", "初中", "高中", "艺术", "小学数学", "钢琴", "北京大学", "清华大学", "在职语文老师",
				"清华理科学霸", "暑期班老师招募中，欢迎报名", "试课片段", "数学思维课堂板书", "客服小张", "400-800-1234", "010-62345678"}) {
			assertTrue(s, shown.contains(s));
		}
		assertEquals(View.VISIBLE, dash.findViewById(R.id.banner_wrapper).getVisibility());
		assertEquals(View.VISIBLE, dash.findViewById(R.id.linearLayoutRegister).getVisibility());
		assertEquals(View.VISIBLE, dash.findViewById(R.id.commentwrapper).getVisibility());
		// The QR image loads on its own, so the test waits until it has a drawable.
		waitFor(() -> ((ImageView) dash.findViewById(R.id.ewmIv)).getDrawable() != null);

		// Logging in before the refresh means the reloaded dashboard must hide the register block.
		logIn("parent1");
		PullToRefreshScrollView pull = dash.findViewById(R.id.pull_refresh_scrollview);
		pull.setRefreshing(true);
		// While refreshing, the loading label is shown; it must be gone once the refresh ends.
		assertTrue(texts(home).contains(str(R.string.getting)));
		waitFor(() -> dash.findViewById(R.id.linearLayoutRegister).getVisibility() == View.GONE);
		assertFalse(texts(home).contains(str(R.string.getting)));
		// The refresh replaces the notice instead of adding a second copy.
		assertEquals(1, Collections.frequency(texts(home), "暑期班老师招募中，欢迎报名"));
	}

	@Test
	public void pullToRefreshOfflineKeepsDashboardAndWarns() {
		storeCity("1", "北京");
		HomeActivity home = loaded(open(HomeActivity.class, null).get());
		// Going offline after the load: a refresh must fail with a toast while the content already
		// shown stays.
		offline();
		((PullToRefreshScrollView) dashboard(home).findViewById(R.id.pull_refresh_scrollview)).setRefreshing(true);
		waitFor(() -> str(R.string.error_network_problem).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(texts(home).contains("北大数学研究生"));
		assertFalse(texts(home).contains(str(R.string.getting)));
	}

	@Test
	public void j7HomeShortcutsOpenTheirScreens() {
		storeCity("1", "北京");
		HomeActivity home = loaded(open(HomeActivity.class, null).get());
		View dash = dashboard(home);
		// Controls and the screens they must start are paired by index, and each click's intent is
		// taken with next().
		int[] controls = {R.id.search, R.id.searchfake, R.id.currentCityName, R.id.favorite, R.id.appointmentsellerbutton,
				R.id.buttonRegister};
		Class<?>[] screens = {SearchActivity.class, SearchActivity.class, CityListActivity.class, FavoriteListActivity.class,
				AppointmentSellerActivity.class, RegisterActivity.class};
		for (int i = 0; i < controls.length; i++) {
			dash.findViewById(controls[i]).performClick();
			assertStarted(screens[i], next());
		}
		dash.findViewById(R.id.nearby).performClick();
		Intent i = next();
		assertStarted(SellerListActivity.class, i);
		// The nearby shortcut opens the tutor list with orderBy 1.
		assertEquals(1, i.getIntExtra("orderBy", 0));
		dash.findViewById(R.id.xueyuan).performClick();
		i = next();
		assertStarted(OrderListActivity.class, i);
		// The extra is read with true as its default, so false proves it was set.
		assertFalse(i.getBooleanExtra("fromHome", true));

		// Category position 1 must pass type id 2, its label and fromActivity 1.
		clickItem((AdapterView<?>) dash.findViewById(R.id.GridViewSubjectCategory), 1);
		i = next();
		assertStarted(SubjectListActivity.class, i);
		assertEquals("2", i.getStringExtra("typeId"));
		assertEquals("初中", i.getStringExtra("typeText"));
		assertEquals(1, i.getIntExtra("fromActivity", 0));
		clickItem((AdapterView<?>) dash.findViewById(R.id.GridViewHotSubject), 2);
		i = next();
		assertStarted(SellerListActivity.class, i);
		assertEquals("钢琴", i.getStringExtra("subjectName"));
		clickItem((AdapterView<?>) dash.findViewById(R.id.GridViewHotUniversity), 1);
		i = next();
		assertEquals("2", i.getStringExtra("universityId"));
		assertEquals("清华大学", i.getStringExtra("universityName"));
		((ViewGroup) dash.findViewById(R.id.ll_popular_seller)).getChildAt(0).findViewById(R.id.mll_popular_seller_item).performClick();
		i = next();
		assertStarted(SellerDetailsActivity.class, i);
		assertEquals("T1002", i.getStringExtra("sellerCode"));
		clickItem((AdapterView<?>) dash.findViewById(R.id.GridViewjjx), 0);
		i = next();
		assertStarted(TutorShowActivity.class, i);
		assertEquals(0, i.getIntExtra("currentItem", -1));

		((ViewGroup) dash.findViewById(R.id.page_banner_view)).getChildAt(0).performClick();
		// The banner starts its screen later, so the wait only looks at the queue without taking
		// from it.
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		i = next();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("https://127.0.0.1:" + server.port() + "/ad/1", i.getDataString());
		dash.findViewById(R.id.tab_main_more).performClick();
		// The show tab opens the server's /show page in a browser intent.
		assertEquals("https://127.0.0.1:" + server.port() + "/show", next().getDataString());

		dash.findViewById(R.id.linearLayoutSellerCount).performClick();
		// The tutor-count block switches the inner pager to page 1 instead of starting a screen.
		assertEquals(1, ((ViewPager) mainView(home).findViewById(R.id.viewPager)).getCurrentItem());
	}

	@Test
	public void j8CallCustomerService() throws Exception {
		storeCity("1", "北京");
		HomeActivity home = loaded(open(HomeActivity.class, null).get());
		View dash = dashboard(home);
		dash.findViewById(R.id.customerphone).performClick();
		// The phone chooser is a popup window whose list fills after loading, so the test waits
		// for two rows.
		ListView phones = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.customerphonelist);
		waitFor(() -> phones.getChildCount() == 2);
		clickItem(phones, 1);
		// Request code 11 is the call request; the first denial shows the plain permission tip.
		answerPermission(home, 11, false);
		assertEquals(str(R.string.call_permission_tips), ShadowToast.getTextOfLatestToast());
		// Once the rationale flag is set, another denial shows the refusal tip instead.
		shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
		clickItem((ListView) dash.findViewById(R.id.list_bottomphone), 0);
		answerPermission(home, 11, false);
		assertEquals(str(R.string.refuse_call_permission_tips), ShadowToast.getTextOfLatestToast());
		dash.findViewById(R.id.customerphone).performClick();
		ListView again = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.customerphonelist);
		waitFor(() -> again.getChildCount() == 2);
		clickItem(again, 1);
		// Once granted, the call goes to the number chosen, the second in the list.
		answerPermission(home, 11, true);
		assertEquals(PackageManager.PERMISSION_GRANTED, app().checkSelfPermission(Manifest.permission.CALL_PHONE));
		Intent call = next();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:010-62345678", call.getDataString());

		// With the permission already held, the bottom list calls at once without asking.
		clickItem((ListView) dash.findViewById(R.id.list_bottomphone), 0);
		call = next();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:400-800-1234", call.getDataString());

		// Edits the stub server's shared data so that home returns a single phone number. The
		// finally block puts the old value back, so later tests still see both numbers.
		JSONObject data = SearchAndTutorListTest.serverData().getJSONObject("home");
		Object given = data.get("phones");
		data.put("phones", new JSONArray().put("010-62345678"));
		try {
			View one = dashboard(loaded(open(HomeActivity.class, null).get()));
			one.findViewById(R.id.customerphone).performClick(); // the dialler asks for no permission
			Intent dial = next();
			assertEquals(Intent.ACTION_DIAL, dial.getAction());
			assertEquals("tel:010-62345678", dial.getDataString());
		} finally {
			data.put("phones", given);
		}
	}

	@Test
	public void j9SaveWeChatQrCode() {
		storeCity("1", "北京");
		HomeActivity home = loaded(open(HomeActivity.class, null).get());
		// A long press opens an action sheet; idling once lets it show.
		dashboard(home).findViewById(R.id.ewmIv).performLongClick();
		waitFor(() -> true);
		Button save = (Button) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.action_sheet_items)).getChildAt(0);
		assertEquals(str(R.string.save_to_album), save.getText().toString());
		save.performClick();
		// Request code 21 is the storage request for saving; a denial shows the storage tip.
		answerPermission(home, 21, false);
		assertEquals(str(R.string.space_permission_tips), ShadowToast.getTextOfLatestToast());

		dashboard(home).findViewById(R.id.ewmIv).performLongClick();
		waitFor(() -> true);
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.action_sheet_items)).getChildAt(0).performClick();
		answerPermission(home, 21, true);
		waitFor(() -> str(R.string.savedtoalbumsuccessfully).equals(ShadowToast.getTextOfLatestToast()));
		File saved = new File(Environment.getExternalStorageDirectory(), "tutorapp/tutorapp.png");
		// The saved image must exist and hold data.
		assertTrue(saved.length() > 0);
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		// The newest broadcast is the media scan for the saved path.
		Intent scan = sent.get(sent.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(saved.getPath(), scan.getData().getPath());
	}

	// ---- J10-J11 the city list ----

	@Test
	public void j10ChooseCityFromTheList() {
		storeCity("1", "北京");
		// Recent cities are stored as space-separated id,name pairs, newest first.
		DbHelper.addCache(app(), "RecentCityList", "3,广州 1,北京");
		CityListActivity a = open(CityListActivity.class, new Intent(app(), CityListActivity.class)).get();
		assertEquals("当前城市-北京", text(a.getWindow().getDecorView(), R.id.title));
		waitFor(() -> texts(a).contains("武汉"));
		List<String> shown = texts(a);
		// Sections are found by their headers, which appear in this order: located city, recent
		// cities, hot cities.
		int located = shown.indexOf(str(R.string.locatingcity));
		int recent = shown.indexOf(str(R.string.cityvisitedrecently));
		int hot = shown.indexOf(str(R.string.hotcity));
		// Each section's texts lie between its header and the next one; the hot list runs straight
		// into the letter groups.
		assertEquals(Arrays.asList("北京"), shown.subList(located + 1, recent));
		assertEquals(Arrays.asList("广州", "北京"), shown.subList(recent + 1, hot));
		assertEquals(Arrays.asList("北京", "广州", "上海", "深圳", "B", "北京", "C", "成都"), shown.subList(hot + 1, hot + 9));

		MyLetterListView letters = a.findViewById(R.id.MyLetterListView01);
		// Touching band 2 shows the hot-city header in the letter overlay, and band 10 shows H.
		touchLetter(letters, 2);
		assertTrue(overlays().contains(str(R.string.hotcity)));
		ListView list = a.findViewById(R.id.citylist);
		touchLetter(letters, 10);
		assertTrue(overlays().contains("H"));

		// Position 7 is Hangzhou, as the stored id, name and site name show.
		clickItem(list, 7);
		assertEquals("5", settings().getString("cityId", ""));
		assertEquals("杭州", settings().getString("cityName", ""));
		assertEquals("hangzhou", settings().getString("siteName", ""));
		assertEquals("家教帮 - 找好老师", settings().getString("shareTitle", ""));
		// The picked city is put at the front of the recent list.
		assertEquals("5,杭州 3,广州 1,北京", DbHelper.getCache(app(), "RecentCityList"));
		assertTrue(MyApplication.getInstance().isCityChanged());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	private static void touchLetter(View bar, int index) {
		// Splits the bar's height into 29 equal bands and touches the middle of band index. For a
		// 580 px bar and index 2, y = 580 * 2.5 / 29 = 50.
		float y = bar.getHeight() * (index + 0.5f) / 29;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
	}

	@Test
	public void cityListStoresLocatedCityAtOnce() {
		giveLocation(31.2304, 121.4737, "上海");
		ActivityController<CityListActivity> c = open(CityListActivity.class, new Intent(app(), CityListActivity.class));
		CityListActivity a = c.get();
		// With no stored city, the title is the plain select-city prompt.
		assertEquals(str(R.string.select_city), text(a.getWindow().getDecorView(), R.id.title));
		waitFor(() -> "2".equals(settings().getString("cityId", "")));
		assertEquals("上海", settings().getString("cityName", ""));
		// The located city must be listed right after its header.
		waitFor(() -> texts(a).indexOf("上海") == texts(a).indexOf(str(R.string.locatingcity)) + 1);
		// Position 1 is the located Shanghai row.
		clickItem((ListView) a.findViewById(R.id.citylist), 1);
		assertEquals("shanghai", settings().getString("siteName", ""));
		assertEquals("2,上海", DbHelper.getCache(app(), "RecentCityList"));
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();
		for (ShadowApplication.Wrapper r : shadowOf(app()).getRegisteredReceivers()) {
			// destroy must also unregister the list's locate receiver.
			assertFalse(r.getIntentFilter().hasAction("CityListActivityLocateReceiver"));
		}
	}

	@Test
	public void cityPickedBeforeTheAutomaticChoiceStays() throws Exception {
		// ifInit marks a first-run list; the second screen below finishes on its own within 3
		// seconds of looper time.
		Intent init = new Intent(app(), CityListActivity.class).putExtra("ifInit", true);
		CityListActivity a = open(CityListActivity.class, init).get();
		waitFor(() -> texts(a).contains("武汉") && "1".equals(settings().getString("cityId", ""))); // the located city is stored at once
		// The user taps tag 3 before any automatic choice is made.
		a.findViewById(R.id.citylist).findViewWithTag("3").performClick();
		// 3.5 seconds of wall time and then 3 seconds of looper time pass, and the tapped city
		// must still be the stored one.
		Thread.sleep(3500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("3", settings().getString("cityId", ""));
		CityListActivity auto = open(CityListActivity.class, init).get();
		waitFor(() -> texts(auto).contains("武汉"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(auto.isFinishing());
		assertEquals("guangzhou", settings().getString("siteName", "")); // the located city is the one chosen before
	}

	@Test
	public void j11FindCityByName() {
		storeCity("1", "北京");
		CityListActivity a = open(CityListActivity.class, new Intent(app(), CityListActivity.class)).get();
		waitFor(() -> texts(a).contains("武汉"));
		TextView search = a.findViewById(R.id.et_search);
		// The list filters as the text changes, and exactly one matching row is expected.
		search.setText("杭");
		ListView results = a.findViewById(R.id.lvn_city);
		waitFor(() -> results.isShown() && results.getChildCount() == 1);
		assertEquals("杭州", text(results.getChildAt(0), R.id.name));
		clickItem(results, 0);
		assertEquals("5", settings().getString("cityId", ""));
		assertEquals("杭州", settings().getString("cityName", ""));
		assertEquals("hangzhou", settings().getString("siteName", ""));
		assertTrue(a.isFinishing());
	}

	@Test
	public void citySearchChecksKeywordNetworkAndResults() {
		storeCity("1", "北京");
		CityListActivity a = open(CityListActivity.class, new Intent(app(), CityListActivity.class)).get();
		waitFor(() -> texts(a).contains("武汉"));
		// Pressing search with an empty field shows a prompt overlay.
		a.findViewById(R.id.tv_search).performClick();
		assertTrue(overlays().contains("请输入搜索关键字"));
		TextView search = a.findViewById(R.id.et_search);
		search.setText("xyz");
		// A keyword with no match shows the no-result overlay and keeps the city list in view.
		waitFor(() -> overlays().contains("无搜索结果"));
		assertTrue(a.findViewById(R.id.citywrapper).isShown());
		search.setText("S");
		waitFor(() -> a.findViewById(R.id.lvn_city).isShown());
		// A keyword with no match leaves the result list with no rows.
		search.setText("Sx");
		waitFor(() -> ((ListView) a.findViewById(R.id.lvn_city)).getChildCount() == 0);
		// Back leaves the results and returns to the city list, keeping the screen open.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(a.findViewById(R.id.citywrapper).isShown());
		assertFalse(a.isFinishing());
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no network, typing shows the no-connection overlay at once.
		shadowOf(cm).setActiveNetworkInfo(null);
		search.setText("上");
		assertTrue(overlays().contains("网络无连接，请检查"));
	}
}
