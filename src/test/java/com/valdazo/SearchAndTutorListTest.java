/*
 * Drives the search screen, the tutor list screen and the home screen in Robolectric against the
 * backend reached through `server`, and asserts on the texts their lists show. Each test starts an
 * activity with extras, types or taps as a user would, then polls with waitFor until the replies
 * have been drawn, because those replies arrive asynchronously. Some tests rewrite the backend's
 * page size through reflection, restoring it in finally blocks. Others point the app at an
 * unreachable address through the Server preference, or hold the store's monitor so that taps land
 * before any reply. The static helpers at the end find views, read row texts and simulate taps and
 * drags.
 */
package com.valdazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valdazo.Activity.R;
import com.valdazo.Activity.SearchActivity;
import com.valdazo.Activity.Security;
import com.valdazo.Activity.SellerDetailsActivity;
import com.valdazo.Activity.SellerListActivity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.PopupWindow;
import android.widget.ViewFlipper;

import com.shizhefei.view.indicator.ScrollIndicatorView;
import com.squareup.picasso.Picasso;
import com.valdazo.Activity.HomeActivity;
import com.valdazo.Activity.MyApplication;
import com.valdazo.Fragment.SellerListFragment;
import com.valdazo.common.Define;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** J12-J17: search, the tutor list with its filters, the home tabs, nearby tutors and recent filters. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndTutorListTest extends ServerTestBase {

	/**
	 * Runs before every test, so each one starts with city id 1 stored in SETTINGInfos.
	 * aNewCityClearsEveryFilter overwrites the city mid-test, and this resets it for the next
	 * test.
	 */
	@Before
	public void chosenCityIsBeijing() {
		// commit writes synchronously, unlike apply, so the activity started right after already
		// reads this city.
		RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGInfos", 0).edit()
				.putString("cityId", "1").putString("cityName", "北京").commit();
	}

	// ---- J12, J13 ----

	@Test
	public void keywordSearchSuggestsAndOpensEachKindOfMatch() {
		// start() runs the activity through setup, so it is created, started and resumed before
		// the first lookup.
		SearchActivity search = start(SearchActivity.class, new Intent());
		ListView suggestions = search.findViewById(R.id.lstv_all);
		// Setting the keyword alone is enough to bring suggestions; they arrive asynchronously,
		// which is why a waitFor comes before any assertion.
		type(search, "数学");
		waitFor(() -> rows(suggestions).contains("初中数学"));
		// rows() collects every visible text, so the group heading row counts here as well as the
		// other grade levels matching the keyword.
		assertTrue(rows(suggestions).containsAll(List.of("小学数学", "高中数学", "科目")));
		tapRow(suggestions, "初中数学");
		// Robolectric only records the intent the tap produced; getNextStartedActivity pops it,
		// and the test launches the tutor list itself with that intent.
		Intent list = shadowOf(search).getNextStartedActivity();
		assertEquals(SellerListActivity.class.getName(), list.getComponent().getClassName());
		SellerListActivity sellers = start(SellerListActivity.class, list);
		// The title embeds the tutor count of the list reply; two tutors teach this subject, T1001
		// and T1003.
		waitFor(() -> title(sellers).equals("老师(2)"));
		assertEquals("初中数学", text(sellers, R.id.test_subject_selector));
		assertTrue(rows(list(sellers)).containsAll(List.of("T1001", "T1003")));

		// The same search screen is reused: setting new text replaces the keyword, and the
		// suggestions refill for it.
		type(search, "王老师");
		waitFor(() -> rows(suggestions).contains("T1001 王老师"));
		tapRow(suggestions, "T1001 王老师");
		Intent details = shadowOf(search).getNextStartedActivity();
		assertEquals(SellerDetailsActivity.class.getName(), details.getComponent().getClassName());
		// A tutor match opens the details screen and passes only the tutor code, as the sellerCode
		// extra.
		assertEquals("T1001", details.getStringExtra("sellerCode"));

		type(search, "D1002");
		waitFor(() -> rows(suggestions).contains("少儿钢琴启蒙"));
		// An order match is tapped by its code, while the wait above keyed on another text of the
		// same row.
		tapRow(suggestions, "D1002");
		assertEquals("D1002", shadowOf(search).getNextStartedActivity().getStringExtra("orderCode"));

		// A keyword of a single space counts as empty, so the suggestion list is hidden; rows()
		// would return nothing for it in any case, so visibility is checked directly.
		type(search, " ");
		assertEquals(View.GONE, suggestions.getVisibility());
		// Cancel closes the search screen instead of only clearing the keyword.
		search.findViewById(R.id.cancel).performClick();
		assertTrue(search.isFinishing());
	}

	@Test
	public void searchLabelsReachTheTutorListFilter() {
		SearchActivity search = start(SearchActivity.class, new Intent());
		ListView suggestions = search.findViewById(R.id.lstv_all);
		type(search, "研究生");
		// Waits on the heading of the label group, since the row's own text can match before the
		// whole group has been drawn.
		waitFor(() -> rows(suggestions).contains("身份"));
		tapRow(suggestions, "研究生");
		// The chosen label travels as extras into the tutor list, which preselects the identity
		// filter and shows the label in its selector.
		SellerListActivity byPosition = start(SellerListActivity.class, shadowOf(search).getNextStartedActivity());
		waitFor(() -> title(byPosition).equals("老师(1)"));
		assertEquals("研究生", text(byPosition, R.id.test_identity_selector));
		assertTrue(rows(list(byPosition)).contains("T1001"));

		type(search, "望京");
		waitFor(() -> rows(suggestions).contains("朝阳区"));
		// A block under a district heading preselects the location filter with the block's name
		// rather than the district's.
		tapRow(suggestions, "望京");
		SellerListActivity byBlock = start(SellerListActivity.class, shadowOf(search).getNextStartedActivity());
		waitFor(() -> title(byBlock).equals("老师(1)"));
		assertEquals("望京", text(byBlock, R.id.test_location_selector));
		assertTrue(rows(list(byBlock)).contains("T1004"));
	}

	@Test
	public void searchHistoryRecordsRefillsAndDeletes() {
		// Stores credentials for parent2, so the history requests below are made as that user.
		logIn("parent2");
		SearchActivity first = start(SearchActivity.class, new Intent());
		ListView suggestions = first.findViewById(R.id.lstv_all);
		type(first, "钢琴");
		waitFor(() -> rows(suggestions).contains("科目"));
		// Tapping a subject suggestion records the keyword; a fresh SearchActivity is then needed
		// for the history list to load it.
		tapRow(suggestions, "钢琴");
		SearchActivity search = start(SearchActivity.class, new Intent());
		ListView history = search.findViewById(R.id.listviewhistory);
		waitFor(() -> rows(history).contains("钢琴"));

		tapRow(history, "钢琴");
		// Tapping a history entry copies it into the keyword box.
		assertEquals("钢琴", ((EditText) search.findViewById(R.id.keyword)).getText().toString());

		// Calls the long-press listener directly for row 0, the only entry, then picks context
		// item 1; the empty history awaited afterwards shows that item deletes the entry.
		history.getOnItemLongClickListener().onItemLongClick(history, null, 0, 0);
		search.onContextItemSelected(new RoboMenuItem(1));
		waitFor(() -> rows(history).isEmpty());
	}

	@Test
	public void searchHistoryWithoutLoginShowsTheServerText() {
		// No logIn here, so the history request is made without credentials and the server's reply
		// text is shown in the tip overlay.
		SearchActivity search = start(SearchActivity.class, new Intent());
		// Polled rather than read once, because the overlay appears only after the reply and
		// disappears again shortly after.
		waitFor(() -> "请先登录".equals(tip(search)));
	}

	// ---- J14 ----

	@Test
	public void tutorListFiltersBySubjectAndGenderAndOpensATutor() {
		// oneToOne() carries no filter, so every tutor of city 1 is listed.
		SellerListActivity sellers = start(SellerListActivity.class, oneToOne());
		waitFor(() -> title(sellers).equals("老师(5)"));
		// One tutor row shows code, slogan, gender, university, subjects, price, identity, area
		// and a service count; the list holds all five down to T1005.
		assertTrue(rows(list(sellers)).containsAll(List.of("T1001", "北大数学研究生，耐心细致", "女", "北京大学", "小学数学、初中数学、高中数学",
				"150元/小时", "研究生", "海淀区中关村", "最近服务", "8", "T1005")));
		// The subject panel has two levels: the primary list holds categories, and picking one
		// loads its subjects into the secondary list.
		click(sellers, R.id.test_subject_containter);
		ListView categories = panel(sellers, R.id.primary_filter_list);
		waitFor(() -> rows(categories).contains("初中"));
		tapRow(categories, "初中");
		ListView subjects = panel(sellers, R.id.secondary_filter_list);
		waitFor(() -> rows(subjects).contains("初中数学"));
		tapRow(subjects, "初中数学");
		waitFor(() -> title(sellers).equals("老师(2)"));
		assertEquals("初中数学", text(sellers, R.id.test_subject_selector));
		// Picking a subject closes the whole filter container, not just the panel.
		assertEquals(View.GONE, sellers.findViewById(R.id.filter_container).getVisibility());

		click(sellers, R.id.test_gender_containter);
		// No waitFor comes first: tapRow throws when the row is missing, so the gender options
		// must be present as soon as the panel opens.
		tapRow(panel(sellers, R.id.filter_list), "男");
		waitFor(() -> title(sellers).equals("老师(1)"));
		assertTrue(rows(list(sellers)).contains("清华物理系大三，理科全能"));
		// The filters combine: the subject filter still holds, and the gender filter leaves one of
		// its two tutors.
		assertFalse(rows(list(sellers)).contains("T1001"));
		tapRow(list(sellers), "T1003");
		// Tapping a tutor row starts the details screen with that tutor's code.
		assertEquals("T1003", shadowOf(sellers).getNextStartedActivity().getStringExtra("sellerCode"));
	}

	@Test
	public void identityUniversityAndDistrictPanelsNarrowTheList() {
		SellerListActivity sellers = start(SellerListActivity.class, oneToOne());
		waitFor(() -> title(sellers).equals("老师(5)"));
		// Each of the three panels opened through choose() has a single list with the same id,
		// filter_list; panel() looks in the shown panel only.
		choose(sellers, R.id.test_identity_containter, R.id.filter_list, "在职教师");
		waitFor(() -> title(sellers).equals("老师(2)"));
		assertTrue(rows(list(sellers)).containsAll(List.of("T1002", "T1005")));
		// The no-limit row drops the filter and puts the placeholder label back into the selector.
		choose(sellers, R.id.test_identity_containter, R.id.filter_list, "不限");
		waitFor(() -> title(sellers).equals("老师(5)"));
		assertEquals("身份", text(sellers, R.id.test_identity_selector));

		choose(sellers, R.id.test_university_containter, R.id.filter_list, "清华大学");
		waitFor(() -> title(sellers).equals("老师(1)"));
		choose(sellers, R.id.test_university_containter, R.id.filter_list, "不限");
		waitFor(() -> title(sellers).equals("老师(5)"));

		// The location panel works like the subject panel: districts first, then that district's
		// blocks.
		choose(sellers, R.id.test_location_containter, R.id.primary_filter_list, "朝阳区");
		ListView blocks = panel(sellers, R.id.secondary_filter_list);
		waitFor(() -> rows(blocks).contains("望京"));
		// Choosing no-limit among the blocks filters by the whole district, and the selector shows
		// the district's name.
		tapRow(blocks, "不限");
		waitFor(() -> title(sellers).equals("老师(2)"));
		assertEquals("朝阳区", text(sellers, R.id.test_location_selector));
		assertTrue(rows(list(sellers)).containsAll(List.of("T1004", "T1005")));

		// The block list fetched for the first district is reused; waiting on it shows that the
		// same view is refilled for the second district.
		choose(sellers, R.id.test_location_containter, R.id.primary_filter_list, "海淀区");
		waitFor(() -> rows(blocks).contains("中关村"));
		tapRow(blocks, "中关村");
		// The title alone can't show that the new reply arrived, because the first district also
		// gave two tutors; T1003 marks the second district's list.
		waitFor(() -> title(sellers).equals("老师(2)") && rows(list(sellers)).contains("T1003"));
		assertEquals("中关村", text(sellers, R.id.test_location_selector));
		assertTrue(rows(list(sellers)).contains("T1001"));
	}

	@Test
	public void aSecondCategoryOrDistrictTappedBeforeTheFirstOnesReplyListsOnlyItsOwnRows() throws Exception {
		SellerListActivity sellers = start(SellerListActivity.class, oneToOne());
		waitFor(() -> title(sellers).equals("老师(5)"));
		click(sellers, R.id.test_subject_containter);
		ListView categories = panel(sellers, R.id.primary_filter_list);
		waitFor(() -> rows(categories).contains("初中"));
		// Both taps are made while the store's monitor is held, so the second category is chosen
		// before the reply to the first can be sent; afterwards both replies come, in either
		// order.
		synchronized (store()) {
			tapRow(categories, "初中");
			tapRow(categories, "高中");
		}
		ListView subjects = panel(sellers, R.id.secondary_filter_list);
		waitFor(() -> rows(subjects).contains("高中数学"));
		// Gives a late reply for the first category half a second to overwrite the list before the
		// check.
		settle();
		assertFalse(rows(subjects).contains("初中数学"));

		click(sellers, R.id.test_location_containter);
		ListView districts = panel(sellers, R.id.primary_filter_list);
		waitFor(() -> rows(districts).contains("朝阳区"));
		synchronized (store()) {
			tapRow(districts, "朝阳区");
			tapRow(districts, "海淀区");
		}
		ListView blocks = panel(sellers, R.id.secondary_filter_list);
		waitFor(() -> rows(blocks).contains("中关村"));
		settle();
		assertFalse(rows(blocks).contains("望京"));
	}

	@Test
	public void pullingPagesOnUntilAllAreLoadedAndRefreshRestarts() throws Exception {
		// Two tutors per page turns five tutors into pages of 2, 2 and 1, so pulling up should
		// give 2, then 4, then 5 rows.
		JSONObject settings = serverData().getJSONObject("settings");
		settings.put("pageSize", 2);
		try {
			SellerListActivity sellers = start(SellerListActivity.class, oneToOne());
			waitFor(() -> title(sellers).equals("老师(5)") && codes(list(sellers)).size() == 2);
			// A negative dy scrolls to the end and drags up, which asks for the next page.
			pull(sellers, -400);
			waitFor(() -> codes(list(sellers)).size() == 4);
			pull(sellers, -400);
			waitFor(() -> codes(list(sellers)).size() == 5);
			// The last page holds one tutor; after it the app shows the no-more toast.
			assertEquals("没有更多了", ShadowToast.getTextOfLatestToast());
			// One more pull at the end must not add rows or duplicate the last page; idling lets
			// any reply arrive before the count of 5 is checked.
			pull(sellers, -400);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals(5, codes(list(sellers)).size());
			// Scrolls back to the top, so that a downward drag is taken as a refresh.
			list(sellers).setSelection(0);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			pull(sellers, 400);
			// A refresh starts again from page one, so the list drops back to two rows.
			waitFor(() -> codes(list(sellers)).size() == 2);
		} finally {
			// Done in finally, so a failed assertion still leaves the default page size for the
			// tests after it.
			settings.put("pageSize", 10);
		}
	}

	@Test
	public void aFailedPageIsAskedForAgainAndAWebPageAnswerListsNoTutors() throws Exception {
		JSONObject settings = serverData().getJSONObject("settings");
		settings.put("pageSize", 2);
		try {
			SellerListActivity sellers = start(SellerListActivity.class, oneToOne());
			waitFor(() -> codes(list(sellers)).size() == 2);
			// Nothing listens on port 1 of the loopback address, so the next page request fails
			// with a connection error.
			pointAt("127.0.0.1:1");
			pull(sellers, -400);
			waitFor(() -> "网络异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
			pointAt("127.0.0.1:" + server.port());
			pull(sellers, -400);
			// Four rows means the failed second page was asked for again; moving on to page three
			// would have given 2 + 1 = 3.
			waitFor(() -> codes(list(sellers)).size() == 4);
		} finally {
			settings.put("pageSize", 10);
		}
		pointAt("127.0.0.1:" + server.port() + "/portal"); // a web page answers instead of the backend
		SellerListActivity portal = start(SellerListActivity.class, oneToOne());
		// The reply can't be read as a tutor list, and the screen shows a count of zero instead of
		// failing.
		waitFor(() -> title(portal).equals("老师(0)"));
	}

	@Test
	public void rowsDrawnBeforeAnAnswerStayInStep() throws Exception {
		SellerListActivity sellers = start(SellerListActivity.class, oneToOne());
		waitFor(() -> title(sellers).equals("老师(5)"));
		ListView list = list(sellers);
		// T1002 has a photo served by the backend, and T1005 has none.
		String photo = "https://127.0.0.1:" + server.port() + "/data/seller/T1002.png";
		Picasso.with(sellers).invalidate(photo); // not yet in memory
		View row = list.getAdapter().getView(1, null, list); // T1002's photo starts loading
		// A second load of the same photo: once the probe has its picture, the row's load has
		// finished too, so any late delivery to the reused row has already happened.
		ImageView probe = new ImageView(sellers);
		Picasso.with(sellers).load(photo).into(probe);
		row = list.getAdapter().getView(2, row, list); // the row is reused for T1005, who has no photo
		waitFor(() -> {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the loader hands pictures over in batches
			return probe.getDrawable() != null;
		});
		// The reused row must still show the default picture rather than T1002's photo arriving
		// late.
		assertEquals(R.drawable.defaultpicture_male, shadowOf(((ImageView) row.findViewById(R.id.photo)).getDrawable()).getCreatedFromResId());

		click(sellers, R.id.test_identity_containter);
		ListView identities = panel(sellers, R.id.filter_list);
		waitFor(() -> rows(identities).contains("在职教师"));
		// Computed before the filter is tapped, while the row still holds the unfiltered list.
		float y = list.getChildAt(2).getTop() + 10; // where the second tutor shows
		synchronized (store()) { // the answer is slow to come
			tapRow(identities, "在职教师");
			// Down and up on a row while the adapter still holds the old five rows; the test then
			// requires only that the filtered count arrives, so a crash here fails it.
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, y, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 50, y, 0)); // a finger there while it loads
		}
		waitFor(() -> title(sellers).equals("老师(2)"));
	}

	@Test
	public void offlineListShowsRetryThenTheLastListKept() {
		pointAt("127.0.0.1:1");
		SellerListActivity offline = start(SellerListActivity.class, oneToOne());
		// With the backend unreachable on the first load, the screen shows a retry button and the
		// error text instead of a list.
		waitFor(() -> offline.findViewById(R.id.retry).getVisibility() == View.VISIBLE);
		assertEquals("网络异常，请稍后再试", text(offline, R.id.current_action));
		pointAt("127.0.0.1:" + server.port());
		// Retry asks again from the restored address, and the full list loads.
		offline.findViewById(R.id.retry).performClick();
		waitFor(() -> title(offline).equals("老师(5)"));

		pointAt("127.0.0.1:1");
		// A refresh that fails shows only a toast.
		pull(offline, 400);
		waitFor(() -> "网络异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		// Still pointing at the unreachable address, a new screen shows five tutors, so the list
		// last loaded is kept and shown when the request fails.
		SellerListActivity cached = start(SellerListActivity.class, oneToOne());
		waitFor(() -> title(cached).equals("老师(5)"));
		assertTrue(rows(list(cached)).contains("T1004"));
	}

	@Test
	public void aNewCityClearsEveryFilter() {
		// Built with a controller instead of start(), so the test can stop and restart this same
		// activity.
		ActivityController<SellerListActivity> controller = Robolectric.buildActivity(SellerListActivity.class,
				oneToOne().setClass(RuntimeEnvironment.getApplication(), SellerListActivity.class)).setup();
		SellerListActivity sellers = controller.get();
		waitFor(() -> title(sellers).equals("老师(5)"));
		choose(sellers, R.id.test_university_containter, R.id.filter_list, "北京大学");
		waitFor(() -> title(sellers).equals("老师(2)"));
		controller.pause().stop();
		// While the screen is stopped, the stored city and the application's city-changed flag and
		// time are set, as a city change elsewhere would set them.
		RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGInfos", 0).edit()
				.putString("cityId", "2").putString("cityName", "上海").commit();
		MyApplication.getInstance().setCityChanged(true);
		MyApplication.getInstance().setLastTimeCityChanged(new Date());
		// Coming back from stop makes the screen notice the new city and reload.
		controller.restart().resume();
		// Two tutors matched the university filter in the old city as well, so T2002 is what
		// proves the list reloaded for the new city.
		waitFor(() -> title(sellers).equals("老师(2)") && rows(list(sellers)).contains("T2002"));
		// The university selector is back to its placeholder, meaning the filter was cleared
		// rather than carried over.
		assertEquals("学校", text(sellers, R.id.test_university_selector));
	}

	// ---- J15, J16 ----

	@Test
	public void homeTabsListTheirTutors() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The tab strip is filled from a reply, so the test waits for a tab text before looking
		// for the tab.
		waitFor(() -> texts(home).contains("钢琴"));
		tab(home, "钢琴").performClick();
		waitFor(() -> rows(tabList(home, "钢琴")).contains("T1004"));
		// codes() keeps only tutor codes, so exactly one tutor is listed under this subject tab.
		assertEquals(List.of("T1004"), codes(tabList(home, "钢琴")));
		assertTrue(rows(tabList(home, "钢琴")).contains("钢琴十级，专职钢琴陪练"));

		tab(home, "清华大学").performClick();
		waitFor(() -> rows(tabList(home, "清华大学")).contains("T1003"));
		tab(home, "附近老师").performClick();
		// Opening the nearby tab without permission asks for fine location; Robolectric records
		// the request instead of showing a dialog.
		ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
		assertTrue(List.of(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
		// Answers the recorded request as denied, by calling the activity's result callback with
		// the same request code.
		home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("需要定位权限", ShadowToast.getTextOfLatestToast());

		// Grants a location fix, so the nearby tab can load on its next opening.
		giveLocation(39.9087, 116.3975, "北京");
		tab(home, "清华大学").performClick();
		// Switching away and back makes the nearby tab try again, now with a fix.
		tab(home, "附近老师").performClick();
		waitFor(() -> codes(nearbyTab(home)).size() == 5);
		// Sorted by distance, T1005 comes first, and distances are shown in kilometres with one
		// decimal.
		assertEquals("T1005", codes(nearbyTab(home)).get(0));
		assertTrue(rows(nearbyTab(home)).contains("5.4km"));
	}

	@Test
	public void aHomeTabRowReusedForATutorWithoutPhotoKeepsTheDefault() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitFor(() -> texts(home).contains("全部老师"));
		tab(home, "全部老师").performClick();
		// The all-tutors tab is matched as "0": its page has no subject or university name, so
		// tabList falls back to the orderBy argument, which reads as 0 when absent.
		ListView all = tabList(home, "0");
		waitFor(() -> codes(all).contains("T1005"));
		// Adapter positions include header views, so each index into codes() is shifted by the
		// header count; with one header, codes index 1 becomes position 2.
		int withPhoto = all.getHeaderViewsCount() + codes(all).indexOf("T1002"), without = all.getHeaderViewsCount() + codes(all).indexOf("T1005");
		String photo = "https://127.0.0.1:" + server.port() + "/data/seller/T1002.png";
		Picasso.with(home).invalidate(photo); // not yet in memory
		View row = all.getAdapter().getView(withPhoto, null, all);
		ImageView probe = new ImageView(home);
		Picasso.with(home).load(photo).into(probe);
		row = all.getAdapter().getView(without, row, all); // the row is reused for T1005, who has no photo
		waitFor(() -> {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the loader hands pictures over in batches
			return probe.getDrawable() != null;
		});
		// Same check as on the tutor list screen, here for the home tab adapter.
		assertEquals(R.drawable.defaultpicture_male, shadowOf(((ImageView) row.findViewById(R.id.photo)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aHomeTabPageThatFailedToLoadComesWithTheNextPull() throws Exception {
		JSONObject settings = serverData().getJSONObject("settings");
		settings.put("pageSize", 2);
		try {
			HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			waitFor(() -> texts(home).contains("全部老师"));
			tab(home, "全部老师").performClick();
			ListView all = tabList(home, "0");
			waitFor(() -> codes(all).size() == 2);
			pointAt("127.0.0.1:1");
			// Scrolls past the loaded rows, so the drag below is taken as a request for the next
			// page.
			all.scrollListBy(1000);
			pull((PullToRefreshBase<?>) all.getParent(), false);
			waitFor(() -> "网络异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
			pointAt("127.0.0.1:" + server.port());
			pull((PullToRefreshBase<?>) all.getParent(), false);
			waitFor(() -> codes(all).size() > 2);
			// Waits for any growth and then requires exactly four: the failed second page came
			// with this pull, and no page was skipped, which would have given three.
			assertEquals(4, codes(all).size());
		} finally {
			settings.put("pageSize", 10);
		}
	}

	@Test
	public void nearbyTutorsComeNearestFirstWithTheirDistance() {
		giveLocation(39.9087, 116.3975, "北京");
		// The extras the home page sends for the nearby entry: distance order and no other filter.
		Intent fromHome = new Intent().putExtra("orderBy", Define.SellerOrderBy.Distance.getCode());
		SellerListActivity sellers = start(SellerListActivity.class, fromHome);
		waitFor(() -> title(sellers).equals("老师(5)"));
		List<String> codes = codes(list(sellers));
		assertEquals("T1005", codes.get(0));
		assertTrue(rows(list(sellers)).contains("5.4km"));
		assertEquals("附近", text(sellers, R.id.test_location_selector));
		// The app announces the place of the given fix in a toast.
		assertTrue(ShadowToast.showedToast("您当前位于：北京市中心"));
		// The latitude of the fix is stored for later requests.
		assertEquals("39.9087", RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGInfos", 0).getString("lastLat", ""));
	}

	@Test
	public void nearbyTutorsWithNoFixToBeHadStillLoad() {
		Intent fromHome = new Intent().putExtra("orderBy", Define.SellerOrderBy.Distance.getCode());
		SellerListActivity sellers = start(SellerListActivity.class, fromHome); // no location permission
		// Even with no permission and so no fix, the list still loads all five tutors.
		waitFor(() -> title(sellers).equals("老师(5)"));
		// With no fix, a latitude of zero is stored.
		assertEquals("0.0", RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGInfos", 0).getString("lastLat", ""));
	}

	@Test
	public void choosingNearbyInTheLocationPanelOrdersByDistance() {
		giveLocation(39.9834, 116.3162, "北京");
		SellerListActivity sellers = start(SellerListActivity.class, oneToOne());
		waitFor(() -> title(sellers).equals("老师(5)"));
		// Nearby is a row of the location panel's primary list; choosing it switches to distance
		// order.
		choose(sellers, R.id.test_location_containter, R.id.primary_filter_list, "附近");
		// Waits on both the order and the distance label, since five rows were already shown
		// before this reply.
		waitFor(() -> codes(list(sellers)).indexOf("T1001") == 0 && rows(list(sellers)).contains("0m"));
		assertEquals("附近", text(sellers, R.id.test_location_selector));
	}

	// ---- J17 ----

	@Test
	public void recentFiltersReapplyAndDelete() {
		// Extras as a home-page university link would send them.
		Intent hotUniversity = new Intent().putExtra("universityId", "1").putExtra("universityName", "北京大学");
		SellerListActivity sellers = start(SellerListActivity.class, hotUniversity);
		waitFor(() -> title(sellers).equals("老师(2)"));
		choose(sellers, R.id.test_gender_containter, R.id.filter_list, "女");
		waitFor(() -> title(sellers).equals("老师(1)"));

		// The view with id nearby opens the popup of recent filter combinations.
		sellers.findViewById(R.id.nearby).performClick();
		PopupWindow recent = latestPopup();
		ListView conditions = recent.getContentView().findViewById(R.id.historylist);
		// Newest first; a combination is shown as its labels joined by a space.
		assertEquals(List.of("女 北京大学", "北京大学"), titles(conditions));
		// Reapplying a combination replaces every filter, so the gender filter goes back to its
		// placeholder, and the popup closes.
		tapRow(conditions, "北京大学");
		waitFor(() -> title(sellers).equals("老师(2)"));
		assertEquals("性别", text(sellers, R.id.test_gender_selector));
		assertFalse(recent.isShowing());

		sellers.findViewById(R.id.nearby).performClick();
		PopupWindow again = latestPopup();
		ListView list = again.getContentView().findViewById(R.id.historylist);
		// The entry just reapplied moved to the top, so the combination with gender is now at
		// position 1.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("女 北京大学", ((TextView) row.findViewById(R.id.itemname)).getText().toString());
		// The delete icon of a row removes that combination at once, without closing the popup.
		row.findViewById(R.id.imageShare).performClick();
		assertEquals(List.of("北京大学"), titles(list));
		again.getContentView().findViewById(R.id.cancel).performClick();
		assertFalse(again.isShowing());
		// Opening the list with a subject adds a combination; the popup of this new screen shows
		// it first, above the entry kept from before.
		SellerListActivity reopened = start(SellerListActivity.class, new Intent().putExtra("subjectId", "401").putExtra("subjectName", "钢琴"));
		waitFor(() -> title(reopened).equals("老师(1)"));
		reopened.findViewById(R.id.nearby).performClick();
		assertEquals(List.of("钢琴", "北京大学"),
				titles(latestPopup().getContentView().findViewById(R.id.historylist)));
	}

	// ---- helpers ----

	/** The extras of the home page's "one-to-one tutoring" service item: all of the city's tutors. */
	static Intent oneToOne() {
		return new Intent().putExtra("serviceItemId", "1").putExtra("serviceItemName", "一对一家教");
	}

	/**
	 * Idling the main looper runs whatever the click posted before the caller looks at the result.
	 */
	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** A list inside the filter panel now shown. */
	static ListView panel(Activity activity, int id) {
		// The flipper shows one panel at a time, and several panels use the same list ids, so the
		// lookup is confined to the panel now shown.
		return ((ViewFlipper) activity.findViewById(R.id.filter_popup_window)).getCurrentView().findViewById(id);
	}

	/** Lets replies still on their way arrive (half a second). */
	static void settle() {
		// Uses wall-clock time because replies come from another thread, not from the main looper.
		long end = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Opens a filter tab and, once its list is loaded, taps the row. */
	static void choose(Activity activity, int tab, int list, String row) {
		click(activity, tab);
		ListView rows = panel(activity, list);
		// The panel's rows come from a reply, so the helper waits for them before tapping.
		waitFor(() -> rows(rows).contains(row));
		tapRow(rows, row);
	}

	/** The tutor codes of the list's rows, in order. */
	static List<String> codes(ListView list) {
		List<String> out = new ArrayList<>();
		for (String text : rows(list)) {
			// Keeps only texts made of T and four digits: "T1001" stays, "150元/小时" is dropped; the
			// order is the adapter's.
			if (text.matches("T\\d{4}")) {
				out.add(text);
			}
		}
		return out;
	}

	static List<String> titles(ListView list) {
		List<String> out = new ArrayList<>();
		// Builds a fresh view for each adapter position and reads its itemname text, so only rows
		// with that view are expected.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.itemname)).getText().toString());
		}
		return out;
	}

	/** A finger dragging the list by dy pixels (down when positive, after scrolling to the end when up) and letting go. */
	static void pull(Activity activity, int dy) {
		// Touches go to the pull-to-refresh container, which decides between scrolling and
		// pulling.
		View ptr = activity.findViewById(R.id.lListView);
		ListView list = list(activity);
		// When pulling up, scrolls 200 pixels at a time until the list can't scroll further, at
		// most 20 times, so the drag starts at the end.
		for (int i = 0; i < 20 && dy < 0 && list.canScrollVertically(1); i++) {
			list.scrollListBy(200);
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		// Down at y 500, a move halfway, a move to the full distance, then up; with dy -400 the
		// finger goes to 300, then 100.
		ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 500, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 500 + dy / 2, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 50, 500 + dy, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 50, 500 + dy, 0));
	}

	static PopupWindow latestPopup() {
		// Robolectric records the last popup window shown in the application.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static void pointAt(String hostAndPort) {
		// Commit writes synchronously, so the next request made after this call already uses the
		// new address.
		RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGInfos", 0).edit().putString("Server", hostAndPort).commit();
	}

	/** The running backend's store: while a test holds its lock, the backend answers no request. */
	static Object store() throws Exception {
		// getDeclaredField finds only fields declared by the server's own class, not inherited
		// ones; setAccessible lets a private field be read.
		Field store = server.getClass().getDeclaredField("store");
		store.setAccessible(true);
		return store.get(server);
	}

	/** The running backend's data (its settings such as the page size are part of it). */
	static JSONObject serverData() throws Exception {
		// The object returned is the same one the backend holds, so a put on it changes what the
		// backend uses.
		Object data = store();
		Field d = data.getClass().getDeclaredField("d");
		d.setAccessible(true);
		return (JSONObject) d.get(data);
	}

	static View tab(HomeActivity home, String name) {
		List<View> found = new ArrayList<>();
		// The list is cast through List<?> because findViewsWithText wants an ArrayList<View>.
		home.getWindow().getDecorView().findViewsWithText((ArrayList<View>) (List<?>) found, name, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			// Walks up the parents and keeps only a view inside the ScrollIndicatorView, so the
			// same text in a tutor row isn't taken for a tab; the walk stops where the parent is
			// no longer a View.
			for (View p = v; p != null && p.getParent() instanceof View; p = (View) p.getParent()) {
				if (p instanceof ScrollIndicatorView) {
					return v;
				}
			}
		}
		throw new AssertionError("no tab " + name);
	}

	static ListView nearbyTab(HomeActivity home) {
		// The nearby tab is named by the distance order code, the fallback tabList uses when a
		// page carries no subject or university name.
		return tabList(home, String.valueOf(Define.SellerOrderBy.Distance.getCode()));
	}

	/** The tutor list of the home tab with that name (the distance order code for the nearby tab). */
	static ListView tabList(HomeActivity home, String name) {
		// Only fragments that are added are searched, since their child managers hold the tab
		// pages.
		for (Fragment main : home.getSupportFragmentManager().getFragments()) {
			if (main.isAdded()) {
				for (Fragment page : main.getChildFragmentManager().getFragments()) {
					// A page whose view hasn't been created yet is skipped; the name is the
					// subject name if present, otherwise the university name, otherwise the
					// orderBy int as text.
					if (page instanceof SellerListFragment && page.getView() != null && name.equals(
							page.getArguments().getString("subjectName", page.getArguments().getString("universityName",
							String.valueOf(page.getArguments().getInt("orderBy")))))) {
						// The page's pull-to-refresh view wraps the ListView, which
						// getRefreshableView returns.
						return ((PullToRefreshListView) page.getView().findViewById(R.id.lListView)).getRefreshableView();
					}
				}
			}
		}
		throw new AssertionError("no tab page " + name);
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setClass makes the intent explicit for the class being started.
		return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	static void logIn(String user) {
		// Stores the MD5 of a fixed password; names starting with tutor get user type 2, all
		// others type 1.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdazo", Context.MODE_PRIVATE).edit()
				.putString("username", user).putString("password", Security.md5("123456")).putBoolean("logined", true)
				.putString("usertype", user.startsWith("tutor") ? "2" : "1").commit();
	}

	static void type(Activity activity, String text) {
		((EditText) activity.findViewById(R.id.keyword)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String title(Activity activity) {
		return text(activity, R.id.title);
	}

	static ListView list(Activity activity) {
		// Returns the ListView inside the pull-to-refresh wrapper, where the adapter and rows
		// live.
		return ((PullToRefreshListView) activity.findViewById(R.id.lListView)).getRefreshableView();
	}

	/** Every text of every row the list's adapter gives, headers included. */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		// An absent adapter or a list that isn't visible yields an empty result; getView with no
		// old view builds fresh rows, so nothing stale is read.
		for (int i = 0; adapter != null && list.getVisibility() == View.VISIBLE && i < adapter.getCount(); i++) {
			collect(adapter.getView(i, null, list), out);
		}
		return out;
	}

	/** Taps the first row showing the text, as a finger on it would. */
	static void tapRow(ListView list, String text) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			List<String> shown = new ArrayList<>();
			collect(row, shown);
			if (shown.contains(text)) {
				// The click goes through the list with the built row, its position and its id, as
				// the item listener would get it from a real tap.
				list.performItemClick(row, i, adapter.getItemId(i));
				// Idling runs what the click posted, such as a started activity or a request being
				// sent.
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
		}
		// The failure message lists every row text, to show what the list held instead.
		throw new AssertionError("no row shows " + text + ": " + rows(list));
	}

	static void collect(View view, List<String> out) {
		// Views that are invisible or gone are skipped together with all their children, so hidden
		// parts of a row never match.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// An EditText is a TextView, so typed text counts too; empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** The text of the activity's (or its pages') 1.5 s tip overlay while it shows, else null. */
	static String tip(Activity activity) {
		try {
			// WindowManagerGlobal isn't public, so it is reached through reflection; mViews holds
			// the root view of each window that has been added.
			Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
			java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
			views.setAccessible(true);
			// Copied before looping, so windows added or removed meanwhile don't disturb the loop.
			List<?> roots = new ArrayList<>((List<?>) views.get(global));
			// Walks from the newest window down, so the tip shown last is found first.
			for (int i = roots.size() - 1; i >= 0; i--) {
				View root = (View) roots.get(i);
				View body = root.findViewById(R.id.body);
				// Only a visible window of this activity with a text view id body counts as the
				// tip.
				if (body instanceof TextView && root.getVisibility() == View.VISIBLE && root.getContext() == activity) {
					return ((TextView) body).getText().toString();
				}
			}
			return null;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
