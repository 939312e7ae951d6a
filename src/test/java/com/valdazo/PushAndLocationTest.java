/*
 * Robolectric tests of push handling and of the location service, run against the stub server from
 * ServerTestBase. The push helpers call the test-side XGPushService entry points (pass-through
 * message, shown notification, tapped notification) with a JSON custom content, then idle the main
 * looper so the app's handlers run before the checks. logIn stores credentials so screens start
 * logged in. stored reads the stub server's user records by reflection to check what a request
 * saved. Permission flows are driven by calling onRequestPermissionsResult directly and reading
 * the tips that CallActivity and MyLocationActivity put up.
 */
package com.valdazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.XGPushService;
import com.valdazo.Activity.AppointmentListToSellerActivity;
import com.valdazo.Activity.AppointmentOrderActivity;
import com.valdazo.Activity.CallActivity;
import com.valdazo.Activity.CityListActivity;
import com.valdazo.Activity.HomeActivity;
import com.valdazo.Activity.LoginActivity;
import com.valdazo.Activity.MyLocationActivity;
import com.valdazo.Activity.OrderDetailsActivity;
import com.valdazo.Activity.OrderListActivity;
import com.valdazo.Activity.R;
import com.valdazo.Activity.Security;
import com.valdazo.Activity.SellerListActivity;
import com.valdazo.server.StubServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** J65-J69 push (registration, pass-through messages, notifications) and J71 the location service. */
@RunWith(RobolectricTestRunner.class)
public class PushAndLocationTest extends ServerTestBase {
	/**
	 * Class name given as the tapped notification's own activity, so that screen opens directly
	 * instead of being chosen from the business type.
	 */
	private static final String NEW_ORDER = "com.valdazo.Activity.OrderDetailsActivity";

	@Test
	public void j4_j65_pushStartsWhenLoggedInAndTheTokenReachesTheServer() {
		logIn("parent1", "1");
		Robolectric.buildActivity(HomeActivity.class).setup();
		// The push token is read once, right after home's setup; it must already be saved in the
		// "tpush" preferences by then.
		String token = app().getSharedPreferences("tpush", 0).getString("token", "");
		assertFalse(token.isEmpty());
		// Registration passes the token to the server, which stores it under "xgToken" in the
		// user's record.
		waitFor(() -> token.equals(stored("parent1", "xgToken")));
	}

	@Test
	public void j66_remindPushShowsTheDotOnThePersonalTab() {
		logIn("tutor1", "2");
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// Idles so home finishes its start-up work before the dot is checked as GONE.
		idle();
		View dot = home.get().findViewById(R.id.messagebadgetarget);
		assertEquals(View.GONE, dot.getVisibility());
		home.pause();
		// The remind push arrives while home is paused; the dot shows only after resume and the
		// tab click.
		push(3, "13800000000");
		home.resume();
		home.get().findViewById(R.id.rb_main_personal).performClick();
		assertEquals(View.VISIBLE, dot.getVisibility());
	}

