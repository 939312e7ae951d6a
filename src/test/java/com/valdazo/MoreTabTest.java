/*
 * Exercises the More tab's menu and the screens it opens, plus screens that no menu reaches, under
 * Robolectric in a zh-rCN, 360×2400 dp configuration against the test server. Each screen is built
 * through open(), which records its controller in opened so closeAll can pause, stop and destroy
 * them newest first after every test. Outcomes are read from the next started activity or service,
 * from toasts and dialogs, and from the server's own stored data, which serverData reaches by
 * reflection. The base class's offline and online switch the network so that cached content, retry
 * panels and saved drafts can be checked.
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
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdazo.Activity.AboutActivity;
import com.valdazo.Activity.CityListActivity;
import com.valdazo.Activity.ContactUsActivity;
import com.valdazo.Activity.DistrictListActivity;
import com.valdazo.Activity.FeedbackActivity;
import com.valdazo.Activity.HomeActivity;
import com.valdazo.Activity.PhotoActivity;
import com.valdazo.Activity.R;
import com.valdazo.Activity.ReviewedListActivity;
import com.valdazo.Activity.Security;
import com.valdazo.Activity.SellerDetailsActivity;
import com.valdazo.Activity.ServerActivity;
import com.valdazo.Activity.SettingActivity;
import com.valdazo.Activity.ShowAudioActivity;
import com.valdazo.Activity.ShowPhotoActivity;
import com.valdazo.Activity.ShowVideoActivity;
import com.valdazo.Activity.TestActivity;
import com.valdazo.Activity.UpdateActivity;
import com.valdazo.Activity.VideoActivity;
import com.valdazo.Activity.WebWrapperActivity;
import com.valdazo.Fragment.MoreFragment;
import com.valdazo.common.Define;
import com.valdazo.common.DownLoadAPKUtils;
import com.valdazo.db.DbHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/** J56-J61, J70, J72-J75: the More tab and its screens, the update download, and the screens nothing starts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w360dp-h2400dp")
public class MoreTabTest extends ServerTestBase {
	/**
	 * Filled by open and by tests that build a controller themselves. closeAll reverses it so
	 * later screens close before the ones opened under them.
	 */
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

	@After
	public void closeAll() {
		Collections.reverse(opened);
		for (ActivityController<? extends Activity> c : opened) {
			// A failure while closing one screen is swallowed so the remaining screens are still
			// closed.
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already gone
			}
		}
	}

	/**
	 * setup() takes the activity through create, start, post-create, resume and visible. A null
	 * intent is passed straight to buildActivity, as moreMenu does for Home.
	 */
	private <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		opened.add(c);
		return c.get();
	}

	/**
	 * An explicit intent for the given screen class, with no extras.
	 */
	private static Intent screen(Class<?> type) {
		return new Intent(app(), type);
	}

	private static String host() {
		return "https://127.0.0.1:" + server.port();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void assertStarted(Class<?> type, Intent i) {
		assertEquals(type.getName(), i.getComponent().getClassName());
	}

	private static String message(Dialog d) {
		return text(d.getWindow().getDecorView(), R.id.dialog_message);
	}

	/**
	 * Same stored login shape as a parent login: md5 of "123456", logined true and usertype "1".
	 */
	private static void logIn(String username) {
		app().getSharedPreferences("com.valdazo", 0).edit().putString("username", username).putString("password", Security.md5("123456"))
				.putBoolean("logined", true).putString("usertype", "1").commit();
	}

	/** The backend's stored state (stubs/server), to see what a job left there. */
	private static JSONObject serverData() throws Exception {
		// Reads server.store, then that object's field d, by reflection. The JSONObject returned
		// is the server's own instance, so changes to it are seen by the server, which
		// contactUsWithNoBankAccounts relies on.
		Field store = server.getClass().getDeclaredField("store");
		store.setAccessible(true);
		Object s = store.get(server);
		Field d = s.getClass().getDeclaredField("d");
		d.setAccessible(true);
		return (JSONObject) d.get(s);
	}

	private static byte[] fetch(String url) throws Exception {
		// Fails the test unless the response code is 200, then copies the body in 8 KB chunks
		// until read returns -1 at the end of the stream.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0; ) {
				out.write(b, 0, n);
			}
			return out.toByteArray();
		}
	}

	/** The More tab's menu, opened from the app's start. */
	private ListView moreMenu() {
		// Stores Beijing as the current city before Home starts.
		settings().edit().putString("cityId", "1").putString("cityName", "北京").commit();
		HomeActivity home = open(HomeActivity.class, null);
		shownDialog().findViewById(R.id.dialog_negative).performClick(); // the start-up update prompt (J2)
		home.findViewById(R.id.rb_main_more).performClick();
		Fragment more = null;
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (f instanceof MoreFragment) {
				more = f;
			}
		}
		ListView menu = more.getView().findViewById(R.id.otherlist);
		// Waits until all eight rows are laid out as children, since the tests address rows by
		// position, for example 6 and 7.
		waitFor(() -> menu.getChildCount() == 8);
		return menu;
	}

	// ---- J56-J61 ----

	@Test
	public void j56MoreTabMenu() {
		// Reads each row's itemname in order, then taps the first six rows and checks which screen
		// each one starts. Rows 6 and 7 have their own tests.
		ListView menu = moreMenu();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < menu.getChildCount(); i++) {
			items.add(text(menu.getChildAt(i), R.id.itemname));
		}
		assertEquals(Arrays.asList("浏览记录", "设置", "联系我们", "关于", "意见反馈", "选择城市", "检查更新", "加盟合作"), items);
		Class<?>[] screens = {ReviewedListActivity.class, SettingActivity.class, ContactUsActivity.class, AboutActivity.class,
				FeedbackActivity.class, CityListActivity.class};
		for (int i = 0; i < screens.length; i++) {
			clickItem(menu, i);
			assertStarted(screens[i], next());
		}
	}

	@Test
	public void j57AboutAndLongPressToServerSetting() {
		// The About text is loaded from the server and the version shown is "1.0". The homepage
		// link carries exactly one UnderlineSpan and opens in the browser with ACTION_VIEW.
		AboutActivity about = open(AboutActivity.class, screen(AboutActivity.class));
		waitFor(() -> texts(about).contains("家教帮是连接家长与老师的家教服务平台，提供一对一家教、作业辅导和留学咨询等服务。"));
		assertEquals("1.0", text(about.getWindow().getDecorView(), R.id.version));
		TextView homepage = about.findViewById(R.id.homepage);
		assertEquals(host() + "/about", homepage.getText().toString());
		assertEquals(1, ((Spanned) homepage.getText()).getSpans(0, homepage.length(), UnderlineSpan.class).length);
		homepage.performClick();
		Intent browse = next();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(host() + "/about", browse.getDataString());

		long now = SystemClock.uptimeMillis();
		// A DOWN with no UP plus a second of looper time acts as a long press on the version
		// title, which must open ServerActivity.
		about.findViewById(R.id.versiontitle).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertStarted(ServerActivity.class, next());
	}

	/**
	 * Three phases. Offline, About shows its retry panel with the network-problem message and
	 * loads once retry is tapped after going online. Online loads of About, Contact Us and the
	 * district list then fill their caches. Offline again, new instances of all three still show
	 * the cached text.
	 */
	@Test
	public void offlineScreensShowTheirCacheOrRetryPanel() {
		offline();
		AboutActivity first = open(AboutActivity.class, screen(AboutActivity.class));
		waitFor(() -> first.findViewById(R.id.retry).isShown());
		assertEquals(str(R.string.error_network_problem), text(first.getWindow().getDecorView(), R.id.current_action));
		online();
		first.findViewById(R.id.retry).performClick();
		waitFor(() -> first.findViewById(R.id.summary).isShown());

		// A city id is stored before the district list opens, as j72DistrictList also does.
		settings().edit().putString("cityId", "1").commit();
		ContactUsActivity contact = open(ContactUsActivity.class, screen(ContactUsActivity.class));
		waitFor(() -> texts(contact).contains("家教帮客服中心"));
		DistrictListActivity districts = open(DistrictListActivity.class, screen(DistrictListActivity.class));
		waitFor(() -> texts(districts).contains("朝阳区"));

		offline();
		AboutActivity about = open(AboutActivity.class, screen(AboutActivity.class));
		ContactUsActivity contact2 = open(ContactUsActivity.class, screen(ContactUsActivity.class));
		DistrictListActivity districts2 = open(DistrictListActivity.class, screen(DistrictListActivity.class));
		waitFor(() -> about.findViewById(R.id.summary).isShown() && texts(contact2).contains("家教帮客服中心")
				&& texts(districts2).contains("朝阳区"));
		assertTrue(texts(about).contains("家教帮是连接家长与老师的家教服务平台，提供一对一家教、作业辅导和留学咨询等服务。"));
	}

	@Test
	public void j58ContactUs() {
		ContactUsActivity a = open(ContactUsActivity.class, screen(ContactUsActivity.class));
		waitFor(() -> texts(a).contains("家教帮客服中心"));
		List<String> shown = texts(a);
		for (String s : new String[] {"400-800-1234", "010-62345678", "13900000000", "service@tutorapp.example", "tutorapp_kf",
				"800012345", "中国工商银行", "6222 0200 0000 1234", "中国建设银行", "上海浦东支行"}) {
			assertTrue(s, shown.contains(s));
		}
		assertFalse(a.findViewById(R.id.whatsappwrapper).isShown());
		assertFalse(a.findViewById(R.id.facebookwrapper).isShown());
		ListView phones = a.findViewById(R.id.phonelist);
		clickItem(phones, 0); // the dialler asks for no permission
		Intent dial = next();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:400-800-1234", dial.getDataString());
		clickItem(phones, 1);
		assertEquals("tel:010-62345678", next().getDataString());
	}

	@Test
	public void contactUsWithNoBankAccounts() throws Exception {
		// Replaces banks with JSON null in the server's stored data and puts the old value back in
		// finally, so later tests see the banks again even when an assertion here fails.
		JSONObject contact = serverData().getJSONObject("contact");
		Object banks = contact.get("banks");
		contact.put("banks", JSONObject.NULL);
		try {
			ContactUsActivity a = open(ContactUsActivity.class, screen(ContactUsActivity.class));
			waitFor(() -> texts(a).contains("家教帮客服中心"));
			assertTrue(texts(a).contains("400-800-1234"));
			assertFalse(texts(a).contains("中国工商银行"));
		} finally {
			contact.put("banks", banks);
		}
	}

	@Test
	public void j59SendFeedback() throws Exception {
		logIn("parent1");
		FeedbackActivity a = open(FeedbackActivity.class, screen(FeedbackActivity.class));
		a.findViewById(R.id.save).performClick();
		assertEquals(str(R.string.pleaseinputcontent), ShadowToast.getTextOfLatestToast());
		((TextView) a.findViewById(R.id.feedback)).setText("希望多一些初中物理老师");
		a.findViewById(R.id.save).performClick();
		Dialog done = shownDialog();
		assertEquals("感谢您的反馈！", message(done));
		JSONArray stored = serverData().getJSONArray("feedback");
		// The newest entry is the last one in the array.
		JSONObject last = stored.getJSONObject(stored.length() - 1);
		assertEquals("希望多一些初中物理老师", last.getString("content"));
		assertEquals("parent1", last.getString("username"));
		assertEquals("", DbHelper.getCache(a, "PendingFeedbackContent"));
		done.findViewById(R.id.dialog_positive).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void feedbackKeepsDraftOnFailureAndServerRefusesBlankText() {
		offline();
		FeedbackActivity a = open(FeedbackActivity.class, screen(FeedbackActivity.class));
		((TextView) a.findViewById(R.id.feedback)).setText("草稿内容");
		a.findViewById(R.id.save).performClick();
		Dialog failed = shownDialog();
		assertEquals(str(R.string.feedbackfailure), message(failed));
		failed.findViewById(R.id.dialog_positive).performClick();
		assertFalse(a.isFinishing());

		online();
		FeedbackActivity again = open(FeedbackActivity.class, screen(FeedbackActivity.class));
		assertEquals("草稿内容", text(again.getWindow().getDecorView(), R.id.feedback));
		((TextView) again.findViewById(R.id.feedback)).setText("   ");
		again.findViewById(R.id.save).performClick();
		waitFor(() -> "请填写反馈内容".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
	}

	@Test
	public void j60CheckForUpdateThenJ70DownloadService() throws Exception {
		ListView menu = moreMenu();
		clickItem(menu, 6);
		Dialog prompt = shownDialog();
		assertEquals(str(R.string.newversionsumary, "1.1.0", "新增老师秀视频播放，修复若干问题。"), message(prompt));
		prompt.findViewById(R.id.dialog_positive).performClick();
		Activity home = (Activity) menu.getContext();
		answerPermission(home, 23, false);
		assertEquals(str(R.string.startdownload), ShadowToast.getTextOfLatestToast());
		assertFalse(prompt.isShowing());
		Intent download = shadowOf(app()).getNextStartedService();
		assertEquals(DownLoadAPKUtils.class.getName(), download.getComponent().getClassName());
		assertEquals(host() + "/data/app/tutorapp.apk", download.getStringExtra("path"));

		// Building the IntentService does not run it; create().handleIntent() runs its handler on
		// this thread, so the file and install intent exist by the next line.
		Robolectric.buildIntentService(DownLoadAPKUtils.class, download).create().handleIntent();
		Intent install = next();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("com.valdazo.Activity.fileprovider", install.getData().getAuthority());
		File apk = new File(app().getFilesDir(), "update.apk");
		assertTrue(Arrays.equals(fetch(download.getStringExtra("path")), Files.readAllBytes(apk.toPath())));
	}

	@Test
	public void updateCheckWhenCurrentAndWithStorageGranted() {
		// With storage already granted, the download starts without any permission request.
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ListView menu = moreMenu();
		clickItem(menu, 6);
		Dialog prompt = shownDialog();
		prompt.findViewById(R.id.dialog_positive).performClick();
		assertEquals(str(R.string.startdownload), ShadowToast.getTextOfLatestToast());
		assertEquals(DownLoadAPKUtils.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

		// Raising the installed versionCode to 2 makes the same check report the app as current,
		// with "1.0" in the message.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 2;
		clickItem(menu, 6);
		// getLatestDialog still returns the first prompt until the new check shows its answer, so
		// the wait requires a different dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() != prompt && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(str(R.string.belatestversion, "1.0"), message(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void j61UnionPageOpensWithTheSession() throws Exception {
		logIn("parent1");
		ListView menu = moreMenu();
		clickItem(menu, 7);
		Intent union = next();
		assertStarted(WebWrapperActivity.class, union);
		assertEquals(host() + "/union", union.getStringExtra("mUrl"));
		WebWrapperActivity wrapper = open(WebWrapperActivity.class, union);
		waitFor(wrapper::isFinishing);
		Intent browse = next();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertTrue(browse.getDataString().startsWith(host() + "/union?sessionKey="));
		String page = new String(fetch(browse.getDataString()), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("加盟合作") && page.contains("已登录：parent1"));
	}

	@Test
	public void unionPageLoggedOutEndsTheWebSession() throws Exception {
		WebWrapperActivity wrapper = open(WebWrapperActivity.class, screen(WebWrapperActivity.class).putExtra("mUrl", host() + "/union"));
		assertTrue(wrapper.isFinishing());
		Intent browse = next();
		assertEquals(host() + "/union?LogoutFromApp=1", browse.getDataString());
		assertTrue(new String(fetch(browse.getDataString()), StandardCharsets.UTF_8).contains("已退出网页登录。"));
	}

	// ---- J72-J75 screens nothing starts ----

	@Test
	public void j72DistrictList() {
		// districtId 12 is stored as current, so the second row is drawn with
		// Define.SELECTED_ITEM_COLOR and the first is not. Tapping the first row saves id 11 with
		// its name and finishes the screen.
		settings().edit().putString("cityId", "1").putString("districtId", "12").commit();
		DistrictListActivity a = open(DistrictListActivity.class, screen(DistrictListActivity.class));
		assertEquals(str(R.string.selectdistrict), a.getTitle().toString());
		ListView list = a.findViewById(R.id.districtlist);
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("海淀区", text(list.getChildAt(0), R.id.itemname));
		assertEquals("朝阳区", text(list.getChildAt(1), R.id.itemname));
		assertEquals(Define.SELECTED_ITEM_COLOR, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
		assertFalse(Define.SELECTED_ITEM_COLOR == ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
		clickItem(list, 0);
		assertEquals("11", settings().getString("districtId", ""));
		assertEquals("海淀区", settings().getString("districtName", ""));
		assertTrue(a.isFinishing());
	}

	@Test
	public void j73LocationTestScreen() {
		// The screen's first text joins latitude and longitude and ends with an underscore:
		// 39.9087 and 116.3975 give "39.9087116.3975_". A simulated network fix then changes it to
		// the new coordinates.
		giveLocation(39.9087, 116.3975, "北京");
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		TestActivity a = open(TestActivity.class, screen(TestActivity.class));
		assertTrue(texts(a).toString(), texts(a).get(0).contains("39.9087116.3975_"));
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(31.2304);
		fix.setLongitude(121.4737);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitFor(() -> texts(a).get(0).contains("31.2304121.4737_"));
	}

	@Test
	public void locationTestScreenOpensSettingsWhenNoProviderIsOn() {
		// With location permission granted and both the GPS and network providers off, the screen
		// must start the security settings screen.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		open(TestActivity.class, screen(TestActivity.class));
		assertEquals(Settings.ACTION_SECURITY_SETTINGS, next().getAction());
	}

	@Test
	public void j74DemoVideoScreen() throws Exception {
		// The video view is pointed at a fixed clip on the server and already in the START state;
		// the fetch checks that the server serves a non-empty file there.
		VideoActivity a = open(VideoActivity.class, screen(VideoActivity.class));
		ShadowVideoView video = Shadow.extract(a.findViewById(R.id.videoView1));
		assertEquals(host() + "/data/ugc/show/134.mp4", video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertTrue(fetch(video.getVideoURIString()).length > 0);
		a.findViewById(R.id.retry).performClick(); // the screen never shows its retry panel; its button is the only way in
		// Tapping retry loads the same text and homepage link as the About screen into this
		// screen.
		waitFor(() -> texts(a).contains("家教帮是连接家长与老师的家教服务平台，提供一对一家教、作业辅导和留学咨询等服务。"));
		assertEquals(host() + "/about", text(a.getWindow().getDecorView(), R.id.homepage));
	}

	@Test
	public void j75UpdateScreenDownloadsAndInstalls() throws Exception {
		UpdateActivity a = open(UpdateActivity.class, screen(UpdateActivity.class));
		Dialog prompt = shownDialog();
		assertEquals(str(R.string.newversionsumary, "1.1.0", "新增老师秀视频播放，修复若干问题。"), message(prompt));
		prompt.findViewById(R.id.dialog_positive).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		assertFalse(progress.isShowing());
		Intent install = next();
		File apk = new File(app().getFilesDir(), "tutorapp.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("com.valdazo.Activity.fileprovider", install.getData().getAuthority()); // the installer may read no file: URI
		// The read-grant flag lets the installer open the content URI handed to it.
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		byte[] served = fetch(host() + "/data/app/tutorapp.apk");
		assertTrue(Arrays.equals(served, Files.readAllBytes(apk.toPath())));
		assertEquals(served.length, ((ProgressDialog) progress).getProgress());
	}

	@Test
	public void updateScreenDirectDownloadAndItsOtherAnswers() throws Exception {
		String url = host() + "/data/app/tutorapp.apk";
		open(UpdateActivity.class, screen(UpdateActivity.class).putExtra("update_directDownLoad", true).putExtra("update_url", url));
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		assertEquals("com.valdazo.Activity.fileprovider", next().getData().getAuthority());
		open(UpdateActivity.class, screen(UpdateActivity.class).putExtra("update_directDownLoad", true).putExtra("update_url", host() + "/data/app/gone.apk"));
		long end = System.currentTimeMillis() + 2000;
		// Waits two seconds of wall-clock time so that a late installer start would still be seen
		// by the null check.
		waitFor(() -> System.currentTimeMillis() > end);
		assertNull(shadowOf(app()).peekNextStartedActivity()); // a 404 page is no package

		// Declining the prompt finishes the screen. With versionCode raised to 2, the screen
		// instead reports the app as current and finishes when that dialog is confirmed.
		UpdateActivity declined = open(UpdateActivity.class, screen(UpdateActivity.class));
		shownDialog().findViewById(R.id.dialog_negative).performClick();
		assertTrue(declined.isFinishing());

		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 2;
		UpdateActivity current = open(UpdateActivity.class, screen(UpdateActivity.class));
		Dialog latest = shownDialog();
		assertEquals(str(R.string.belatestversion, "1.0"), message(latest));
		latest.findViewById(R.id.dialog_positive).performClick();
		assertTrue(current.isFinishing());
	}

	@Test
	public void j75SingleShowAudioPlays() {
		// The create listener collects the shadow of every MediaPlayer made, so the latest one can
		// be checked. MediaInfo(3000, 0) registers a 3000 ms clip with no preparation delay for
		// the show's wav URL. The play button toggles, so a second tap stops playback.
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host() + "/data/ugc/show/2.wav"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShowAudioActivity a = open(ShowAudioActivity.class, screen(ShowAudioActivity.class).putExtra("id", "2").putExtra("action", ""));
		waitFor(() -> texts(a).contains("一道几何题的讲解录音"));
		assertTrue(texts(a).containsAll(Arrays.asList("T1001", "2024-05-03")));
		a.findViewById(R.id.btnPlayUrl).performClick();
		waitFor(() -> players.get(players.size() - 1).isReallyPlaying());
		a.findViewById(R.id.btnPlayUrl).performClick();
		assertFalse(players.get(players.size() - 1).isReallyPlaying());
		// The seller code line opens SellerDetailsActivity with the show's seller code.
		a.findViewById(R.id.sellercodeline).performClick();
		Intent seller = next();
		assertStarted(SellerDetailsActivity.class, seller);
		assertEquals("T1001", seller.getStringExtra("sellerCode"));
	}

	@Test
	public void j75SingleShowVideoPlays() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host() + "/data/ugc/show/3.mp4"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShowVideoActivity a = open(ShowVideoActivity.class, screen(ShowVideoActivity.class).putExtra("id", "3").putExtra("action", "u"));
		waitFor(() -> texts(a).contains("试课片段"));
		a.findViewById(R.id.btnPlayUrl).performClick();
		waitFor(() -> players.get(players.size() - 1).isReallyPlaying());
	}

	@Test
	public void showVideoLeftWhileItLoadsStaysSilent() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// A 1000 ms preparation delay keeps the player preparing when the screen is paused and
		// stopped right after the tap. After two more seconds of looper time, the first player
		// must still not be playing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host() + "/data/ugc/show/3.mp4"), new ShadowMediaPlayer.MediaInfo(3000, 1000));
		ActivityController<ShowVideoActivity> c = Robolectric.buildActivity(ShowVideoActivity.class, screen(ShowVideoActivity.class).putExtra("id", "3").putExtra("action", "u")).setup();
		opened.add(c);
		waitFor(() -> texts(c.get()).contains("试课片段"));
		c.get().findViewById(R.id.btnPlayUrl).performClick();
		c.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(players.get(0).isReallyPlaying());
	}

	@Test
	public void j75SingleShowPhoto() {
		// Once the image has a drawable, tapping it opens PhotoActivity with the show's png URL.
		ShowPhotoActivity a = open(ShowPhotoActivity.class, screen(ShowPhotoActivity.class).putExtra("id", "5").putExtra("action", ""));
		waitFor(() -> texts(a).contains("学生作文展示"));
		assertTrue(texts(a).contains("T1002"));
		waitFor(() -> ((ImageView) a.findViewById(R.id.show_photo_image)).getDrawable() != null);
		a.findViewById(R.id.show_photo_image).performClick();
		Intent big = next();
		assertStarted(PhotoActivity.class, big);
		assertEquals(host() + "/data/ugc/show/5.png", big.getStringExtra("url"));
	}
}
