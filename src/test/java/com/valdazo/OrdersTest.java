/*
 * Robolectric tests that drive the app's order screens against the local test server held in the
 * inherited server field, using the shared data from SearchAndTutorListTest. Each test seeds
 * preferences such as city, newest-seen order id or login. It then builds activities from intents
 * and uses waitFor until the server's reply is on screen. Results are checked through visible
 * texts, started intents, dialogs, toasts and tip overlays. freshServer stops the server after
 * each test, and is also called partway through some tests so the later steps run on cached copies
 * or meet a network failure. The helpers walk the view tree for visible views by id or text and
 * fake taps and swipes, idling the main looper so the work they post runs before the next check.
 */
package com.valdazo;

import static com.valdazo.SearchAndTutorListTest.serverData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.valdazo.Activity.AppointmentListToSellerActivity;
import com.valdazo.Activity.AppointmentOrderActivity;
import com.valdazo.Activity.BuyerHistory;
import com.valdazo.Activity.HomeActivity;
import com.valdazo.Activity.LoginActivity;
import com.valdazo.Activity.MyApplication;
import com.valdazo.Activity.OrderDetailsActivity;
import com.valdazo.Activity.OrderListActivity;
import com.valdazo.Activity.R;
import com.valdazo.Activity.SellerDetailsActivity;
import com.valdazo.Activity.ShowMapActivity;
import com.valdazo.Activity.WebWrapperActivity;
import com.valdazo.db.DbHelper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** J42-J47: the orders tab and list, order details, applying, a buyer's orders and the appointments to tutors. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w400dp-h3000dp")
public class OrdersTest extends ServerTestBase {