	@Test
	public void j66_j67_pushesThatDoNothing() {
		logIn("tutor2", "2");
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		idle();
		// Cleared so the final assertNull sees only activities started by these pushes.
		shadowOf(app()).clearNextStartedActivities();
		home.pause();
		push(3, "");                                   // Remind with an empty phone
		push(4, "");                                   // Call with an empty phone
		push(1, "13800000000");                        // Appointment
		push(2, "13800000000");                        // new order
		deliver("{\"businessType\":4}");               // no phone at all
		deliver("{\"phone\":\"13800000000\"}");        // no type
		home.resume();
		home.get().findViewById(R.id.rb_main_personal).performClick();
		assertEquals(View.GONE, home.get().findViewById(R.id.messagebadgetarget).getVisibility());
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void j67_callPushDialsAfterThreeSeconds() {
		logIn("tutor1", "2");
		Robolectric.buildActivity(HomeActivity.class).setup();
		idle();
		shadowOf(app()).clearNextStartedActivities();
		push(4, "13912345678");
		// A call push starts CallActivity at once; it comes from a non-activity context, hence
		// FLAG_ACTIVITY_NEW_TASK.
		Intent started = shadowOf(app()).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// Granted before the activity is built, so its three-second timer can dial without asking.
		shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
		CallActivity call = Robolectric.buildActivity(CallActivity.class, started).setup().get();
		assertTrue(texts(call).contains("13912345678"));
		assertTrue(texts(call).contains("3秒后拨打"));
		// Three seconds of simulated time make the timer fire: it dials the pushed number with
		// ACTION_CALL and finishes the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent dial = shadowOf(call).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:13912345678", dial.getDataString());
		assertTrue(call.isFinishing());
	}

	@Test
	public void j67_callButtonAsksForThePhonePermission() {
		Intent intent = new Intent(app(), CallActivity.class).putExtra("phone", "13912345678");
		CallActivity call = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
		String[] callPhone = {Manifest.permission.CALL_PHONE};
		call.findViewById(R.id.loginbutton).performClick();
		// The call button asks for CALL_PHONE alone, with request code 3.
		assertEquals(3, shadowOf(call).getLastRequestedPermission().requestCode);
		assertEquals(List.of(callPhone), List.of(shadowOf(call).getLastRequestedPermission().requestedPermissions));
		shadowOf(call).clearNextStartedActivities();
		call.onRequestPermissionsResult(3, callPhone, new int[] {PackageManager.PERMISSION_DENIED});
		// Each refusal leaves exactly one tip on the activity; the wording depends on whether the
		// system says a rationale should be shown.
		assertEquals(List.of("需要拨打电话权限"), tips(call));
		shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(callPhone[0], true);
		call.onRequestPermissionsResult(3, callPhone, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(List.of("已拒绝拨打电话权限，无法拨号"), tips(call));
		// the timer finds the call already asked for by the button
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(call).getNextStartedActivity());
		// A later grant for the same request code dials the number.
		call.onRequestPermissionsResult(3, callPhone, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("tel:13912345678", shadowOf(call).getNextStartedActivity().getDataString());
	}

	@Test
	public void j67_callPushLeftWithBackDialsNothing() {
		shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
		Intent intent = new Intent(app(), CallActivity.class).putExtra("phone", "13912345678");
		ActivityController<CallActivity> call = Robolectric.buildActivity(CallActivity.class, intent).setup();
		// Leaving with back and destroying the screen before three seconds pass means the timer
		// dials nothing.
		call.get().onBackPressed();
		call.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(call.get()).getNextStartedActivity());
	}

	@Test
	public void j68_shownNotificationAsksTheListToUpdate() {
		logIn("parent1", "1");
		Robolectric.buildActivity(HomeActivity.class).setup();
		idle();
		XGPushService.showNotification(app(), 7L, "新订单", "初二数学一对一辅导", "{\"businessType\":2,\"orderCode\":\"D1001\"}", null);
		idle();
		// Scans all broadcasts sent so far; one with the UPDATE_LISTVIEW action is enough.
		boolean sent = false;
		for (Intent i : shadowOf(app()).getBroadcastIntents()) {
			sent |= "com.qq.xgdemo.activity.UPDATE_LISTVIEW".equals(i.getAction());
		}
		assertTrue(sent);
	}

	@Test
	public void j69_tappedNewOrderNotificationOpensTheOrderOrTheOrders() {
		XGPushManager.registerPush(app()); // registered on an earlier run; the app is not running now
		idle();
		shadowOf(app()).clearNextStartedActivities();
		// with its order code: that order's details, above the home screen
		click("{\"businessType\":2,\"orderCode\":\"D1002\"}", null);
		// Two starts are queued, the order details first and then the home screen.
		Intent details = shadowOf(app()).getNextStartedActivity();
		assertEquals(OrderDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(HomeActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		// Home is set up before the details screen, as in the real task stack, and any starts it
		// makes are discarded.
		Robolectric.buildActivity(HomeActivity.class).setup();
		shadowOf(app()).clearNextStartedActivities();
		OrderDetailsActivity order = Robolectric.buildActivity(OrderDetailsActivity.class, details).setup().get();
		waitFor(() -> texts(order).contains("少儿钢琴启蒙"));
		assertTrue(texts(order).contains("D1002"));
		// Reserving while logged out asks for confirmation and then starts LoginActivity.
		order.findViewById(R.id.reservation).performClick();
		dialogButton(R.id.dialog_positive);
		Intent toLogin = shadowOf(order).getNextStartedActivity();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		((EditText) login.findViewById(R.id.username)).setText("tutor1");
		((EditText) login.findViewById(R.id.password)).setText("123456");
		login.findViewById(R.id.loginbutton).performClick();
		waitFor(login::isFinishing);
		// After the login result returns to the order screen, the same button opens the
		// appointment form.
		shadowOf(order).receiveResult(toLogin, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		order.findViewById(R.id.reservation).performClick();
		assertEquals(AppointmentOrderActivity.class.getName(), shadowOf(order).getNextStartedActivity().getComponent().getClassName());
		// without one: the order list
		click("{\"businessType\":2}", null);
		Intent list = shadowOf(app()).getNextStartedActivity();
		assertEquals(OrderListActivity.class.getName(), list.getComponent().getClassName());
		// Drops the home start queued after the order list.
		shadowOf(app()).getNextStartedActivity();
		// The default of true makes this fail if the extra is missing, so it has to be set to
		// false explicitly.
		assertFalse(list.getBooleanExtra("fromHome", true));
		OrderListActivity orders = Robolectric.buildActivity(OrderListActivity.class, list).setup().get();
		waitFor(() -> texts(orders).contains("订单(12)") && texts(orders).contains("D1012"));
		// a notification that opens the details screen itself: the screen reads the code from the click
		click("{\"businessType\":0,\"orderCode\":\"D1003\"}", NEW_ORDER);
		Intent direct = shadowOf(app()).getNextStartedActivity();
		OrderDetailsActivity third = Robolectric.buildActivity(OrderDetailsActivity.class, direct).setup().get();
		waitFor(() -> texts(third).contains("高一数学同步辅导"));
		// When the notification names its own activity, home is not started as well.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void j69_tappedAppointmentNotificationOpensTheAppointmentsForAnAdmin() {
		logIn("admin", "260");
		XGPushManager.registerPush(app());
		idle();
		click("{\"businessType\":1}", HomeActivity.class.getName());
		// The tapped appointment notification opens home; a usertype "260" admin then gets the
		// appointment list from the personal tab.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
		home.findViewById(R.id.rb_main_personal).performClick();
		// Polls and drains the start queue until the appointment list appears, skipping any other
		// starts that come first.
		waitFor(() -> {
			Intent next = shadowOf(app()).getNextStartedActivity();
			return next != null && next.getComponent() != null // home with no city may ask for the location first
					&& AppointmentListToSellerActivity.class.getName().equals(next.getComponent().getClassName());
		});
	}

	@Test
	public void j71_theFixReachesHomeMyLocationCityListAndTutorList() {
		giveLocation(31.2304, 121.4737, "上海");
		SharedPreferences settings = settings();
		// home, first run: the located city becomes the city
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// On first run home stores the located city; the test expects cityId "2" for the 上海 fix.
		waitFor(() -> "2".equals(settings.getString("cityId", "")));
		// my location: the located city fills the field
		logIn("parent1", "1");
		MyLocationActivity my = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
		waitFor(() -> "上海".equals(((EditText) my.findViewById(R.id.et_re_location)).getText().toString()));
		// city list: the located city is stored at once, replacing the one chosen before
		settings.edit().putString("cityId", "1").putString("cityName", "北京").commit();
		Robolectric.buildActivity(CityListActivity.class).setup();
		waitFor(() -> "2".equals(settings.getString("cityId", "")) && "上海".equals(settings.getString("cityName", "")));
		// nearby tutors: the fix is stored and the list loads by distance
		Intent nearby = new Intent(app(), SellerListActivity.class).putExtra("orderBy", 1);
		SellerListActivity sellers = Robolectric.buildActivity(SellerListActivity.class, nearby).setup().get();
		// Sorting by distance shows each tutor's distance from the fix, and a toast names where
		// the user is.
		waitFor(() -> texts(sellers).contains("2.7km"));
		assertTrue(ShadowToast.showedToast("您当前位于：上海市中心"));
		// The fix is saved as decimal strings under lastLat and lastLon.
		assertEquals("31.2304", settings.getString("lastLat", ""));
		assertEquals("121.4737", settings.getString("lastLon", ""));
	}

	@Test
	public void j71_myLocationAsksPermissionAndLocatesAgainOnTap() {
		logIn("parent1", "1");
		MyLocationActivity my = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
		String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
		// MyLocationActivity asks for the fine location permission on opening, with request code
		// 20.
		assertEquals(20, shadowOf(my).getLastRequestedPermission().requestCode);
		my.onRequestPermissionsResult(20, fine, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("需要定位权限", ShadowToast.getTextOfLatestToast());
		shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(fine[0], true);
		// Whether the system says a rationale should be shown decides which refusal toast appears.
		my.onRequestPermissionsResult(20, fine, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("已拒绝定位权限，无法定位", ShadowToast.getTextOfLatestToast());

		giveLocation(23.1291, 113.2644, "广州");
		// Granting makes the screen locate at once and fill the field with the current fix's city.
		my.onRequestPermissionsResult(20, fine, new int[] {PackageManager.PERMISSION_GRANTED});
		EditText field = my.findViewById(R.id.et_re_location);
		waitFor(() -> "广州".equals(field.getText().toString()));
		giveLocation(22.5431, 114.0579, "深圳");
		// Tapping ll_location locates again, so the field follows the new fix.
		my.findViewById(R.id.ll_location).performClick();
		waitFor(() -> "深圳".equals(field.getText().toString()));
	}

	// ---- helpers ----

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void logIn(String user, String type) {
		// Every user here logs in with the MD5 of "123456" and the login flag set.
		app().getSharedPreferences("com.valdazo", 0).edit().putString("username", user).putString("password", Security.md5("123456"))
				.putBoolean("logined", true).putString("usertype", type).commit();
	}

	/** A pass-through push of that business type to the phone. */
	private static void push(int businessType, String phone) {
		// The phone goes into the JSON as given, so "" produces an empty "phone" value rather than
		// a missing key.
		deliver("{\"businessType\":" + businessType + ",\"phone\":\"" + phone + "\"}");
	}

	private static void deliver(String customContent) {
		XGPushService.deliverTextMessage(app(), "提醒", "您有新消息", customContent);
		idle();
	}

	private static void click(String customContent, String activity) {
		// The notification id is always 9; a null activity leaves the choice of screen to the app.
		XGPushService.clickNotification(app(), 9L, "新订单", "有新的订单", customContent, activity);
		idle();
	}

	/** What the server stored for that user under that key ("" if nothing). */
	private static String stored(String name, String key) {
		// Reads the server's private "store" field and that object's "d" field, a JSONObject whose
		// "users" array holds the user records.
		try {
			Field storeField = StubServer.class.getDeclaredField("store");
			storeField.setAccessible(true);
			Object store = storeField.get(server);
			Field data = store.getClass().getDeclaredField("d");
			data.setAccessible(true);
			JSONArray users = ((JSONObject) data.get(store)).getJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				if (name.equals(users.getJSONObject(i).getString("username"))) {
					// optString gives "" when the record lacks the key, so a missing token
					// compares as empty.
					return users.getJSONObject(i).optString(key);
				}
			}
		} catch (Exception e) {
			// Reflection or JSON errors fail the test, as does a user that is not found.
			throw new AssertionError(e);
		}
		throw new AssertionError("no user " + name);
	}

	/** The texts of the tip overlays now shown over the activity. */
	private static List<String> tips(Activity a) {
		ShadowWindowManagerImpl wm = Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE));
		List<String> out = new ArrayList<>();
		for (View v : wm.getViews()) {
			View body = v.findViewById(R.id.body);
			// Counts only visible windows created with this activity's context, excluding its own
			// decor view, that hold a TextView with the id body.
			if (v.getContext() == a && v != a.getWindow().getDecorView() && v.getVisibility() == View.VISIBLE
					&& body instanceof TextView) {
				out.add(((TextView) body).getText().toString());
			}
		}
		return out;
	}
}
