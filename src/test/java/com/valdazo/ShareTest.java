/*
 * Robolectric tests of sharing: the share panel on the order details and home screens, the QQ
 * listener's failure and cancel, the Weibo callback screen, and the WeChat callback screen. Each
 * test opens a screen against the base class's stub server and then either drives the panel or
 * builds the callback activity by hand. It then pauses and resumes the original screen, since
 * these tests expect the result tip to appear on resume. Tips and the panel are read from the
 * extra windows the activity added to the window manager, not from its own view tree.
 */
package com.valdazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.valdazo.Activity.BindThirdParty;
import com.valdazo.Activity.FragmentActivityBase;
import com.valdazo.Activity.HomeActivity;
import com.valdazo.Activity.LoginActivity;
import com.valdazo.Activity.OrderDetailsActivity;
import com.valdazo.Activity.R;
import com.valdazo.Activity.Security;
import com.valdazo.Activity.weiboapi.WeiboEntryActivity;
import com.valdazo.Activity.wxapi.WXEntryActivity;
import com.valdazo.widget.SwitchView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** J62 share panel, J63 Weibo share, J64 WeChat callback. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends ServerTestBase {
	/**
	 * The text the order page puts on the clipboard for order D1001; it is also used as the
	 * content extra for Weibo.
	 */
	private static final String ORDER_SHARE = "海淀区中关村 初中数学 150元/小时";

	@Test
	public void j62_shareOrderPageCopyLinkAndWeChat() {
		installWeChat();
		ActivityController<OrderDetailsActivity> page = openOrder("D1001");
		OrderDetailsActivity a = page.get();
		a.findViewById(R.id.imageShare).performClick();
		GridView panel = sharePanel(a);
		// With WeChat installed the panel offers five items, and the positions clicked below count
		// from this list.
		assertEquals(Arrays.asList("朋友圈", "微信", "QQ好友", "QQ空间", "复制链接"), items(panel));

		panel.performItemClick(null, 4, 4); // copy link
		assertEquals(ORDER_SHARE, clipboard());
		assertEquals(Arrays.asList("已复制"), tips(a));

		panel.performItemClick(null, 1, 1); // WeChat chat: WeChat answers through the callback screen
		// next skips other started screens until it finds the WeChat callback; built from that
		// intent, the callback must finish at once.
		assertTrue(weChatScreen(next(WXEntryActivity.class)).isFinishing());
		// The success tip comes up only once the order page is paused and resumed.
		page.pause().resume();
		assertEquals(Arrays.asList("分享成功"), tips(a));
	}

	@Test
	public void j62_homePageShareWithoutWeChatOffersQqAndCopiesHomeText() {
		giveLocation(39.9087, 116.3975, "北京");
		// setup() runs the activity through resume before the data arrives, so the test waits
		// until the home tab strip shows a loaded title.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitFor(() -> texts(home).contains("全部老师"));
		home.findViewById(R.id.imageShare).performClick();
		GridView panel = sharePanel(home);
		// No WeChat package is registered in this test, so only three items remain and copy link
		// is at position 2.
		assertEquals(Arrays.asList("QQ好友", "QQ空间", "复制链接"), items(panel));
		panel.performItemClick(null, 2, 2);
		// The home page copies its own fixed text, not an order's.
		assertEquals("家教帮：身边的好老师，一键预约试课。", clipboard());
		assertTrue(tips(home).contains("已复制"));
	}

	@Test
	public void j62_qqReportsFailureAndCancel() throws Exception {
		ActivityController<OrderDetailsActivity> page = openOrder("D1001");
		OrderDetailsActivity a = page.get();
		a.findViewById(R.id.imageShare).performClick();
		GridView panel = sharePanel(a);
		panel.performItemClick(null, 0, 0); // QQ (no WeChat: QQ is first)
		shadowOf(Looper.getMainLooper()).idle(); // QQ's own answer comes first
		// The listener is read from the screen's field, so the test answers the way the QQ SDK
		// would, without its UI.
		qqListener(a).onError(new UiError());
		waitFor(() -> tips(a).contains("分享失败"));
		// With WeChat absent, position 1 is the second QQ target.
		panel.performItemClick(null, 1, 1); // Qzone
		shadowOf(Looper.getMainLooper()).idle();
		qqListener(a).onCancel();
		waitFor(() -> tips(a).contains("分享已取消"));
	}

	@Test
	public void j63_weiboShareResultShownOnReturn() {
		ActivityController<OrderDetailsActivity> page = openOrder("D1001");
		// The page is paused first, as when another app is in front; the Weibo screen is then
		// built with the share extras and must finish on its own.
		page.pause();
		WeiboEntryActivity weibo = Robolectric.buildActivity(WeiboEntryActivity.class, weiboIntent()).setup().get();
		waitFor(weibo::isFinishing);
		page.resume();
		assertEquals(Arrays.asList("分享成功"), tips(page.get()));
	}

	@Test
	public void j63_weiboCancelAndErrorReachTheScreen() {
		ActivityController<OrderDetailsActivity> page = openOrder("D1001");
		page.pause();
		// Weibo returns to the waiting share screen: the user cancelled
		ActivityController<WeiboEntryActivity> weibo = Robolectric.buildActivity(WeiboEntryActivity.class, weiboIntent()).create();
		// A new intent with error code 1 goes to the Weibo screen that already exists, and the
		// order page must show it as a cancel.
		weibo.newIntent(new Intent().putExtra(WeiboShareSDK.EXTRA_ERR_CODE, 1));
		assertTrue(weibo.get().isFinishing());
		page.resume();
		assertEquals(Arrays.asList("分享已取消"), tips(page.get()));
		// the share screen was re-created when Weibo answered: the failure text is Weibo's own
		page.pause();
		// Error code 2 with a message: the tip shown must be that message, word for word.
		Intent failed = weiboIntent().putExtra(WeiboShareSDK.EXTRA_ERR_CODE, 2).putExtra(WeiboShareSDK.EXTRA_ERR_MSG, "发送失败：网络超时");
		// A non-null Bundle passed to create makes onCreate see saved state, as on a screen the
		// system re-created.
		WeiboEntryActivity again = Robolectric.buildActivity(WeiboEntryActivity.class, failed).create(new Bundle()).get();
		assertTrue(again.isFinishing());
		page.resume();
		assertEquals(Arrays.asList("发送失败：网络超时"), tips(page.get()));
	}

	@Test
	public void j63_weiboScreenRecreatedSharesNoSecondTime() {
		ActivityController<OrderDetailsActivity> page = openOrder("D1001");
		page.pause();
		Intent failed = weiboIntent().putExtra(WeiboShareSDK.EXTRA_ERR_CODE, 2).putExtra(WeiboShareSDK.EXTRA_ERR_MSG, "发送失败：网络超时");
		Robolectric.buildActivity(WeiboEntryActivity.class, failed).create(new Bundle());
		shadowOf(Looper.getMainLooper()).idle(); // the share was sent before the screen was re-created: nothing else answers
		page.resume();
		assertEquals(Arrays.asList("发送失败：网络超时"), tips(page.get()));
	}

	@Test
	public void j64_weChatFailureAndCancelTexts() {
		ActivityController<OrderDetailsActivity> page = openOrder("D1001");
		// Type 2 with codes -4 and -2 gives the failure and cancel tips; -3 gives the empty string
		// because no tip window is found.
		assertEquals("分享失败", weChatAnswers(page, 2, -4));
		assertEquals("分享已取消", weChatAnswers(page, 2, -2));
		assertEquals("", weChatAnswers(page, 2, -3)); // other codes leave no text

		// a cancel while logging in or binding reads as a cancelled action; the next cancel is a share's again
		installWeChat();
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		login.get().findViewById(R.id.loginbywechat).performClick();
		next(WXEntryActivity.class);
		// Type 1 answers the login request, and its cancel shows the cancelled-action tip rather
		// than a share tip.
		assertEquals("操作已取消", weChatAnswers(login, 1, -2));
		login.get().findViewById(R.id.loginbywechat).performClick();
		weChatScreen(next(WXEntryActivity.class)); // a completed login
		assertEquals("分享已取消", weChatAnswers(login, 2, -2));
		// Binding needs a logged-in user; only the preferences are written here, not the
		// MyApplication state that the base class's login also sets.
		logIn("tutor2", "2");
		ActivityController<BindThirdParty> bind = Robolectric.buildActivity(BindThirdParty.class).setup();
		// The bind page shows its body only after it has loaded from the server.
		waitFor(() -> bind.get().findViewById(R.id.body).getVisibility() == View.VISIBLE);
		bind.get().findViewById(R.id.switchviewwechat).performClick();
		next(WXEntryActivity.class);
		assertEquals("操作已取消", weChatAnswers(bind, 1, -2));
		// After the bind is cancelled, the WeChat switch must be off.
		assertFalse(((SwitchView) bind.get().findViewById(R.id.switchviewwechat)).getSwitchStatus());
		assertEquals("分享已取消", weChatAnswers(bind, 2, -2));
	}

	// ---- helpers ----

	private static ActivityController<OrderDetailsActivity> openOrder(String code) {
		// orderCode picks the order that is loaded; the wait needs both the code and the order
		// title on screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailsActivity.class).putExtra("orderCode", code);
		ActivityController<OrderDetailsActivity> c = Robolectric.buildActivity(OrderDetailsActivity.class, intent).setup();
		waitFor(() -> texts(c.get()).contains(code) && texts(c.get()).contains("初二数学一对一辅导"));
		return c;
	}

	/** The callback screen WeChat starts; it finishes in onCreate, so it goes no further on a phone. */
	private static WXEntryActivity weChatScreen(Intent answer) {
		return Robolectric.buildActivity(WXEntryActivity.class, answer).create().get();
	}

	/**
	 * Texts of the newest dialog while it is showing; returns an empty list when there is none or
	 * it has closed.
	 */
	private static List<String> dialogTexts() {
		List<String> out = new ArrayList<>();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			collect(d.getWindow().getDecorView(), out);
		}
		return out;
	}

	private static void collect(View v, List<String> out) {
		// isShown checks this view and all its ancestors, so hidden views are skipped without
		// cutting off the walk; unlike the base class's walk, empty texts are kept.
		if (v instanceof TextView && v.isShown()) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	private static Intent weiboIntent() {
		// The extras the Weibo screen is started with: content, logo, title and target link.
		return new Intent(RuntimeEnvironment.getApplication(), WeiboEntryActivity.class).putExtra("shareContent", ORDER_SHARE)
				.putExtra("shareLogo", "http://127.0.0.1/data/zero/share.png").putExtra("shareTitle", "初二数学一对一辅导")
				.putExtra("shareTarget", "http://127.0.0.1/order/D1001");
	}

	private static void installWeChat() {
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		wechat.applicationInfo = new ApplicationInfo();
		wechat.applicationInfo.packageName = "com.tencent.mm";
		// Once this package is installed in the shadow package manager, the panel offers the
		// WeChat items, as the first test's five entries show.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
	}

	private static void logIn(String user, String type) {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.valdazo", 0).edit().putString("username", user)
				.putString("password", Security.md5("123456")).putBoolean("logined", true).putString("usertype", type).commit();
	}

	/** The next started activity of that class (others started meanwhile are passed over). */
	private static Intent next(Class<?> cls) {
		Application app = RuntimeEnvironment.getApplication();
		// Every activity started before the match is taken from the queue and dropped; if the
		// queue empties first, the test fails with an AssertionError.
		for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		throw new AssertionError("not started: " + cls.getSimpleName());
	}

	private static String clipboard() {
		ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		// Reads the first item of the primary clip, which is the text the last copy put there.
		return cm.getPrimaryClip().getItemAt(0).getText().toString();
	}

	private static List<View> windows(Activity a) {
		// Returns the views the window manager holds whose context is this activity, except its
		// own decor view, which leaves the windows the screen added, such as the panel and tips.
		ShadowWindowManagerImpl wm = Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE));
		List<View> out = new ArrayList<>();
		for (View v : wm.getViews()) {
			if (v.getContext() == a && v != a.getWindow().getDecorView()) {
				out.add(v);
			}
		}
		return out;
	}

	/** The texts of the tip overlays now shown over the activity (the screen's own and its fragments'). */
	private static List<String> tips(Activity a) {
		List<String> out = new ArrayList<>();
		for (View v : windows(a)) {
			View body = v.findViewById(R.id.body);
			// Only visible windows with a TextView under R.id.body count as tips.
			if (v.getVisibility() == View.VISIBLE && body instanceof TextView) {
				out.add(((TextView) body).getText().toString());
			}
		}
		return out;
	}

	/** WeChat answers (request type, error code) by starting the callback screen; returns the tip shown on return. */
	private static String weChatAnswers(ActivityController<? extends Activity> page, int type, int errCode) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // earlier tips fade
		page.pause();
		Intent answer = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
				.putExtra(WXAPIFactory.EXTRA_RESP_TYPE, type).putExtra(WXAPIFactory.EXTRA_ERR_CODE, errCode);
		assertTrue(weChatScreen(answer).isFinishing());
		page.resume();
		// The tip texts are joined with no separator, so no tip gives the empty string and a
		// single tip gives just its text.
		return String.join("", tips(page.get()));
	}

	private static GridView sharePanel(Activity a) {
		for (View v : windows(a)) {
			View grid = v.findViewById(R.id.GridViewShare);
			// The first shown window that holds the grid is the panel; a hidden earlier panel is
			// passed over.
			if (grid != null && v.isShown()) {
				return (GridView) grid;
			}
		}
		throw new AssertionError("no share panel");
	}

	private static List<String> items(GridView grid) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each item view is built fresh from the adapter, so the labels can be read whether or
			// not the grid has laid out its children.
			View item = grid.getAdapter().getView(i, null, grid);
			out.add(((TextView) item.findViewById(R.id.ItemText)).getText().toString());
		}
		return out;
	}

	/** The listener the screen handed to the QQ SDK for this share. */
	private static IUiListener qqListener(Activity a) throws Exception {
		// Reads a private field of FragmentActivityBase by reflection; the activity must extend
		// that class, or get throws.
		Field f = FragmentActivityBase.class.getDeclaredField("mQQShareListener");
		f.setAccessible(true);
		return (IUiListener) f.get(a);
	}
}