	/**
	 * Runs after every test so the next one starts with no server left running. Tests also call it
	 * mid-way to cut the server off, and the null check makes the second call after that do
	 * nothing.
	 */
	@After
	public void freshServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	@Test
	public void j42OrdersTab() {
		// With a newest-seen id of 1010, D1012 must carry the new-order mark and D1010 must not.
		// Once the list has loaded, the stored id must have been raised to 1012.
		inBeijing("1010");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Choosing the tab triggers the first load; waiting for D1002 means that page has arrived
		// before anything is checked.
		home.findViewById(R.id.rb_main_order).performClick();
		waitFor(() -> texts(home).contains("D1002"));
		assertTrue(texts(home).containsAll(Arrays.asList("订单(11)", "全部", "招募中", "我的应聘",
				"D1012", "初中数学", "海淀区五道口", "180元/小时", "2024-05-22 15:00")));
		// The rows are checked before any pull, while the first page is the one laid out.
		ListView list = listShowing(home, "D1012");
		assertEquals(View.VISIBLE, row(list, "D1012").findViewById(R.id.imageNewOrder).getVisibility());
		assertEquals(View.GONE, row(list, "D1010").findViewById(R.id.imageNewOrder).getVisibility());
		assertEquals("1012", app().getSharedPreferences("SETTINGInfos", 0).getString("minOrderId", ""));

		// The pull with true finds nothing newer and shows the no-new-orders text. The pull with
		// false fetches more rows until D1001 appears.
		pull((PullToRefreshBase<?>) list.getParent(), true);
		waitFor(() -> texts(home).contains("暂无新订单，请稍候"));
		pull((PullToRefreshBase<?>) list.getParent(), false);
		waitFor(() -> texts(home).contains("D1001"));
		// The adapter holds one item more than there are orders, so subtracting one leaves the 11
		// the title announces.
		assertEquals(11, list.getAdapter().getCount() - 1);

		// Tapping a row must start OrderDetailsActivity with that row's code in the orderCode
		// extra.
		tapRow(list, "D1001");
		Intent details = shadowOf(home).getNextStartedActivity();
		assertEquals(OrderDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("D1001", details.getStringExtra("orderCode"));
	}

	@Test
	public void ordersTabShowsOnlyMineAfterACityChange() {
		inBeijing("0");
		login("tutor1", 2);
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		home.findViewById(R.id.rb_main_order).performClick();
		waitFor(() -> texts(home).contains("订单(11)"));
		// The screen first shows all 11 orders. After the only-mine setting and a city change
		// happen while it is stopped, resuming must reload just this tutor's 5 orders, which leave
		// out D1002.
		onlyMineThenACity(controller);
		waitFor(() -> texts(home).contains("订单(5)"));
		assertFalse(texts(home).contains("D1002"));
	}

	@Test
	public void ordersTabTurnedBeforeItsReplyLoadsAgain() {
		inBeijing("0");
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
		c.get().findViewById(R.id.rb_main_order).performClick();
		// recreate rebuilds the activity right after the tab is chosen, before any wait lets the
		// reply through. The rebuilt screen must still end up showing the list.
		c.recreate();
		waitFor(() -> texts(c.get()).contains("D1002"));
	}

	@Test
	public void ordersTabThatNeedsLoginShowsTheLoginPanelAndReloadsAfterLogin() {
		inBeijing("0");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.rb_main_order).performClick();
		waitFor(() -> texts(home).contains("D1002"));
		// Choosing the mine filter while logged out shows the full-screen login panel and a count
		// of zero. settle is run first so the panel's visibility has settled before the search.
		click(home, "我的应聘");
		settle(home);
		waitFor(() -> visible(home.getWindow().getDecorView(), R.id.fullscreen_login) != null);
		assertTrue(texts(home).contains("订单(0)"));
		// The panel's button starts LoginActivity. That intent is run through a real
		// LoginActivity, and its result is handed back to home with receiveResult, as the system
		// would on return.
		visible(home.getWindow().getDecorView(), R.id.fullscreen_login).findViewById(R.id.login).performClick();
		Intent toLogin = shadowOf(home).getNextStartedActivity();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		((EditText) login.findViewById(R.id.username)).setText("tutor1");
		((EditText) login.findViewById(R.id.password)).setText("123456");
		login.findViewById(R.id.loginbutton).performClick();
		// The login screen finishes itself only after the server accepts the credentials, so only
		// then is there a result intent to pass back.
		waitFor(login::isFinishing);
		shadowOf(home).receiveResult(toLogin, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		// After the result the tab must reload the mine list with two orders and the login panel
		// hidden.
		waitFor(() -> texts(home).contains("订单(2)"));
		settle(home);
		assertNull(visible(home.getWindow().getDecorView(), R.id.fullscreen_login));
		ListView mine = listShowing(home, "D1004");
		assertEquals(2, mine.getAdapter().getCount() - 1);
		assertNotNull(row(mine, "D1003"));
	}

	@Test
	public void j43OrderListScreenAndItsOfflineCopy() {
		inBeijing("0");
		// fromHome false opens the list as a screen of its own. The same intent is reused below
		// for the offline copy.
		Intent intent = new Intent(app(), OrderListActivity.class).putExtra("fromHome", false);
		OrderListActivity online = Robolectric.buildActivity(OrderListActivity.class, intent).setup().get();
		waitFor(() -> texts(online).contains("D1002"));
		assertTrue(texts(online).containsAll(Arrays.asList("订单(11)", "全部", "招募中", "我的应聘", "D1012", "钢琴")));
		// The recruiting filter leaves 8 orders. The same right swipe leaves this online screen
		// open but closes the offline one below.
		click(online, "招募中");
		waitFor(() -> texts(online).contains("订单(8)"));
		swipeRight(online);
		assertFalse(online.isFinishing());

		// With the server stopped, the new screen can only show what the first one stored: the
		// 8-order recruiting list last seen, in which D1004 is absent.
		freshServer();
		OrderListActivity offline = Robolectric.buildActivity(OrderListActivity.class, intent).setup().get();
		waitFor(() -> texts(offline).contains("D1012"));
		assertTrue(texts(offline).containsAll(Arrays.asList("订单(8)", "全部", "我的应聘", "D1002")));
		assertFalse(texts(offline).contains("D1004"));
		swipeRight(offline);
		assertTrue(offline.isFinishing());
	}

	@Test
	public void orderListScreenShowsOnlyMineWhenSet() {
		inBeijing("0");
		login("tutor1", 2);
		Intent intent = new Intent(app(), OrderListActivity.class).putExtra("fromHome", false);
		ActivityController<OrderListActivity> controller = Robolectric.buildActivity(OrderListActivity.class, intent).setup();
		waitFor(() -> texts(controller.get()).contains("订单(11)"));
		onlyMineThenACity(controller);
		waitFor(() -> texts(controller.get()).contains("订单(5)") && texts(controller.get()).contains("D1012"));
		assertFalse(texts(controller.get()).contains("D1002"));

		// A second screen built afterwards must pick up the stored only-mine setting on its own
		// and start with the 5-order list.
		OrderListActivity again = Robolectric.buildActivity(OrderListActivity.class, intent).setup().get();
		waitFor(() -> texts(again).contains("订单(5)") && texts(again).contains("D1012"));
		assertFalse(texts(again).contains("D1002"));
	}

	@Test
	public void j44OrderDetails() {
		// details builds the screen from an intent carrying only the order code; everything else
		// comes from the server reply.
		OrderDetailsActivity details = details("D1001");
		waitFor(() -> texts(details).contains("初二数学一对一辅导"));
		assertTrue(texts(details).containsAll(Arrays.asList("D1001", "招募中", "李女士", "海淀区中关村南大街", "初中数学", "初二",
				"150元/小时", "男", "在校大学生、研究生", "2024-05-20 09:30", "北京大学", "周六上午", "每周2次", "期中考试75分", "中考提分")));
		assertEquals("D1001", ((TextView) details.findViewById(R.id.title)).getText().toString());

		// The map extra holds the order's longitude then latitude in one string, separated by a
		// space.
		details.findViewById(R.id.mapline).performClick();
		Intent map = shadowOf(details).getNextStartedActivity();
		assertEquals(ShowMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("116.31 39.98", map.getStringExtra("bLatLon"));
		details.findViewById(R.id.phone).performClick(); // the dialler asks for no permission
		Intent call = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:400-800-1234", call.getDataString());
		// The message button hands the order's mobile number to the started activity in the
		// address extra.
		details.findViewById(R.id.msg).performClick();
		assertEquals("13900000000", shadowOf(details).getNextStartedActivity().getStringExtra("address"));
		// Idling the looper lets the share popup show before its grid is searched. The copy-link
		// item puts the area, subject and hourly price, joined by spaces, on the clipboard.
		details.findViewById(R.id.imageShare).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		tapRow(shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.GridViewShare), "复制链接");
		assertEquals("海淀区中关村 初中数学 150元/小时", ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE))
				.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void orderDetailsDialsAtOnceUnknownOrderAndOfflineCopy() {
		// D1002's phone button must also dial at once with ACTION_DIAL and the same service
		// number.
		OrderDetailsActivity details = details("D1002");
		waitFor(() -> texts(details).contains("少儿钢琴启蒙"));
		details.findViewById(R.id.phone).performClick();
		Intent dial = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:400-800-1234", dial.getDataString());

		// An unknown code gets an error from the server, shown as a tip overlay that tip() reads.
		details("D9999");
		waitFor(() -> "订单不存在".equals(tip()));

		// With the server stopped, D1002 must still open from the copy saved on the earlier visit
		// in this test.
		freshServer();
		OrderDetailsActivity offline = details("D1002");
		waitFor(() -> texts(offline).contains("少儿钢琴启蒙"));
		assertTrue(texts(offline).containsAll(Arrays.asList("D1002", "朝阳区望京西园", "家里有钢琴。")));
	}

	@Test
	public void j45ApplyForAnOrder() {
		login("tutor1", 2);
		OrderDetailsActivity details = details("D1001");
		waitFor(() -> texts(details).contains("初二数学一对一辅导"));
		details.findViewById(R.id.reservation).performClick();
		Intent toApply = shadowOf(details).getNextStartedActivity();
		assertEquals(AppointmentOrderActivity.class.getName(), toApply.getComponent().getClassName());
		// The default of true makes this fail if the extra is missing, not just if it is true.
		assertFalse(toApply.getBooleanExtra("fromHome", true));
		AppointmentOrderActivity apply = Robolectric.buildActivity(AppointmentOrderActivity.class, toApply).setup().get();
		((EditText) apply.findViewById(R.id.message)).setText("我是北大数学研究生，周六上午有空。");
		// Success shows a dialog, and its positive button must close the apply screen.
		apply.findViewById(R.id.submit).performClick();
		waitFor(() -> "应聘成功，请等待家长联系".equals(dialogText()));
		dialogButton(R.id.dialog_positive);
		assertTrue(apply.isFinishing());

		// A fresh details screen reads the updated order from the server, which now counts 2
		// applicants.
		OrderDetailsActivity again = details("D1001");
		waitFor(() -> texts(again).contains("初二数学一对一辅导"));
		assertEquals("2", ((TextView) again.findViewById(R.id.appointmentcount)).getText().toString());
	}

	@Test
	public void applyingNeedsATutorKeepsTheMessageAndShowsRefusalsAndNetworkFailure() {
		OrderDetailsActivity visitor = details("D1001");
		waitFor(() -> texts(visitor).contains("初二数学一对一辅导"));
		// Logged out, the button shows a login-first dialog. Its positive button opens
		// LoginActivity carrying the order code.
		visitor.findViewById(R.id.reservation).performClick();
		assertEquals("请先登录", dialogText());
		dialogButton(R.id.dialog_positive);
		Intent toLogin = shadowOf(visitor).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		assertEquals("D1001", toLogin.getStringExtra("orderCode"));

		// A parent account is turned away with a tip and no screen is started.
		login("parent1", 1);
		visitor.findViewById(R.id.reservation).performClick();
		assertEquals("只有老师才能预约", tip());
		assertNull(shadowOf(visitor).getNextStartedActivity());

		login("tutor1", 2);
		// A draft typed into one screen, then left by pausing it, must reappear in a new screen
		// opened for the same order.
		Intent intent = new Intent(app(), AppointmentOrderActivity.class).putExtra("orderCode", "D1003").putExtra("fromHome", false);
		ActivityController<AppointmentOrderActivity> first = Robolectric.buildActivity(AppointmentOrderActivity.class, intent).setup();
		((EditText) first.get().findViewById(R.id.message)).setText("可以试课");
		first.pause();
		AppointmentOrderActivity apply = Robolectric.buildActivity(AppointmentOrderActivity.class, intent).setup().get();
		assertEquals("可以试课", ((EditText) apply.findViewById(R.id.message)).getText().toString());
		apply.findViewById(R.id.submit).performClick();
		// D1003 no longer recruits, so the server refuses. Unlike the success case, closing that
		// dialog keeps the screen open.
		waitFor(() -> "该订单已不再招募老师".equals(dialogText()));
		dialogButton(R.id.dialog_positive);
		assertFalse(apply.isFinishing());

		// The same submit with the server stopped must show the network error dialog.
		freshServer();
		apply.findViewById(R.id.submit).performClick();
		waitFor(() -> "网络异常，请稍后再试".equals(dialogText()));
	}

	@Test
	public void j46MyOrdersAsABuyer() {
		login("parent1", 1);
		BuyerHistory history = Robolectric.buildActivity(BuyerHistory.class).setup().get();
		waitFor(() -> texts(history).contains("D1001"));
		assertTrue(texts(history).containsAll(Arrays.asList("我的订单(3)", "D1004", "小学数学", "试课完成", "D1002", "钢琴",
				"王老师", "T1001", "已录用", "张同学", "T1003", "已应聘")));
		// The row lives in the list inside the pull wrapper. T1001's comment button opens an input
		// dialog, and confirming it empty is rejected with a toast.
		View trace = row((ListView) ((PullToRefreshBase<?>) history.findViewById(R.id.lListView)).getRefreshableView(), "T1001");
		trace.findViewById(R.id.commentbutton).performClick();
		assertEquals("评价", dialogText());
		dialogButton(R.id.dialog_positive);
		waitFor(() -> "评价内容不能为空或过长".equals(ShadowToast.getTextOfLatestToast()));
		// The second try, with text in the dialog's input, must be accepted and shown as a success
		// tip.
		trace.findViewById(R.id.commentbutton).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_input)).setText("王老师讲题很清楚");
		dialogButton(R.id.dialog_positive);
		waitFor(() -> "评价成功".equals(tip()));

