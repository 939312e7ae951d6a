/*
 * Robolectric tests that drive the personal tab of HomeActivity (a PersonalFragment) and the
 * screens it opens, against the stub server that ServerTestBase runs. openTab sets the shared
 * fields homeCtl, home and tab, so every helper that reads tab must run after it. storeLogin
 * writes credentials into the "com.valdazo" preferences before openTab, and the tab then logs in
 * by itself. menu, clickMenu, texts, tips and dialogMessage read what is on screen, and each of
 * them first idles the main looper or follows a step that did. closeHome tears the activity down
 * and stops the server after every test.
 */
package com.valdazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.android.tpush.XGPushService;
import com.valdazo.Activity.BuyerHistory;
import com.valdazo.Activity.HomeActivity;
import com.valdazo.Activity.LoginActivity;
import com.valdazo.Activity.MarketingActivity;
import com.valdazo.Activity.MessageListActivity;
import com.valdazo.Activity.MyLocationActivity;
import com.valdazo.Activity.MyTeachingActivity;
import com.valdazo.Activity.R;
import com.valdazo.Activity.Security;
import com.valdazo.Activity.WebWrapperActivity;
import com.valdazo.Fragment.PersonalFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** J32-J35, J37-J39: the personal tab, its menu and the screens it opens, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTabTest extends ServerTestBase {
	/**
	 * Controller for the home screen built by openTab; null until then, so closeHome checks it
	 * before tearing down.
	 */
	private ActivityController<HomeActivity> homeCtl;
	private HomeActivity home;
	/**
	 * The PersonalFragment found in home's fragment manager; every menu and texts helper reads its
	 * view.
	 */
	private PersonalFragment tab;

	@Before
	public void phoneInBeijing() {
		// Each test starts with a location fix at these coordinates named 北京; tests that need
		// another city call giveLocation again before opening the screen that reads it.
		giveLocation(39.9087, 116.3975, "北京");
	}

	@Test
	public void personalTabShowsVisitorModeThenTheUsersAccount() {
		openTab();
		// Without stored credentials the tab is in visitor mode: it shows login and register
		// entries and no user name.
		assertTrue(texts(tab.getView()).containsAll(List.of("我的", "登录", "注册")));
		assertEquals(List.of("待支付", "待试教", "我的订单", "代金券", "我的收藏", "移动后台", "推送设置"), menu());
		// Pulling the menu to refresh while no one is logged in does not reach the server; it only
		// opens a dialog asking the visitor to log in.
		pull();
		assertEquals("请先登录", dialogMessage());

		// Once credentials are stored, the next pull logs in with them, and the tab switches to
		// the account view of a usertype "2" user.
		storeLogin("tutor1", "123456", "2");
		pull();
		waitFor(() -> texts(tab.getView()).contains("tutor1"));
		assertTrue(texts(tab.getView()).containsAll(List.of("老师", "刷新", "退出")));
		assertFalse(texts(tab.getView()).contains("登录"));
		// Rows are compared as their texts joined by single spaces, so "待支付 1" is a title view
		// plus a count view, while "服务展示(3)" is one view.
		assertEquals(List.of("待支付 1", "待试教 1", "服务展示(3)", "设置位置", "修改简历", "代金券", "我的收藏", "发现", "移动后台",
				"推送设置"), menu());
	}

	@Test
	public void menuItemsFollowTheUserTypeAndLeadThroughLogin() {
		openTab();
		clickMenu("我的订单");
		// In visitor mode an item that needs an account starts LoginActivity instead of its own
		// screen.
		Intent toLogin = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		// Home is paused and stopped while login is in front, and restarted only after the result
		// is delivered, matching the order of a real return.
		homeCtl.pause().stop();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		type(login, R.id.username, "parent1");
		type(login, R.id.password, "123456");
		login.findViewById(R.id.loginbutton).performClick();
		waitFor(login::isFinishing);
		// The login result goes back to home as the reply to the same intent, which is what lets
		// home finish the tap that sent the user to log in.
		shadowOf(home).receiveResult(toLogin, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		homeCtl.restart().resume();
		// After login, home opens the originally tapped "我的订单" screen without a second tap.
		assertEquals(BuyerHistory.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		waitFor(() -> texts(tab.getView()).contains("parent1"));
		assertTrue(texts(tab.getView()).contains("家长"));
		assertEquals(List.of("我的订单", "代金券", "我的收藏", "移动后台", "推送设置"), menu());
		clickMenu("我的订单");
		assertEquals(BuyerHistory.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void appointmentAndMarketingItemsFollowTheirTypeBits() {
		// The usertype string "260" selects the appointment and marketing items; the header shows
		// both roles and the tutor rows are absent.
		storeLogin("admin", "123456", "260");
		openTab();
		waitFor(() -> texts(tab.getView()).contains("admin"));
		assertTrue(texts(tab.getView()).contains("预约处理、市场推广"));
		assertEquals(List.of("预约我的 2", "营销推广", "我的收藏", "移动后台", "推送设置"), menu());
		clickMenu("营销推广");
		assertEquals(MarketingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logOutReturnsTheTabToVisitorMode() {
		storeLogin("parent1", "123456", "1");
		openTab();
		waitFor(() -> texts(tab.getView()).contains("parent1"));
		// Logging out asks for confirmation first; nothing changes until the dialog's positive
		// button is pressed.
		tab.getView().findViewById(R.id.logout).performClick();
		assertEquals("确定退出登录吗？", dialogMessage());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		waitFor(() -> texts(tab.getView()).contains("登录"));
		assertEquals("我的", ((TextView) tab.getView().findViewById(R.id.title)).getText().toString());
		assertEquals(List.of("待支付", "待试教", "我的订单", "代金券", "我的收藏", "移动后台", "推送设置"), menu());
		// Logout clears the stored login flag, password and session key, and marks push as
		// unregistered in the "tpush" preferences, so the next launch does not log in again.
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.valdazo", 0);
		assertFalse(prefs.getBoolean("logined", true));
		assertEquals("", prefs.getString("password", null));
		assertEquals("", prefs.getString("sessionkey", null));
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("tpush", 0).getBoolean("registered", true));
	}

	@Test
	public void tutorUploadsProfilePhotoFromGalleryAndCamera() throws Exception {
		storeLogin("tutor2", "123456", "2");
		openTab();
		// "上传照片" shows only while the user has no photo, so the test waits for it before using the
		// photo action sheet.
		waitFor(() -> texts(tab.getView()).contains("上传照片"));
		// Granting both permissions first makes each choice start its picker or camera at once
		// instead of asking for permissions.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

		Intent pick = choosePhotoBy("从相册选择");
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
		writePng(new FileOutputStream(picture), Color.BLUE);
		// The gallery answer carries the chosen file in its data Uri; a successful upload shows a
		// tip and removes the "上传照片" prompt.
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		waitFor(() -> tips().contains("照片上传成功"));
		assertFalse(texts(tab.getView()).contains("上传照片"));

		Intent camera = choosePhotoBy("拍照");
		// The camera intent names the file it expects the picture in through EXTRA_OUTPUT, and the
		// test writes the shot there itself.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ByteArrayOutputStream shot = new ByteArrayOutputStream();
		writePng(shot, Color.RED);
		// The output Uri's path is mapped under Environment.getExternalStorageDirectory() by
		// dropping its first "/external/" segment, so the file the app reads after the result
		// holds exactly these bytes.
		try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), output.getPath().replaceFirst("/external/", "")))) {
			out.write(shot.toByteArray());
		}
		tips().clear();
		// The camera result carries no data intent; the app has to read the picture from the
		// EXTRA_OUTPUT file.
		shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
		// Polls the server until the user's served thumbnail is byte for byte the red PNG, which
		// shows the camera picture replaced the gallery one.
		waitFor(() -> Arrays.equals(shot.toByteArray(), storedPhoto("tutor2")));
	}

	@Test
	public void messageListShowsPushMessagesAndClearsTheUnreadDot() {
		storeLogin("tutor1", "123456", "2");
		openTab();
		waitFor(() -> texts(tab.getView()).contains("tutor1"));
		// A pass-through push with businessType 3 and a phone is the kind that marks a new unread
		// message.
		XGPushService.deliverTextMessage(home, "提醒", "有新消息", "{\"businessType\":3,\"phone\":\"13811110001\"}");
		shadowOf(Looper.getMainLooper()).idle();
		// Pausing and resuming home makes the tab read the unread state again, and the badge then
		// shows.
		homeCtl.pause().resume();
		assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.messagebadgetarget).getVisibility());

		tab.getView().findViewById(R.id.message).performClick();
		homeCtl.pause().stop();
		MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// The list header counts the push messages, "(2)" here, and each entry shows title, text,
		// kind and time.
		waitFor(() -> ServerTestBase.texts(list).contains("推送消息(2)"));
		assertTrue(ServerTestBase.texts(list).containsAll(List.of("新预约", "李女士预约了您的试课。", "预约", "2024-05-21 09:12",
				"新订单", "中关村附近有新的初中数学订单D1001。", "2024-05-20 09:31")));
		// The list is reloaded while offline to show that a failed reload only produces the
		// network-error toast.
		offline();
		pull((PullToRefreshListView) list.findViewById(R.id.lListView), true); // at the top: the list loads again
		waitFor(() -> "网络异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		homeCtl.restart().resume();
		// Back on home the badge is gone: opening the list cleared the unread mark, even though
		// its reload failed.
		assertEquals(View.GONE, tab.getView().findViewById(R.id.messagebadgetarget).getVisibility());
	}

	@Test
	public void messageListWithoutAValidLoginLeadsToTheLoginScreen() {
		openTab();
		tab.getView().findViewById(R.id.message).performClick();
		MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// Opened without a valid login, the message list closes itself and starts LoginActivity.
		waitFor(list::isFinishing);
		assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tutorSetsHomeCityFromTheLocatedCity() {
		storeLogin("tutor1", "123456", "2");
		openTab();
		waitFor(() -> texts(tab.getView()).contains("tutor1"));
		// The new fix is given before "设置位置" opens, so MyLocationActivity locates 上海 rather than
		// the Beijing fix from setup.
		giveLocation(31.2304, 121.4737, "上海");
		clickMenu("设置位置");
		MyLocationActivity loc = Robolectric.buildActivity(MyLocationActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// "暂无设置" is the current-city text while the user has no home city.
		assertTrue(ServerTestBase.texts(loc).contains("暂无设置"));
		waitFor(() -> "上海".equals(text(loc, R.id.et_re_location)));
		loc.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> tips().contains("常住城市已设为上海"));
		assertEquals("上海", text(loc, R.id.tv_location));
		// A successful submit updates both the shown city and the stored "usercity" preference.
		assertEquals("上海", RuntimeEnvironment.getApplication().getSharedPreferences("com.valdazo", 0).getString("usercity", ""));
		// Submitting again with the same city is refused with a tip, and a field holding only a
		// space counts as empty input.
		loc.findViewById(R.id.btn_submit).performClick();
		assertTrue(tips().contains("更改的城市不能与当前所住城市相同"));
		type(loc, R.id.et_re_location, " ");
		loc.findViewById(R.id.btn_submit).performClick();
		assertTrue(tips().contains("请输入更改所住地名"));
	}

	@Test
	public void accountWebPagesOpenInTheBrowserWithASessionKey() {
		storeLogin("parent1", "123456", "1");
		openTab();
		waitFor(() -> texts(tab.getView()).contains("parent1"));
		clickMenu("代金券");
		Intent toWrapper = shadowOf(home).getNextStartedActivity();
		// The voucher item passes this page URL to WebWrapperActivity in the "mUrl" extra, with
		// "container=1" already in its query.
		String page = "https://127.0.0.1:" + server.port() + "/voucherlist?container=1";
		assertEquals(page, toWrapper.getStringExtra("mUrl"));
		WebWrapperActivity wrapper = Robolectric.buildActivity(WebWrapperActivity.class, toWrapper).setup().get();
		// The wrapper shows nothing itself: it finishes and hands the page to the browser with
		// "&sessionKey=" and a word-character key added after the existing query.
		waitFor(wrapper::isFinishing);
		Intent browser = shadowOf(wrapper).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString(), browser.getDataString().matches(Pattern.quote(page) + "&sessionKey=\\w+"));
	}

	@Test
	public void visitorsWebPageTellsTheSiteToLogOut() {
		openTab();
		clickMenu("移动后台");
		WebWrapperActivity wrapper = Robolectric.buildActivity(WebWrapperActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// For a visitor the wrapper finishes during setup and opens the site page with
		// "LogoutFromApp=1", so the browser session is logged out too.
		assertTrue(wrapper.isFinishing());
		assertEquals("https://127.0.0.1:" + server.port() + "/my?LogoutFromApp=1", shadowOf(wrapper).getNextStartedActivity().getDataString());
	}

	@Test
	public void autoLoginFailuresFallBackToVisitorMode() {
		// A stored wrong password makes the automatic login fail with the server's error shown in
		// a dialog.
		storeLogin("tutor1", "wrong", "2");
		openTab();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("用户名或密码错误", dialogMessage());
		assertTrue(texts(tab.getView()).contains("登录"));
		// After a refused automatic login the stored login flag is cleared, so the tab stays in
		// visitor mode.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("com.valdazo", 0).getBoolean("logined", true));

		storeLogin("tutor1", "123456", "2");
		// With correct credentials but the "Server" setting pointed at the same port under
		// "/data", the test expects the login request to end in the network-error toast and the
		// tab to stay in visitor mode.
		RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGInfos", 0).edit()
				.putString("Server", "127.0.0.1:" + server.port() + "/data").commit();
		pull();
		waitFor(() -> "网络异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(texts(tab.getView()).contains("登录"));
		assertFalse(texts(tab.getView()).contains("tutor1"));
	}

	@Test
	public void countsRefreshAfterATrialLessonIsConfirmed() {
		storeLogin("tutor1", "123456", "2");
		openTab();
		waitFor(() -> texts(tab.getView()).contains("tutor1"));
		clickMenu("待试教");
		homeCtl.pause().stop();
		MyTeachingActivity trials = Robolectric.buildActivity(MyTeachingActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// The confirm button appears only once the trial list has loaded from the server.
		waitFor(() -> trials.findViewById(R.id.ok) != null);
		trials.findViewById(R.id.ok).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		waitFor(() -> ShadowToast.showedToast("已确认试课完成"));
		trials.finish();
		homeCtl.restart().resume();
		// On return home the counts are reloaded: "待支付" rises from 1 to 2, and "待试教" is shown with
		// no number.
		waitFor(() -> menu().contains("待支付 2"));
		assertTrue(menu().contains("待试教"));
	}

	@Test
	public void failedPhotoUploadTakesItsProgressAway() throws Exception {
		storeLogin("tutor2", "123456", "2");
		openTab();
		waitFor(() -> texts(tab.getView()).contains("上传照片"));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent pick = choosePhotoBy("从相册选择");
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
		writePng(new FileOutputStream(picture), Color.BLUE);
		// The same "/data" Server setting as in the login test makes the upload fail after its
		// progress dialog has opened.
		RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGInfos", 0).edit()
				.putString("Server", "127.0.0.1:" + server.port() + "/data").commit();
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		waitFor(() -> "网络异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		// Every progress dialog shown during the upload has to be closed again after the failure.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof ProgressDialog && d.isShowing());
		}
	}

	@Test
	public void refusedPermissionsShowTheirTips() {
		storeLogin("tutor2", "123456", "2");
		openTab();
		waitFor(() -> texts(tab.getView()).contains("上传照片"));
		// No permissions are granted here, so each choice starts a permission request, and the
		// test refuses it.
		choosePhotoBy("从相册选择");
		refuseLastPermissionRequest(home);
		assertEquals("请在设置中开启存储权限", ShadowToast.getTextOfLatestToast());
		choosePhotoBy("拍照");
		refuseLastPermissionRequest(home);
		// The camera choice asks for storage and camera together, so its refusal tip names both.
		assertEquals("请在设置中开启存储和相机权限", ShadowToast.getTextOfLatestToast());
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		clickMenu("设置位置");
		MyLocationActivity loc = Robolectric.buildActivity(MyLocationActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// MyLocationActivity asks for the location permission on opening; refusing it shows
		// "需要定位权限".
		refuseLastPermissionRequest(loc);
		assertEquals("需要定位权限", ShadowToast.getTextOfLatestToast());
	}

	// ---- helpers ----

	@After
	public void closeHome() {
		// homeCtl stays null when a test fails before openTab.
		if (homeCtl != null) {
			homeCtl.pause().stop().destroy();
		}
		stopServer();
	}

	/** Taps the header photo and then the action sheet's button; returns what the app then starts (or null). */
	private Intent choosePhotoBy(String button) {
		// Tapping the photo opens an action sheet dialog; its items are TextViews under
		// action_sheet_items.
		tab.getView().findViewById(R.id.photo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup sheet = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.action_sheet_items);
		// Clicks every item whose text equals the button; with unique titles that is one click.
		for (int i = 0; i < sheet.getChildCount(); i++) {
			if (((TextView) sheet.getChildAt(i)).getText().toString().equals(button)) {
				sheet.getChildAt(i).performClick();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the app asked for permissions instead of starting a picker or the camera.
		return shadowOf(home).getNextStartedActivity();
	}

	private static void refuseLastPermissionRequest(Activity activity) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// One PERMISSION_DENIED per requested permission, in the same order as the names.
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, PackageManager.PERMISSION_DENIED);
		Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
	}

	/**
	 * Writes an 8×8 PNG of a single colour and closes the stream, so callers need not close it.
	 */
	private static void writePng(OutputStream out, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** The bytes of the user's photo as the server now serves it. */
	private static byte[] storedPhoto(String user) {
		try {
			String base = "https://127.0.0.1:" + server.port();
			String login = new String(read(base + "/http/my?command=login&username=" + user + "&password=" + Security.md5("123456")), "UTF-8");
			return read(new JSONObject(login).getString("urlThumbnail"));
		} catch (Exception e) {
			// Any failure gives null, which never equals the expected bytes, so waitFor keeps
			// polling instead of failing.
			return null;
		}
	}

	private static byte[] read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** The texts of the tip overlays now on screen. */
	private static List<String> tips() {
		// Idles first so tips posted by pending work are already added to the window manager.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> out = new ArrayList<>();
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			View body = v.findViewById(R.id.body);
			// Only visible overlay windows that contain a TextView with the id body count as tips.
			if (body instanceof TextView && v.getVisibility() == View.VISIBLE) {
				out.add(((TextView) body).getText().toString());
			}
		}
		return out;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Matches titles by prefix, so "待支付" also finds "待支付 1"; the first matching row wins, and an
	 * AssertionError lists the rows when none matches.
	 */
	private void clickMenu(String title) {
		ListView list = ((PullToRefreshListView) tab.getView().findViewById(R.id.menulist)).getRefreshableView();
		List<String> rows = menu();
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).startsWith(title)) {
				// menu() skips the header rows, so the adapter position is the row index plus the
				// header count.
				int position = i + list.getHeaderViewsCount();
				// The row view is built fresh from the adapter, as menu() builds it, and passed to
				// performItemClick with its position and id.
				list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title + " in " + rows);
	}

	private void openTab() {
		homeCtl = Robolectric.buildActivity(HomeActivity.class).setup();
		home = homeCtl.get();
		// The tab's fragment is added only after its radio button is clicked and the looper runs.
		home.findViewById(R.id.rb_main_personal).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Takes the PersonalFragment from the fragment manager; if there were several, the last
		// one would win.
		for (Object f : home.getSupportFragmentManager().getFragments()) {
			if (f instanceof PersonalFragment) {
				tab = (PersonalFragment) f;
			}
		}
		// bodyWrapper becomes visible only when the tab has finished loading, so later assertions
		// see settled content.
		waitFor(() -> tab.getView().findViewById(R.id.bodyWrapper).getVisibility() == View.VISIBLE);
	}

	private void pull() {
		((PullToRefreshListView) tab.getView().findViewById(R.id.menulist)).setRefreshing(true);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Stores the password as its MD5, with the login flag set and no session key, so the app logs
	 * in by itself on start.
	 */
	private static void storeLogin(String user, String password, String type) {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdazo", 0).edit().putString("username", user)
				.putString("password", Security.md5(password)).putBoolean("logined", true).putString("usertype", type).commit();
	}

	/** The rows of the menu, each as the list draws it when scrolled to it. */
	private List<String> menu() {
		ListView list = ((PullToRefreshListView) tab.getView().findViewById(R.id.menulist)).getRefreshableView();
		List<String> out = new ArrayList<>();
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
			out.add(String.join(" ", texts(list.getAdapter().getView(i, null, list))));
		}
		return out;
	}

	/**
	 * Reads the message view of the newest dialog, whether or not it is still showing.
	 */
	private static String dialogMessage() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString();
	}

	/** The visible texts under view, in layout order (list rows as the screen lays them out). */
	private static List<String> texts(View view) {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> out = new ArrayList<>();
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
				out.add(((TextView) view).getText().toString());
			}
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}
}
