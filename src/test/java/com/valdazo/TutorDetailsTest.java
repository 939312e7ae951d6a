package com.valdazo;

import static com.valdazo.SearchAndTutorListTest.logIn;
import static com.valdazo.SearchAndTutorListTest.pointAt;
import static com.valdazo.SearchAndTutorListTest.rows;
import static com.valdazo.SearchAndTutorListTest.start;
import static com.valdazo.SearchAndTutorListTest.tapRow;
import static com.valdazo.SearchAndTutorListTest.text;
import static com.valdazo.SearchAndTutorListTest.tip;
import static com.valdazo.SearchAndTutorListTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valdazo.Activity.AppointmentSellerActivity;
import com.valdazo.Activity.FavoriteListActivity;
import com.valdazo.Activity.HomeActivity;
import com.valdazo.Activity.PhotoActivity;
import com.valdazo.Activity.R;
import com.valdazo.Activity.ReviewedListActivity;
import com.valdazo.Activity.SellerDetailsActivity;
import com.valdazo.Activity.ShowMapActivity;
import com.valdazo.Activity.TutorShowActivity;
import com.valdazo.Activity.WebWrapperActivity;
import com.valdazo.Fragment.SellerDetailsMainFragment;
import com.valdazo.Fragment.SellerDetailsShowFragment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

/** J18-J27: a tutor's page and what it leads to, favourites and the recently viewed tutors. */
@RunWith(RobolectricTestRunner.class)
public class TutorDetailsTest extends ServerTestBase {

	/**
	 * Runs before each test so every screen starts with city id 1 already chosen; commit writes
	 * synchronously, so the value is in place before any activity reads it.
	 */
	@Before
	public void chosenCityIsBeijing() {
		RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGInfos", 0).edit()
				.putString("cityId", "1").putString("cityName", "北京").commit();
	}

	// ---- J18 ----

	@Test
	public void tutorPageShowsProfileCommentsAndShows() {
		// tutor returns only once the title shows this code, so the profile texts are already on
		// screen for the containsAll check.
		SellerDetailsActivity page = tutor("T1001");
		List<String> shown = texts(page);
		assertTrue(shown.containsAll(List.of("王老师", "中关村", "小学数学、初中数学、高中数学", "150元/小时", "应用数学",
				"擅长把复杂的数学问题讲简单，带过多名学生提分30分以上。")));
		// btn_two switches to the comments tab, which fills in later, so the first comment is
		// awaited before the second is asserted directly.
		page.findViewById(R.id.btn_two).performClick();
		waitFor(() -> texts(page).contains("王老师讲题很清楚，孩子期中考试进步明显。"));
		assertTrue(texts(page).contains("准时负责，推荐。"));
		page.findViewById(R.id.btn_three).performClick();
		waitFor(() -> rows(showList(page)).containsAll(List.of("试课片段", "一道几何题的讲解录音", "数学思维课堂板书")));

		// A deep link carries the code as the sellercode query parameter, and the title is built
		// as code(name), as the wait below expects.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("valdazo://sellerdetails?sellercode=T1002"));
		SellerDetailsActivity fromLink = start(SellerDetailsActivity.class, link);
		waitFor(() -> title(fromLink).equals("T1002(李老师)"));
	}

	@Test
	public void tutorPageErrorsShowTheServerTextOrTheCachedCopy() {
		// The server's own not-found text is expected as the tip, not a local message.
		SellerDetailsActivity unknown = start(SellerDetailsActivity.class, new Intent().putExtra("sellerCode", "T9999"));
		waitFor(() -> "没有找到该老师".equals(tip(unknown)));

		// All three tabs of T1004 are loaded online first, so the offline run below can only show
		// them from the copy kept by the app.
		SellerDetailsActivity seen = tutor("T1004");
		seen.findViewById(R.id.btn_two).performClick();
		waitFor(() -> texts(seen).contains("陈老师很有耐心，孩子很喜欢上钢琴课。"));
		seen.findViewById(R.id.btn_three).performClick();
		waitFor(() -> rows(showList(seen)).contains("学生钢琴考级曲目演奏"));
		pointAt("127.0.0.1:1");
		SellerDetailsActivity offline = start(SellerDetailsActivity.class, new Intent().putExtra("sellerCode", "T1004"));
		waitFor(() -> title(offline).equals("T1004(陈老师)"));
		assertTrue(texts(offline).containsAll(List.of("钢琴、绘画", "300元/小时")));
		offline.findViewById(R.id.btn_two).performClick();
		waitFor(() -> texts(offline).contains("陈老师很有耐心，孩子很喜欢上钢琴课。"));
		offline.findViewById(R.id.btn_three).performClick();
		waitFor(() -> rows(showList(offline)).contains("学生钢琴考级曲目演奏"));
		// T1002 was not opened in this test before going offline, so with no cached copy the retry
		// view is expected.
		SellerDetailsActivity never = start(SellerDetailsActivity.class, new Intent().putExtra("sellerCode", "T1002"));
		waitFor(() -> never.findViewById(R.id.retry).getVisibility() == View.VISIBLE);
	}