		// After the refresh the new comment shows and there are still 3 groups, so the reload
		// replaces the groups rather than appending to them.
		pull((PullToRefreshBase<?>) history.findViewById(R.id.lListView), true);
		waitFor(() -> texts(history).contains("王老师讲题很清楚"));
		assertEquals(3, ((ExpandableListView) ((PullToRefreshBase<?>) history.findViewById(R.id.lListView)).getRefreshableView())
				.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void myOrdersNextPageFailingSaysSo() throws Exception {
		// A page size of 2 in the shared server data splits the parent's 3 orders over two pages,
		// so pulling with false has a second page to fetch.
		serverData().getJSONObject("settings").put("pageSize", 2);
		login("parent1", 1);
		BuyerHistory history = Robolectric.buildActivity(BuyerHistory.class).setup().get();
		waitFor(() -> texts(history).contains("D1004"));
		PullToRefreshBase<?> list = (PullToRefreshBase<?>) history.findViewById(R.id.lListView);
		pull(list, true);
		// Waiting until the loading text is gone lets the first pull finish before going offline,
		// so the next pull is the one that fails.
		waitFor(() -> !texts(history).contains("正在加载…"));
		offline();
		pull(list, false);
		waitFor(() -> str(R.string.error_network_problem).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void buyerListWithAWrongPasswordLogsOutAndOpensLogin() {
		login("parent1", 1);
		// The stored password no longer matches, so the server refuses the list. The screen must
		// clear the logged-in flag, blank the stored password, open LoginActivity and finish.
		app().getSharedPreferences("com.valdazo", 0).edit().putString("password", "654321").commit();
		BuyerHistory history = Robolectric.buildActivity(BuyerHistory.class).setup().get();
		waitFor(history::isFinishing);
		assertEquals(LoginActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
		assertFalse(app().getSharedPreferences("com.valdazo", 0).getBoolean("logined", true));
		assertEquals("", app().getSharedPreferences("com.valdazo", 0).getString("password", null));
	}

	@Test
	public void j47AppointmentsMadeToTutors() {
		login("admin", 260);
		AppointmentListToSellerActivity a = Robolectric.buildActivity(AppointmentListToSellerActivity.class).setup().get();
		// Logged in as admin, the pending tab loads 2 appointments with the tutor's name and code,
		// the message, source and time on each row.
		waitFor(() -> texts(a).contains("待处理(2)"));
		assertTrue(texts(a).containsAll(Arrays.asList("李女士", "13700000001", "010-88886666", "王老师(T1001)",
				"想预约周六上午的数学试课。", "安卓客户端", "2024-05-21 09:12", "赵先生", "陈老师(T1004)")));
		ListView list = listShowing(a, "李女士");
		// Tapping a row dials its landline number. Tapping the mobile text in the same row dials
		// the mobile number instead.
		tapRow(list, "李女士"); // the dialler asks for no permission
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-88886666", dial.getDataString());
		click(row(list, "李女士"), "13700000001");
		assertEquals("tel:13700000001", shadowOf(a).getNextStartedActivity().getDataString());
		// viewseller opens the tutor's page with the seller code. makeorder opens a web screen at
		// an admin URL that carries the appointment id.
		row(list, "李女士").findViewById(R.id.viewseller).performClick();
		Intent seller = shadowOf(a).getNextStartedActivity();
		assertEquals(SellerDetailsActivity.class.getName(), seller.getComponent().getClassName());
		assertEquals("T1001", seller.getStringExtra("sellerCode"));
		row(list, "李女士").findViewById(R.id.makeorder).performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(WebWrapperActivity.class.getName(), web.getComponent().getClassName());
		// The expected URL is built from server.port(), so it follows whichever port the test
		// server took.
		assertEquals("https://127.0.0.1:" + server.port() + "/admin/order/makeorder?appointmentId=1", web.getStringExtra("mUrl"));

		// The processed tab has 1 appointment and the all tab has 3, the 2 pending plus that one.
		a.findViewById(R.id.rb_apppintment_list_to_seller_already).performClick();
		waitFor(() -> texts(a).contains("已处理(1)"));
		assertTrue(texts(a).contains("钱女士"));
		a.findViewById(R.id.rb_apppintment_list_to_seller_all).performClick();
		waitFor(() -> texts(a).contains("全部(3)"));
	}

	@Test
	public void appointmentsDialAtOnceAndServerRefusalLogsOut() {
		login("admin", 260);
		AppointmentListToSellerActivity a = Robolectric.buildActivity(AppointmentListToSellerActivity.class).setup().get();
		waitFor(() -> texts(a).contains("待处理(2)"));
		// The second pending row's mobile number must also dial at once.
		click(row(listShowing(a, "赵先生"), "赵先生"), "13700000002");
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13700000002", dial.getDataString());

		// With a wrong stored password, switching tabs sends a request the server refuses. That
		// must log the user out and open LoginActivity.
		app().getSharedPreferences("com.valdazo", 0).edit().putString("password", "654321").commit();
		a.findViewById(R.id.rb_apppintment_list_to_seller_already).performClick();
		waitFor(() -> !app().getSharedPreferences("com.valdazo", 0).getBoolean("logined", true));
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void appointmentRowsReusedForAnotherItem() throws Exception {
		// Adds a pending appointment whose phone equals its mobile and whose message is empty,
		// raising the pending count to 3.
		SearchAndTutorListTest.serverData().getJSONArray("appointments").put(new JSONObject().put("threadId", "9")
				.put("sellerCode", "T1001").put("contact", "孙先生").put("mobile", "13700000009").put("phone", "13700000009")
				.put("message", "").put("terminateTypeId", "4").put("statusId", "1").put("createdOn", "2024-05-22 08:00"));
		login("admin", 260);
		AppointmentListToSellerActivity a = Robolectric.buildActivity(AppointmentListToSellerActivity.class).setup().get();
		waitFor(() -> texts(a).contains("待处理(3)"));
		ListView list = listShowing(a, "孙先生");
		// getView is given another row as convertView, as the list does when it recycles rows.
		// Binding the first row's data into the new row must make the mobile line visible again.
		View reused = list.getAdapter().getView(list.getPositionForView(row(list, "李女士")), row(list, "孙先生"), list);
		assertEquals(View.VISIBLE, reused.findViewById(R.id.linearlayoutmobile).getVisibility());
		// Binding the second row's data into that same view must leave a phone view whose tap
		// starts no activity.
		reused = list.getAdapter().getView(list.getPositionForView(row(list, "赵先生")), reused, list);
		reused.findViewById(R.id.tPhone).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void appointmentsLeftBeforeTheirListArrives() {
		login("admin", 260);
		// The screen is paused, stopped and destroyed straight after setup, before any reply is
		// handled. waitFor then spins two seconds of wall-clock time so a late reply can arrive,
		// and no cache entry for the list may be written by then.
		Robolectric.buildActivity(AppointmentListToSellerActivity.class).setup().pause().stop().destroy();
		long end = System.currentTimeMillis() + 2000;
		waitFor(() -> System.currentTimeMillis() > end);
		assertNull(DbHelper.getCache(app(), "CacheAppointmentListToSeller"));
	}

	// ---- helpers ----

	/** Away from the screen, the user turns on "only mine" (J41) and then picks a city (J10). */
	private static void onlyMineThenACity(ActivityController<?> controller) {
		// The setting is written while the screen is still resumed. The city change is flagged on
		// the application only after stop, so the screen meets both changes when restarted and
		// resumed.
		app().getSharedPreferences("com.valdazo", 0).edit().putBoolean("showonlymy", true).commit();
		controller.pause().stop();
		MyApplication.getInstance().setCityChanged(true);
		MyApplication.getInstance().setLastTimeCityChanged(new Date());
		controller.restart().resume();
	}

	/** The city chosen before (J10) and the newest order id seen on an earlier visit. */
	private static void inBeijing(String minOrderId) {
		giveLocation(39.9087, 116.3975, "北京");
		// minOrderId is the newest order id seen before; orders above it are treated as new.
		app().getSharedPreferences("SETTINGInfos", 0).edit().putString("cityId", "1").putString("cityName", "北京")
				.putString("minOrderId", minOrderId).commit();
	}

	private static OrderDetailsActivity details(String orderCode) {
		Intent intent = new Intent(app(), OrderDetailsActivity.class).putExtra("orderCode", orderCode);
		return Robolectric.buildActivity(OrderDetailsActivity.class, intent).setup().get();
	}

	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A dismissed or never-shown dialog counts as none, so waitFor keeps waiting until a
		// showing dialog holds the message.
		TextView message = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.dialog_message);
		return message == null ? null : message.getText().toString();
	}

	/** Lets a page scroll end: the time passes and the screen is drawn. */
	private static void settle(Activity activity) {
		// One second of looper time lets timed work finish. Drawing into a bitmap the size of the
		// decor view then runs a draw pass over the whole screen, and createBitmap needs that size
		// to be non-zero.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View screen = activity.getWindow().getDecorView();
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** The visible view with that id under root, or null. */
	private static View visible(View root, int id) {
		// A view that is not visible hides its whole subtree, so the search stops there. Children
		// are tried in order, depth first, and the first match wins.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root.getId() == id) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = visible(((ViewGroup) root).getChildAt(i), id);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	/** Clicks the visible view under root that shows the text. */
	private static void click(Activity activity, String text) {
		click(activity.getWindow().getDecorView(), text);
	}

	private static void click(View root, String text) {
		View v = find(root, text);
		if (v == null) {
			// Throws so the test fails at the missing label instead of at some later check.
			throw new AssertionError("nothing shows " + text);
		}
		v.performClick();
		// Idling runs whatever the click posted before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View find(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		// The whole text must match exactly, and getGlobalVisibleRect must report part of the view
		// on screen, so views scrolled out of sight are skipped.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.getGlobalVisibleRect(new Rect())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	/** The list that has a row showing the text. */
	private static ListView listShowing(Activity activity, String text) {
		View v = find(activity.getWindow().getDecorView(), text);
		// Climbs from the matched text to the ancestor whose parent is the ListView, which is the
		// row. A null from find means no visible view shows the text.
		while (v != null && !(v.getParent() instanceof ListView)) {
			v = (View) v.getParent();
		}
		if (v == null) {
			throw new AssertionError("no list shows " + text);
		}
		return (ListView) v.getParent();
	}

	/** The row of the list that shows the text, or null. */
	private static View row(AdapterView<?> list, String text) {
		// Only rows currently laid out as children are searched, not every adapter item, so a row
		// scrolled off is reported as null.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (find(list.getChildAt(i), text) != null) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The text of the tip overlay now showing. */
	private static String tip() {
		// The tip is looked for among views added straight to the window manager, not dialogs or
		// toasts. When several visible ones have a body view, the last one wins.
		ShadowWindowManagerImpl wm = Shadow.extract(app().getSystemService(WindowManager.class));
		String text = null;
		for (View v : wm.getViews()) {
			TextView body = v.findViewById(R.id.body);
			if (body != null && v.getVisibility() == View.VISIBLE) {
				text = body.getText().toString();
			}
		}
		return text;
	}

	/** A quick swipe to the right across the screen. */
	private static void swipeRight(Activity activity) {
		// All three events share the down time t. The move and up come 20 and 40 ms later, going
		// from x 20 through 150 to 300 at the same height: 280 pixels in 40 ms.
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 600, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 600, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 600, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the list row that shows the text. */
	private static void tapRow(AdapterView<?> list, String text) {
		View row = row(list, text);
		if (row == null) {
			throw new AssertionError("no row shows " + text);
		}
		// performItemClick needs the adapter position and its id. Both are taken from the row
		// view, so any header items in the list are counted.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
