/*
 * Drives the account screens under Robolectric against the test server: login by name and password
 * or through WeChat, registration, WeChat binding and unbinding, the server-address screen and the
 * settings screen. Most tests reach a screen the way the app does: openHome builds HomeActivity
 * and taps a tab, a tap records the next started intent, and that intent is passed to
 * Robolectric.buildActivity to create the following screen. Shared state lives in the app's
 * SharedPreferences file "com.valdazo", which storeLogin writes and prefs reads, and in the
 * homeCtl and home fields, which openHome sets and closeHome tears down. A WeChat round trip is
 * played by capturing the intent aimed at WXEntryActivity, pausing the caller, building
 * WXEntryActivity with that intent and resuming the caller.
 */
package com.valdazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valdazo.Activity.AboutActivity;
import com.valdazo.Activity.BindThirdParty;
import com.valdazo.Activity.HomeActivity;
import com.valdazo.Activity.LoginActivity;
import com.valdazo.Activity.R;
import com.valdazo.Activity.RegisterActivity;
import com.valdazo.Activity.Security;
import com.valdazo.Activity.ServerActivity;
import com.valdazo.Activity.SettingActivity;
import com.valdazo.Activity.WebWrapperActivity;
import com.valdazo.Activity.wxapi.WXEntryActivity;
import com.valdazo.Fragment.PersonalFragment;
import com.valdazo.widget.SwitchView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** J28-J31, J36, J40, J41: logging in, registering, WeChat, the server and settings screens, against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTestBase {
	/**
	 * Set only by openHome and overwritten on each call; it stays null in tests that never open
	 * Home, which is why closeHome checks it.
	 */
	private ActivityController<HomeActivity> homeCtl;
	private HomeActivity home;

	/**
	 * Runs before every test. The city given here is what a successful login later stores as
	 * usercity.
	 */
	@Before
	public void phoneInBeijing() {
		giveLocation(39.9087, 116.3975, "北京");
	}

	@After
	public void closeHome() {
		// Only Home's controller is driven through pause, stop and destroy here; screens built
		// inside a test are not tracked by this class.
		if (homeCtl != null) {
			homeCtl.pause().stop().destroy();
		}
		stopServer();
	}

	/**
	 * Three attempts on one screen. An empty password gives no toast and leaves the screen open. A
	 * wrong password brings the server's error toast. The right one finishes the screen with
	 * RESULT_OK and menuId 0, and stores the account in preferences: the password as its md5,
	 * usertype "2" and the city from the set-up location.
	 */
	@Test
	public void logInWithUserNameAndPassword() {
		ActivityController<LoginActivity> ctl = openLogin();
		LoginActivity login = ctl.get();
		type(login, R.id.username, "tutor1");
		login.findViewById(R.id.loginbutton).performClick();
		// idle() runs all work already posted to the main looper, so a null toast here is not just
		// a toast still queued.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());
		assertFalse(login.isFinishing());

		type(login, R.id.password, "654321");
		login.findViewById(R.id.loginbutton).performClick();
		// The rejection arrives asynchronously, so the test waits for the exact toast text rather
		// than asserting it at once.
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		type(login, R.id.password, "123456");
		login.findViewById(R.id.loginbutton).performClick();
		waitFor(login::isFinishing);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(0, shadowOf(login).getResultIntent().getIntExtra("menuId", -1));
		SharedPreferences prefs = prefs();
		assertEquals("tutor1", prefs.getString("username", ""));
		assertEquals(Security.md5("123456"), prefs.getString("password", ""));
		assertEquals("2", prefs.getString("usertype", ""));
		assertEquals("北京", prefs.getString("usercity", ""));
		// backHome hands the login result to Home and resumes it; the logged-in name is then
		// expected among Home's texts.
		backHome(login);
		waitFor(() -> texts(home).contains("tutor1"));
	}

	/**
	 * The Server setting is pointed at the test server's port with a "/data" path, and the login
	 * then ends in the network-error toast. Afterwards the stored password must be the empty
	 * string and logined false, although both were set beforehand.
	 */
	@Test
	public void loginNetworkFailureForgetsThePassword() {
		LoginActivity login = openLogin().get();
		// Seeded before the click so the assertions show the failed login clearing a previously
		// saved password and login flag.
		prefs().edit().putString("password", "123456").putBoolean("logined", true).commit();
		pointAt("127.0.0.1:" + server.port() + "/data");
		type(login, R.id.username, "tutor1");
		type(login, R.id.password, "123456");
		login.findViewById(R.id.loginbutton).performClick();
		waitFor(() -> "网络异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", prefs().getString("password", null));
		assertFalse(prefs().getBoolean("logined", true));
	}

	/**
	 * Two phases. First parent2 links WeChat on the binding screen, and the session is then
	 * cleared by hand. Next the login screen's WeChat button logs parent2 back in through the
	 * WXEntryActivity round trip and leaves a new session key.
	 */
	@Test
	public void logInWithWeChat() {
		installWeChat();
		// parent2 binds this phone's WeChat, then logs out
		storeLogin("parent2", "123456", "1");
		// Built straight from Robolectric without an intent, unlike openBinding, which goes
		// through Home's menu; the wait on R.id.body being visible marks the screen as loaded.
		ActivityController<BindThirdParty> binding = Robolectric.buildActivity(BindThirdParty.class).setup();
		waitFor(() -> binding.get().findViewById(R.id.body).getVisibility() == View.VISIBLE);
		Intent bound = weChatAnswerTo(binding.get(), R.id.switchviewwechat);
		// The pause and resume around WXEntryActivity play the caller leaving the foreground while
		// WeChat answers; the bind result is checked only after resume.
		binding.pause();
		Robolectric.buildActivity(WXEntryActivity.class, bound).setup();
		binding.resume();
		waitFor(() -> tips().contains("微信绑定成功"));
		// Clears the stored session so the login screen starts logged out; sessionkey must be
		// non-empty again later, which shows the WeChat login set a new one.
		prefs().edit().putBoolean("logined", false).putString("password", "").putString("sessionkey", "").commit();

		ActivityController<LoginActivity> ctl = openLogin();
		LoginActivity login = ctl.get();
		assertEquals("微信登录", text(login, R.id.loginbywechat));
		Intent answer = weChatAnswerTo(login, R.id.loginbywechat);
		ctl.pause();
		// WXEntryActivity must finish itself once it has handled the answer.
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
		ctl.resume();
		waitFor(login::isFinishing);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertFalse(prefs().getString("sessionkey", "").isEmpty());
		backHome(login);
		waitFor(() -> texts(home).contains("parent2"));
	}

	/**
	 * An answer from a WeChat account linked to no user brings a dialog saying so; its positive
	 * button must start RegisterActivity from the login screen.
	 */
	@Test
	public void weChatWithoutALinkedAccountOffersRegistration() {
		installWeChat();
		ActivityController<LoginActivity> ctl = openLogin();
		LoginActivity login = ctl.get();
		Intent answer = weChatAnswerTo(login, R.id.loginbywechat);
		ctl.pause();
		Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
		ctl.resume();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message) != null);
		assertEquals("该微信尚未绑定账号，请先注册", text(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		assertEquals(RegisterActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Registration checks run in this order: user name first, then the user type chosen on the
	 * segment control, then the server refuses an existing name. Only a new name succeeds: it logs
	 * in, stores usertype "1" for segment 1 and finishes the register screen.
	 */
	@Test
	public void registerAnAccountFromTheLoginScreen() {
		LoginActivity login = openLogin().get();
		login.findViewById(R.id.register).performClick();
		Intent toRegister = shadowOf(login).getNextStartedActivity();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
		register.findViewById(R.id.registerbutton).performClick();
		assertTrue(tips().contains("请输入用户名"));
		type(register, R.id.username, "parent1");
		type(register, R.id.password, "abc123");
		type(register, R.id.email, "newparent@tutorapp.example");
		register.findViewById(R.id.registerbutton).performClick();
		assertTrue(tips().contains("请选择用户类型"));
		// Segment index 1 leads to usertype "1" here, while index 0 leads to "2" in
		// tutorRegistrationContinuesToTheResumePage.
		chooseSegment(register, 1);
		register.findViewById(R.id.registerbutton).performClick();
		waitFor(() -> "用户名已存在".equals(ShadowToast.getTextOfLatestToast()));

		type(register, R.id.username, "newparent");
		register.findViewById(R.id.registerbutton).performClick();
		waitFor(register::isFinishing);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals("1", prefs().getString("usertype", ""));
		// The register result is passed to the login screen by hand with receiveResult; a
		// successful result makes login finish as well, and backHome then passes login's result on
		// to Home.
		shadowOf(login).receiveResult(toRegister, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
		assertTrue(login.isFinishing());
		backHome(login);
		waitFor(() -> texts(home).contains("newparent"));
	}

	/**
	 * Tutor registration starts from Home's personal tab. After the success toast a dialog shows.
	 * Three seconds of looper time later the dialog is gone and the register screen has finished,
	 * and the resume editor page opens in WebWrapperActivity over https on the test server's port.
	 */
	@Test
	public void tutorRegistrationContinuesToTheResumePage() {
		openHome(R.id.rb_main_personal);
		waitFor(() -> personal().findViewById(R.id.register).getVisibility() == View.VISIBLE);
		personal().findViewById(R.id.register).performClick();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		type(register, R.id.username, "newtutor");
		type(register, R.id.password, "abc123");
		type(register, R.id.email, "newtutor@tutorapp.example");
		chooseSegment(register, 0);
		register.findViewById(R.id.registerbutton).performClick();
		waitFor(() -> ShadowToast.showedToast("登录成功"));
		assertEquals("2", prefs().getString("usertype", ""));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// idleFor advances the main looper's clock, so tasks delayed by up to 3 s run without real
		// waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(register.isFinishing());
		Intent toWrapper = shadowOf(register).getNextStartedActivity();
		assertEquals(WebWrapperActivity.class.getName(), toWrapper.getComponent().getClassName());
		assertEquals("https://127.0.0.1:" + server.port() + "/seller/EditResumeIndex", toWrapper.getStringExtra("mUrl"));
	}

	/**
	 * The forgotten-password link starts an ACTION_VIEW intent at /getpassword on the configured
	 * server, over https.
	 */
	@Test
	public void forgottenPasswordOpensTheBrowser() {
		LoginActivity login = openLogin().get();
		login.findViewById(R.id.getpassword).performClick();
		Intent browser = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://127.0.0.1:" + server.port() + "/getpassword", browser.getDataString());
	}

	/**
	 * parent1 starts already bound on the server, shown by a nickname and a switch that is on.
	 * Unbinding asks for confirmation, then clears the nickname and turns the switch off. Binding
	 * again through WeChat turns the switch back on with a nickname starting with the default
	 * WeChat-user prefix.
	 */
	@Test
	public void bindAndUnbindWeChat() {
		installWeChat();
		storeLogin("parent1", "123456", "1");
		ActivityController<BindThirdParty> ctl = openBinding();
		BindThirdParty bind = ctl.get();
		waitFor(() -> "小李妈妈".equals(text(bind, R.id.nickname)));
		SwitchView toggle = (SwitchView) bind.findViewById(R.id.switchviewwechat);
		assertTrue(toggle.getSwitchStatus());

		toggle.performClick();
		assertEquals("确定解除微信绑定吗？", text(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		// 200 ms of looper time lets delayed work after the confirm run before the unbind tip is
		// awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		waitFor(() -> tips().contains("已解除微信绑定"));
		assertEquals("", text(bind, R.id.nickname));
		assertFalse(toggle.getSwitchStatus());

		Intent answer = weChatAnswerTo(bind, R.id.switchviewwechat);
		ctl.pause();
		Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
		ctl.resume();
		waitFor(() -> tips().contains("微信绑定成功"));
		assertTrue(text(bind, R.id.nickname).startsWith("微信用户"));
		assertTrue(toggle.getSwitchStatus());
	}

	/**
	 * Cancelling the confirm dialog that a tap on the switch opened must leave the switch on and
	 * the nickname unchanged.
	 */
	@Test
	public void cancelledUnbindingTurnsTheSwitchBackOn() {
		installWeChat();
		storeLogin("parent1", "123456", "1");
		BindThirdParty bind = openBinding().get();
		waitFor(() -> "小李妈妈".equals(text(bind, R.id.nickname)));
		SwitchView toggle = (SwitchView) bind.findViewById(R.id.switchviewwechat);
		toggle.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();
		assertTrue(toggle.getSwitchStatus());
		assertEquals("小李妈妈", text(bind, R.id.nickname));
	}

	/**
	 * ServerActivity is reached through the About screen. A touch DOWN on the version title with
	 * no UP, followed by one second of looper time, passes Android's long-press timeout and counts
	 * as a long press.
	 */
	@Test
	public void pointTheAppAtAnotherServer() {
		openHome(R.id.rb_main_more);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, clickRow(home, R.id.otherlist, "关于")).setup().get();
		View title = about.findViewById(R.id.versiontitle);
		long now = SystemClock.uptimeMillis();
		title.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent toServer = shadowOf(about).getNextStartedActivity();
		ServerActivity screen = Robolectric.buildActivity(ServerActivity.class, toServer).setup().get();
		String address = "127.0.0.1:" + server.port();
		// The screen shows the address the tests already configure, with the custom-server switch
		// on.
		assertEquals(address, text(screen, R.id.ip));
		SwitchView custom = (SwitchView) screen.findViewById(R.id.switchviewIsCustomServer);
		assertTrue(custom.getSwitchStatus());

		// An empty address is refused with a toast and leaves the stored Server setting as it was.
		type(screen, R.id.ip, "");
		screen.findViewById(R.id.save).performClick();
		assertEquals("请输入服务器地址", ShadowToast.getTextOfLatestToast());
		assertEquals(address, settings().getString("Server", ""));

		type(screen, R.id.ip, "localhost:" + server.port());
		screen.findViewById(R.id.save).performClick();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertEquals("localhost:" + server.port(), settings().getString("Server", ""));
		// Turning the switch off and saving stores IsCustomServer false. A fresh ServerActivity
		// then shows the saved address with the switch off, so both values are read back from
		// settings.
		custom.performClick();
		screen.findViewById(R.id.save).performClick();
		assertFalse(settings().getBoolean("IsCustomServer", true));
		ServerActivity again = Robolectric.buildActivity(ServerActivity.class, toServer).setup().get();
		assertEquals("localhost:" + server.port(), text(again, R.id.ip));
		assertFalse(((SwitchView) again.findViewById(R.id.switchviewIsCustomServer)).getSwitchStatus());
	}

	/**
	 * Choosing the order page as first page and turning "only mine" on, then saving, must store
	 * showonlymy as true. A newly built HomeActivity must then open with the order tab checked.
	 */
	@Test
	public void settingsAreSavedAndTakeEffect() {
		storeLogin("parent1", "123456", "1");
		openHome(R.id.rb_main_more);
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, clickRow(home, R.id.otherlist, "设置")).setup().get();
		assertTrue(((RadioButton) setting.findViewById(R.id.setting_first_home)).isChecked());
		SwitchView onlyMy = (SwitchView) setting.findViewById(R.id.setting_only_my);
		assertFalse(onlyMy.getSwitchStatus());
		setting.findViewById(R.id.setting_first_order).performClick();
		onlyMy.performClick();
		setting.findViewById(R.id.setting_save).performClick();
		assertTrue(tips().contains("保存成功"));
		assertTrue(prefs().getBoolean("showonlymy", false));
		// A separate Home, not homeCtl, so it is torn down here rather than in closeHome.
		ActivityController<HomeActivity> next = Robolectric.buildActivity(HomeActivity.class).setup();
		assertTrue(((RadioButton) next.get().findViewById(R.id.rb_main_order)).isChecked());
		next.pause().stop().destroy();
	}

	// ---- helpers ----

	private void openHome(int tab) {
		// Each call replaces homeCtl and home, so closeHome only tears down the last Home built.
		homeCtl = Robolectric.buildActivity(HomeActivity.class).setup();
		home = homeCtl.get();
		home.findViewById(tab).performClick();
		// Runs the work the tab click posted, such as fragment transactions, so personal() can
		// find the fragment afterwards.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Walks Home's attached fragments and returns the view of the first PersonalFragment, or null
	 * if none is attached.
	 */
	private View personal() {
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (f instanceof PersonalFragment) {
				return f.getView();
			}
		}
		return null;
	}

	/** Home, the personal tab, its login button: the login screen as the app starts it. */
	private ActivityController<LoginActivity> openLogin() {
		openHome(R.id.rb_main_personal);
		waitFor(() -> personal().findViewById(R.id.login).getVisibility() == View.VISIBLE);
		personal().findViewById(R.id.login).performClick();
		Intent toLogin = shadowOf(home).getNextStartedActivity();
		// Home is paused and stopped as it would be behind the login screen; backHome restarts and
		// resumes it.
		homeCtl.pause().stop();
		return Robolectric.buildActivity(LoginActivity.class, toLogin).setup();
	}

	/** The screen closed: its result goes back to Home, which comes to the front again. */
	private void backHome(Activity from) {
		// The closing screen's own start intent is the intent Home started, so Home receives the
		// result as the answer to that request.
		shadowOf(home).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		homeCtl.restart().resume();
	}

	private ActivityController<BindThirdParty> openBinding() {
		openHome(R.id.rb_main_personal);
		waitFor(() -> texts(home).contains("parent1"));
		// The personal menu sits inside a pull-to-refresh wrapper; rows are clicked on its inner
		// ListView.
		ListView menu = ((PullToRefreshListView) personal().findViewById(R.id.menulist)).getRefreshableView();
		Intent toBind = clickRow(home, menu, "绑定微信等账号");
		return Robolectric.buildActivity(BindThirdParty.class, toBind).setup();
	}

	/** Taps the view that asks WeChat; returns WeChat's answer, the intent it starts. */
	private static Intent weChatAnswerTo(Activity a, int id) {
		// Fails unless the tap started WXEntryActivity directly. The returned intent is the one
		// the tests then build WXEntryActivity with.
		a.findViewById(id).performClick();
		Intent answer = shadowOf(a).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
		return answer;
	}

	/**
	 * Registers a package under WeChat's package name with the shadow package manager so the app
	 * finds WeChat installed; no other package field is set.
	 */
	private static void installWeChat() {
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
	}

	private static Intent clickRow(Activity a, int listId, String text) {
		return clickRow(a, (ListView) a.findViewById(listId), text);
	}

	/** Taps the list row showing text; returns the activity the app then starts. */
	private static Intent clickRow(Activity a, ListView list, String text) {
		// Asks the adapter for a fresh row (no recycled view) at each position to read its texts.
		// Only the first matching row is clicked, with the adapter's item id for that position.
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row != null && textsOf(row).contains(text)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				// Runs the posted work of the click handler before reading the started intent.
				shadowOf(Looper.getMainLooper()).idle();
				return shadowOf(a).getNextStartedActivity();
			}
		}
		throw new AssertionError("no row " + text);
	}

	/**
	 * Depth-first, each view's own text before its children's. Hidden views are included, since
	 * visibility is not checked.
	 */
	private static List<String> textsOf(View view) {
		List<String> out = new ArrayList<>();
		if (view instanceof TextView) {
			out.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			out.addAll(textsOf(((ViewGroup) view).getChildAt(i)));
		}
		return out;
	}

	/** A tap on the segment's cell index (of two, side by side). */
	private static void chooseSegment(Activity a, int index) {
		View segment = a.findViewById(R.id.segment_control);
		// Centre of cell index among two equal cells: index 0 gives width/4 and index 1 gives
		// 3·width/4, so on a 400 px control x is 100 or 300.
		float x = segment.getWidth() * (index * 2 + 1) / 4f;
		long now = SystemClock.uptimeMillis();
		// A DOWN and an UP at the same point and time form a tap; y is fixed at 5 px.
		segment.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
		segment.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
	}

	/** The texts of the tip overlays now on screen. */
	private static List<String> tips() {
		// Idles first so tips posted by the last action have been added to the window manager.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> out = new ArrayList<>();
		// Scans every view the shadow window manager holds. A view counts as a tip when it is
		// visible and its R.id.body child is a TextView.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService("window"))).getViews()) {
			View body = v.findViewById(R.id.body);
			if (body instanceof TextView && v.getVisibility() == View.VISIBLE) {
				out.add(text(body));
			}
		}
		return out;
	}

	private static void storeLogin(String user, String password, String type) {
		// Matches what the successful login in logInWithUserNameAndPassword leaves behind: the
		// user name, the md5 of the password, logined true and the user type.
		prefs().edit().putString("username", user).putString("password", Security.md5(password)).putBoolean("logined", true)
				.putString("usertype", type).commit();
	}

	private static void pointAt(String address) {
		settings().edit().putString("Server", address).commit();
	}

	private static SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE; this is the same file the app's login state is asserted
		// against.
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.valdazo", 0);
	}

	private static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