	@Test
	public void tutorPageLeftBeforeItsRepliesArrive() {
		offline();
		// The controller is kept so the activity can later be paused, stopped and destroyed by
		// hand.
		ActivityController<SellerDetailsActivity> c = Robolectric.buildActivity(SellerDetailsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SellerDetailsActivity.class).putExtra("sellerCode", "T1001")).setup();
		// The retry view belongs to the main fragment's layout, so it is looked up there rather
		// than on the activity.
		View retry = c.get().getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof SellerDetailsMainFragment).findFirst().get().getView().findViewById(R.id.retry);
		waitFor(() -> retry.getVisibility() == View.VISIBLE);
		online();
		// The retry and the shows tab each start a request while online, and the activity is
		// destroyed before either answer is awaited.
		retry.performClick();
		c.get().findViewById(R.id.btn_three).performClick();
		c.pause().stop().destroy();
		// The test has no assertion; it waits one second of wall time so late replies reach the
		// destroyed activity, and it passes if nothing fails meanwhile.
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	// ---- J19 ----

	@Test
	public void favouriteIsAddedAndRemovedOnTheServer() throws Exception {
		logIn("parent1");
		SellerDetailsActivity page = tutor("T1002");
		assertEquals("收藏", text(page, R.id.favorite));
		page.findViewById(R.id.favorite).performClick();
		waitFor(() -> text(page, R.id.favorite).equals("已收藏"));
		assertEquals("收藏成功", tip(page));
		// favouritesOf returns the whole JSON reply as text, so contains finds the code anywhere
		// in it.
		assertTrue(favouritesOf("parent1").contains("T1002"));

		// A freshly opened page must read the favourite state back as set, which proves it was
		// kept and not only shown.
		SellerDetailsActivity again = tutor("T1002");
		assertEquals("已收藏", text(again, R.id.favorite));
		again.findViewById(R.id.favorite).performClick();
		waitFor(() -> text(again, R.id.favorite).equals("收藏"));
		assertEquals("已取消收藏", tip(again));
		assertFalse(favouritesOf("parent1").contains("T1002"));
	}

	@Test
	public void favouriteWithoutLoginOrNetworkSaysSo() {
		SellerDetailsActivity page = tutor("T1003");
		page.findViewById(R.id.favorite).performClick();
		waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("收藏", text(page, R.id.favorite));

		pointAt("127.0.0.1:1");
		page.findViewById(R.id.favorite).performClick();
		waitFor(() -> dialogText().contains("收藏失败"));
	}

	// ---- J20 ----

	@Test
	public void supportIsCalledOrTextedFromTheTutorPage() {
		SellerDetailsActivity page = tutor("T1001");
		page.findViewById(R.id.phone).performClick(); // the dialler asks for no permission
		// getNextStartedActivity removes the intent from the shadow's queue, so the next call
		// returns the SMS intent.
		Intent dial = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:400-800-1234", dial.getDataString());

		page.findViewById(R.id.msg).performClick();
		Intent sms = shadowOf(page).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("13900000000", sms.getStringExtra("address"));
	}

	// ---- J21 ----

	@Test
	public void reservingThisTutorReachesTheTutorsAppointments() throws Exception {
		SellerDetailsActivity page = tutor("T1001");
		page.findViewById(R.id.reservation).performClick();
		Intent reserve = shadowOf(page).getNextStartedActivity();
		assertEquals(AppointmentSellerActivity.class.getName(), reserve.getComponent().getClassName());
		assertEquals("T1001", reserve.getStringExtra("sellerCode"));
		// The default is true, so this only passes when the extra is present and set to false.
		assertFalse(reserve.getBooleanExtra("fromHome", true));

		AppointmentSellerActivity form = start(AppointmentSellerActivity.class, reserve);
		assertTrue(text(form, R.id.appointment_seller_info).contains("T1001"));
		// An empty form is expected to stop at the contact name first.
		form.findViewById(R.id.appointment_submit).performClick();
		assertEquals("请输入您的称呼", tip(form));
		((EditText) form.findViewById(R.id.appointment_contact)).setText("孙女士");
		((EditText) form.findViewById(R.id.appointment_mobile)).setText("13712345678");
		((EditText) form.findViewById(R.id.appointment_message)).setText("想约周六下午的数学课");
		form.findViewById(R.id.appointment_submit).performClick();
		waitFor(() -> dialogText().contains("预约成功，我们会尽快与您联系"));
		// The appointment is read back from the tutor1 account's list on the server, where the
		// contact and message must both appear.
		JSONObject mine = get("/http/my?command=appointmentlisttoseller&username=tutor1&password=" + md5("123456"));
		assertTrue(mine.toString().contains("孙女士") && mine.toString().contains("想约周六下午的数学课"));
	}

	// ---- J22, J23, J24 ----

	@Test
	public void contactInformationOpensOnlyForALoggedInUser() {
		SellerDetailsActivity anonymous = tutor("T1001");
		assertEquals(View.GONE, anonymous.findViewById(R.id.layoutviewcontactinfo).getVisibility());

		logIn("parent1");
		SellerDetailsActivity page = tutor("T1001");
		assertEquals(View.VISIBLE, page.findViewById(R.id.layoutviewcontactinfo).getVisibility());
		page.findViewById(R.id.viewcontactinfo).performClick();
		Intent wrapper = shadowOf(page).getNextStartedActivity();
		assertEquals(WebWrapperActivity.class.getName(), wrapper.getComponent().getClassName());
		assertEquals("https://127.0.0.1:" + server.port() + "/admin/seller/contact?code=T1001", wrapper.getStringExtra("mUrl"));
		WebWrapperActivity web = start(WebWrapperActivity.class, wrapper);
		// The wrapper starts the browser later, so peek waits without consuming the intent that
		// the next line takes.
		waitFor(() -> shadowOf(web).peekNextStartedActivity() != null);
		Intent browser = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The browser URL is the wrapper's URL with a sessionKey parameter appended.
		assertTrue(browser.getDataString().startsWith(wrapper.getStringExtra("mUrl") + "&sessionKey="));
	}

	@Test
	public void largePhotoAndMapOpenFromTheProfile() {
		SellerDetailsActivity page = tutor("T1001");
		page.findViewById(R.id.photo).performClick();
		Intent large = shadowOf(page).getNextStartedActivity();
		assertEquals(PhotoActivity.class.getName(), large.getComponent().getClassName());
		assertEquals("https://127.0.0.1:" + server.port() + "/data/seller/T1001.png", large.getStringExtra("url"));
		PhotoActivity photo = start(PhotoActivity.class, large);
		photo.findViewById(R.id.large_photo).performClick();
		// A tap on the large photo is expected to close the photo screen.
		assertTrue(photo.isFinishing());

		page.findViewById(R.id.mapline).performClick();
		Intent map = shadowOf(page).getNextStartedActivity();
		assertEquals(ShowMapActivity.class.getName(), map.getComponent().getClassName());
		// The first number is the longitude and the second the latitude, as the check on
		// target.latitude below confirms with 39.9834.
		assertEquals("116.3162 39.9834", map.getStringExtra("bLatLon"));
		ShowMapActivity place = start(ShowMapActivity.class, map);
		BaiduMap baidu = mapOf(place);
		assertEquals(39.9834, baidu.getMapStatus().target.latitude, 1e-9);
		// The marker listener is called directly with the first overlay, and its toast is expected
		// to show the place name.
		baidu.getOnMarkerClickListener().onMarkerClick((Marker) baidu.getOverlays().get(0));
		assertEquals("中关村", ShadowToast.getTextOfLatestToast());
	}

	// ---- J25 ----

	@Test
	public void showsOfATutorBrowseByPhotoAudioAndVideo() {
		SellerDetailsActivity page = tutor("T1001");
		page.findViewById(R.id.btn_three).performClick();
		ListView shows = showList(page);
		waitFor(() -> rows(shows).contains("一道几何题的讲解录音"));
		// A fresh row view is built for adapter position 2, expected to hold the audio show whose
		// photo opens the viewer.
		View audioRow = shows.getAdapter().getView(2, null, shows);
		audioRow.findViewById(R.id.photo).performClick();
		Intent browse = shadowOf(page).getNextStartedActivity();
		assertEquals(TutorShowActivity.class.getName(), browse.getComponent().getClassName());

		// The shadow player is told the clip at this URL lasts 60000 ms and prepares with no
		// delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://127.0.0.1:" + server.port() + "/data/ugc/show/2.wav"),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		List<MediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer created from now on is collected, so the one that starts playing can
		// be found later.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		TutorShowActivity viewer = start(TutorShowActivity.class, browse);
		assertEquals("音频展示", title(viewer));
		waitFor(() -> texts(viewer).contains("一道几何题的讲解录音"));
		TextView play = viewer.findViewById(R.id.btnPlayUrl);
		play.performClick();
		// Pending main-looper tasks are run so preparation and the start of playback happen before
		// the icon is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.bt_mv_pause_press, shadowOf(play.getCompoundDrawables()[0]).getCreatedFromResId());
		MediaPlayer audio = players.stream().filter(MediaPlayer::isPlaying).findFirst().get();
		// Advancing the main looper by five seconds moves the playing clip forward before it is
		// paused.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		play.performClick();
		assertEquals(R.drawable.bt_mv_play_nor, shadowOf(play.getCompoundDrawables()[0]).getCreatedFromResId());
		ViewPager pages = viewer.findViewById(R.id.vp_tutor_show);
		pages.setCurrentItem(0);
		assertEquals("视频展示", title(viewer));
		waitFor(() -> texts(viewer).contains("试课片段"));
		pages.setCurrentItem(2);
		assertEquals("照片展示", title(viewer));
		waitFor(() -> texts(viewer).contains("数学思维课堂板书"));
		// Returning to page 1 after visiting the video and photo pages checks that the audio
		// player survives the page changes.
		pages.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		play.performClick();
		assertTrue(audio.isPlaying());
		// A position of at least 5000 ms shows playback resumed from the pause rather than
		// starting over.
		assertTrue(audio.getCurrentPosition() >= 5000);
		List<View> lines = new ArrayList<>();
		// findViewsWithText takes an ArrayList, so the list is cast through List<?>; it is an
		// ArrayList at runtime.
		viewer.getWindow().getDecorView().findViewsWithText((ArrayList<View>) (List<?>) lines, "T1001", View.FIND_VIEWS_WITH_TEXT);
		((View) lines.get(0).getParent()).performClick();
		Intent tutor = shadowOf(viewer).getNextStartedActivity();
		assertEquals("T1001", tutor.getStringExtra("sellerCode"));
	}

	// ---- J26 ----

	@Test
	public void favouriteListShowsOpensAndCancels() throws Exception {
		// Two favourites are added on the server before the list opens, so its title must count 2.
		logIn("parent2");
		get("/http/Favorite?command=do&sellerId=1&username=parent2&password=" + md5("123456"));
		get("/http/Favorite?command=do&sellerId=4&username=parent2&password=" + md5("123456"));
		FavoriteListActivity favourites = start(FavoriteListActivity.class, new Intent());
		waitFor(() -> title(favourites).equals("我的收藏(2)"));
		ListView list = ((PullToRefreshListView) favourites.findViewById(R.id.lListView)).getRefreshableView();
		assertTrue(rows(list).containsAll(List.of("T1001", "王老师", "T1004", "陈老师")));
		tapRow(list, "陈老师");
		assertEquals("T1004", shadowOf(favourites).getNextStartedActivity().getStringExtra("sellerCode"));

		// Passes 1 when T1001 is listed before T1004 and 2 otherwise, so the long click lands on
		// T1001's entry in either order.
		int row = rows(list).indexOf("T1001") < rows(list).indexOf("T1004") ? 1 : 2;
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		// Menu item id 2 is expected to cancel the favourite, bringing the count to 1 and removing
		// T1001 on the server too.
		favourites.onContextItemSelected(new RoboMenuItem(2));
		waitFor(() -> title(favourites).equals("我的收藏(1)"));
		assertTrue(dialogText().contains("已取消收藏"));
		assertFalse(rows(list).contains("T1001"));
		assertFalse(favouritesOf("parent2").contains("T1001"));
	}

	@Test
	public void favouritesStayWhenARefreshFails() throws Exception {
		logIn("parent1");
		get("/http/Favorite?command=do&sellerId=4&username=parent1&password=" + md5("123456"));
		FavoriteListActivity favourites = start(FavoriteListActivity.class, new Intent());
		ListView list = ((PullToRefreshListView) favourites.findViewById(R.id.lListView)).getRefreshableView();
		waitFor(() -> rows(list).contains("T1004"));
		offline();
		// The pull runs while offline, so the refresh is expected to fail with the network error
		// toast.
		pull((PullToRefreshListView) favourites.findViewById(R.id.lListView), true);
		waitFor(() -> str(R.string.error_network_problem).equals(ShadowToast.getTextOfLatestToast()));
		// A failed refresh must keep the rows already loaded.
		assertTrue(rows(list).contains("T1004"));
	}

	// ---- J27 ----

	@Test
	public void recentlyViewedTutorsOpenFromMore() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.rb_main_more).performClick();
		waitFor(() -> texts(home).contains("浏览记录"));
		ListView menu = home.findViewById(R.id.otherlist);
		tapRow(menu, "浏览记录");
		Intent open = shadowOf(home).getNextStartedActivity();
		// No tutor has been opened yet, so the empty view is expected.
		ReviewedListActivity empty = start(ReviewedListActivity.class, open);
		assertEquals(View.VISIBLE, empty.findViewById(R.id.reviewed_empty).getVisibility());

		tutor("T1001");
		tutor("T1004");
		// The same intent is reused; each tutor opened above should now be listed, with its row
		// text joined from area, name and code.
		ReviewedListActivity reviewed = start(ReviewedListActivity.class, open);
		ListView list = reviewed.findViewById(R.id.reviewed_list);
		assertTrue(rows(list).containsAll(List.of("中关村王老师T1001", "望京陈老师T1004")));
		tapRow(list, "望京陈老师T1004");
		assertEquals("T1004", shadowOf(reviewed).getNextStartedActivity().getStringExtra("sellerCode"));
	}

	// ---- helpers ----

	/** Opens a tutor's page as the lists do and waits for its profile. */
	static SellerDetailsActivity tutor(String code) {
		SellerDetailsActivity page = start(SellerDetailsActivity.class, new Intent().putExtra("sellerCode", code));
		// Titles read code(name), so for T1002 this waits for a title beginning with "T1002(".
		waitFor(() -> title(page).startsWith(code + "("));
		return page;
	}

	static ListView showList(SellerDetailsActivity page) {
		// Only a shows fragment whose view exists is used; if none is found the helper fails the
		// test.
		for (Fragment f : page.getSupportFragmentManager().getFragments()) {
			if (f instanceof SellerDetailsShowFragment && f.getView() != null) {
				return ((PullToRefreshListView) f.getView().findViewById(R.id.lListView)).getRefreshableView();
			}
		}
		throw new AssertionError("no shows page");
	}

	static BaiduMap mapOf(Activity activity) {
		android.view.ViewGroup holder = activity.findViewById(R.id.map);
		// The map view is taken as the last child of the map container.
		return ((MapView) holder.getChildAt(holder.getChildCount() - 1)).getMap();
	}

	/** Every text of the latest dialog. */
	static List<String> dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<String> out = new ArrayList<>();
		// When no dialog was shown or it has been dismissed, the list stays empty.
		if (dialog != null && dialog.isShowing()) {
			SearchAndTutorListTest.collect(dialog.getWindow().getDecorView(), out);
		}
		return out;
	}

	static String favouritesOf(String user) throws Exception {
		// The password sent is the MD5 of 123456, for the given account.
		return get("/http/my?command=getfavoritelist&page=1&username=" + user + "&password=" + md5("123456")).toString();
	}

	/** What the backend answers a plain GET (for what it stored). */
	static JSONObject get(String pathAndQuery) throws Exception {
		// The request goes to the same local server the app uses; getInputStream throws on an
		// error status, so the test then fails with that exception.
		HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:" + server.port() + pathAndQuery).openConnection();
		try (InputStream in = c.getInputStream()) {
			// The whole body is read as UTF-8 and must parse as one JSON object.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		// Each digest byte becomes two lowercase hex digits, negative bytes included, so an MD5
		// always yields 32 characters; a byte of 10 becomes "0a".
		for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
