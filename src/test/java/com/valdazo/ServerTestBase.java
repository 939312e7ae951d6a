/*
 * Before each test it makes sure a stub HTTP server is running, resets process-wide singletons and
 * saves the server's address as the app's custom server. It also offers static helpers that play
 * the device and the user. The server object sits in a static field, so the tests of one class
 * share it; @AfterClass stops and clears it, and the next class starts its own. Helpers that wait
 * run the main looper themselves, because the tests only see network answers once that looper has
 * run.
 */
package com.valdazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.valdazo.Activity.MyApplication;
import com.valdazo.Activity.R;
import com.valdazo.Activity.Security;
import com.valdazo.server.StubServer;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Starts stubs/server on a free loopback port and points the app at it through its own server setting. */
public abstract class ServerTestBase {
	protected static StubServer server;

	@Before
	public void pointAppAtServer() throws Exception {
		if (server == null) {
			// Started with 0; wherever a URL is built, the port actually in use is read back with
			// port().
			server = StubServer.start(0);
		}
		// each test is a new phone: forget the file roots FileProvider keeps and the screens the last test
		// left registered on the app-wide EventBus
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		Field bus = EventBus.class.getDeclaredField("defaultInstance");
		bus.setAccessible(true);
		// With the static default instance set to null, the next EventBus.getDefault() builds a
		// new bus that has no subscribers.
		bus.set(null, null);
		Context app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the next screen a test builds already reads the stub
		// server as its backend.
		app.getSharedPreferences("SETTINGInfos", 0).edit()
				.putBoolean("IsCustomServer", true).putString("Server", "127.0.0.1:" + server.port()).commit();
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop();
			// Cleared so that a later class's @Before starts a new server instead of keeping a
			// stopped one.
			server = null;
		}
	}

	/** The device's part: location permission, a network fix and the geocoder's city for it. */
	public static void giveLocation(double latitude, double longitude, String city) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// Stamped with the current time, so the fix is as recent as the test itself.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		Address address = new Address(Locale.CHINA);
		address.setLocality(city);
		address.setAddressLine(0, city + "市中心");
		// A static field: the list stays in place for later tests in the same process until
		// something replaces it.
		DeviceGeocoder.addresses = Collections.singletonList(address);
	}

	/** Lets the main looper run until the condition holds (loopj answers arrive on it). */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline is 10 seconds of wall time. Each round drains the main looper, checks the
		// condition, then sleeps 20 ms so background threads can post their results. For example,
		// a result posted after 45 ms is seen on the third round. When the deadline passes, the
		// test fails with an AssertionError.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("timed out waiting");
	}

	/** Every visible text of the activity's window, in layout order. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// An invisible or gone view hides its whole subtree, so the walk stops here; a GONE panel
		// holding three labels adds nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out, so blank labels do not take positions in the list.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** The user answers the app's last permission request (the system's dialog hands the result back). */
	protected static void answerPermission(Activity a, int code, boolean granted) {
		ShadowActivity.IntentForResult asked = null;
		// Takes every activity that was started for a result and keeps only the last, the newest
		// request; the earlier ones are dropped from the queue.
		for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
			asked = r;
		}
		// Only the low 16 bits are compared, so a request code that has extra bits packed into its
		// upper half still matches the plain code the caller gives.
		assertEquals(code, asked.requestCode & 0xffff);
		String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] results = new int[names.length];
		Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (granted) {
			// The grant is also recorded on the application, so later checkSelfPermission calls
			// see the permission as held, as after a real grant.
			shadowOf(app()).grantPermissions(names);
		}
		// The answer reaches the activity in the form the system dialog uses: every requested name
		// with the same grant or deny code.
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
	}

	/** A pull by touch: down from the top to refresh, up from the end to load more. */
	protected static void pull(PullToRefreshBase<?> view, boolean down) {
		long t = SystemClock.uptimeMillis();
		// The gesture starts at mid-height and travels 400 px. A 600 px view gets a press at 300
		// and a release at 700 when pulling down, or at -100 when pulling up.
		float from = view.getHeight() / 2f, to = down ? from + 400 : from - 400;
		// DOWN, MOVE and UP are 50 ms apart and all use x = 50.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, from, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, to, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, to, 0));
	}

	/** A logged-in user as FragmentActivityBase.setLogined stores it. */
	protected static void login(String user, int type) {
		// Uses the keys of a stored login: username, an MD5 of the fixed password, the logged-in
		// flag, and the user type as a string.
		app().getSharedPreferences("com.valdazo", 0).edit().putString("username", user).putString("password", Security.md5("123456"))
				.putBoolean("logined", true).putString("usertype", String.valueOf(type)).commit();
		// The in-memory state on MyApplication is set as well, so it agrees with the preferences.
		MyApplication.getInstance().setLogin(true);
		MyApplication.getInstance().setUsername(user);
		MyApplication.getInstance().setUserTypeId(String.valueOf(type));
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The next screen the app started (permission requests aside). */
	protected static Intent next() {
		Intent i = shadowOf(app()).getNextStartedActivity();
		// Permission requests also arrive as started activities; skipping them means the intent
		// returned is a real screen.
		while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
			i = shadowOf(app()).getNextStartedActivity();
		}
		assertNotNull("no screen was started", i);
		return i;
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static void clickItem(AdapterView<?> list, int position) {
		// Only laid-out rows exist as children, indexed from the first visible position; with
		// first visible 3, position 5 uses child 2.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	protected static void dialogButton(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		// Idling afterwards runs whatever the click posted to the main looper before the test
		// checks the outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Points the app at a path where stubs/server answers 404 to every request: a failing backend. */
	protected static void offline() {
		// Only the path changes; host and port still point at the stub server.
		settings().edit().putString("Server", "127.0.0.1:" + server.port() + "/data").commit();
	}

	protected static void online() {
		settings().edit().putString("Server", "127.0.0.1:" + server.port()).commit();
	}

	/** The app's alert (CustomDialog) once it shows. */
	protected static Dialog shownDialog() {
		// The message view is also required, so a different dialog that is showing is not mistaken
		// for the alert.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message) != null);
		return ShadowDialog.getLatestDialog();
	}

	protected static String str(int id, Object... args) {
		// Formats the string resource with the given arguments, so expected texts follow the
		// resource wording instead of copies of it.
		return app().getString(id, args);
	}

	protected static SharedPreferences settings() {
		return app().getSharedPreferences("SETTINGInfos", 0);
	}
}
