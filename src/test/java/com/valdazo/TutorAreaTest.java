/*
 * Drives the tutor and admin screens of the app under Robolectric against the test server of
 * ServerTestBase. It covers paying open orders, confirming trial lessons, managing service shows,
 * downloading contacts for marketing and setting the order radius. Each test logs in, builds an
 * activity, waits for the server's answers with waitFor, and clicks views found by their shown
 * text. It then checks texts, dialogs, the tip overlay, toasts, started intents and rows of a
 * SQLite-backed contacts provider. Tests share two pieces of mutable static state:
 * AlipayAnswers.status, which is set before a payment click, and statusLines, which a text watcher
 * on the marketing status view fills. freshServer stops and drops the server after every test.
 */
package com.valdazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.valdazo.Activity.LoginActivity;
import com.valdazo.Activity.MarketingActivity;
import com.valdazo.Activity.MyApplication;
import com.valdazo.Activity.MyPayActivity;
import com.valdazo.Activity.MyShowListActivity;
import com.valdazo.Activity.MyTeachingActivity;
import com.valdazo.Activity.OrdersRadiusActivity;
import com.valdazo.Activity.R;
import com.valdazo.Activity.SecurityActivity;
import com.valdazo.Activity.TutorShowActivity;
import com.valdazo.common.TutorShowBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** J48-J55: amounts to pay and paying, trial lessons, the tutor's shows, marketing downloads and the order radius. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN-w400dp-h3000dp")
public class TutorAreaTest extends ServerTestBase {

	/** The paid answer of the Alipay SDK, which only a test may give: the stand-in always answers unpaid. */
	@Implements(PayTask.class)
	public static class AlipayAnswers {
		/**
		 * Static and never reset by this class, so a value set by one test stays for later tests
		 * that use this shadow; tests set it right before the click that pays.
		 */
		static String status = "9000";

		@Implementation
		protected String pay(String orderInfo) {
			return "resultStatus={" + status + "};memo={};result={}";
		}
	}

	/**
	 * Runs after every test. Tests change server data, such as the page size or order owners, and
	 * this stops that server and clears the base class's reference to it.
	 */
	@After
	public void freshServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/**
	 * The unpaid-orders screen of tutor1 lists the single order D1004 with its subject, title,
	 * amount and pay button. The count check rules out the order being shown twice.
	 */
	@Test
	public void j48AmountsToPay() {
		login("tutor1", 2);
		MyPayActivity pay = Robolectric.buildActivity(MyPayActivity.class).setup().get();
		waitFor(() -> texts(pay).contains("D1004"));
		assertTrue(texts(pay).containsAll(Arrays.asList("待支付订单(1)", "小学数学", "三年级数学作业辅导", "100.00元", "去支付")));
		assertEquals(1, rows(pay));
		assertEquals(1, texts(pay).stream().filter("D1004"::equals).count());
	}

	/**
	 * tutor2 gets the under-review dialog but keeps the logined flag. A saved password the server
	 * rejects makes the same screen show the login dialog, clear the logined flag and blank the
	 * stored password.
	 */
	@Test
	public void amountsToPayOfATutorNotYetReviewedAndOfAStaleLogin() {
		login("tutor2", 2);
		Robolectric.buildActivity(MyPayActivity.class).setup();
		waitFor(() -> "您的资料正在审核中，请耐心等待".equals(dialogText()));
		assertTrue(prefs().getBoolean("logined", false));

		login("tutor1", 2);
		prefs().edit().putString("password", "654321").commit();
		Robolectric.buildActivity(MyPayActivity.class).setup();
		waitFor(() -> "请先登录".equals(dialogText()));
		assertFalse(prefs().getBoolean("logined", true));
		assertEquals("", prefs().getString("password", null));
	}

	/**
	 * With no shadow on PayTask, the payment fails, so the application's refresh-my-page flag must
	 * stay false.
	 */
	@Test
	public void j49PayWithAlipayAnswersUnpaid() {
		login("tutor1", 2);
		MyPayActivity pay = Robolectric.buildActivity(MyPayActivity.class).setup().get();
		waitFor(() -> texts(pay).contains("D1004"));
		click(pay, "去支付");
		waitFor(() -> "支付失败".equals(dialogText()));
		assertFalse(MyApplication.getInstance().isNeedRefreshMy());
	}

	/**
	 * Two payment answers on one screen. Status 8000 only shows the checking toast with no dialog.
	 * Status 9000 shows the success dialog, sets the refresh flag and reloads the list, which
	 * still has one row.
	 */
	@Test
	@Config(shadows = AlipayAnswers.class)
	public void paidAndCheckingAnswersOfAlipay() {
		login("tutor1", 2);
		MyPayActivity pay = Robolectric.buildActivity(MyPayActivity.class).setup().get();
		waitFor(() -> texts(pay).contains("D1004"));
		AlipayAnswers.status = "8000";
		click(pay, "去支付");
		waitFor(() -> "正在确认支付结果…".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(dialogText());

		AlipayAnswers.status = "9000";
		click(pay, "去支付");
		waitFor(() -> "支付成功".equals(dialogText()));
		assertTrue(MyApplication.getInstance().isNeedRefreshMy());
		waitFor(() -> texts(pay).contains("D1004"));
		assertEquals(1, rows(pay));
	}

	/**
	 * With a page size of 1, confirming a trial lesson on the teaching screen adds a second fee.
	 * pull(..., true) refreshes the pay list, so its header count becomes 2. After a paid answer
	 * the list shows only the first page again (one row), and pull(..., false) must then load the
	 * following page, giving two rows.
	 */
	@Test
	@Config(shadows = AlipayAnswers.class)
	public void afterAPaymentTheNextPageFollowsTheFirst() throws Exception {
		login("tutor1", 2);
		SearchAndTutorListTest.serverData().getJSONObject("settings").put("pageSize", 1);
		MyPayActivity pay = Robolectric.buildActivity(MyPayActivity.class).setup().get();
		waitFor(() -> texts(pay).contains("待支付订单(1)"));
		MyTeachingActivity teaching = Robolectric.buildActivity(MyTeachingActivity.class).setup().get();
		waitFor(() -> texts(teaching).contains("赵先生(D1003)"));
		click(teaching, "试教完成");
		dialogButton(R.id.dialog_positive);
		waitFor(() -> texts(teaching).contains("试教列表(0)")); // a second fee to pay
		pull((PullToRefreshBase<?>) pay.findViewById(R.id.lListView), true);
		waitFor(() -> texts(pay).contains("待支付订单(2)"));
		AlipayAnswers.status = "9000";
		click(pay, "去支付");
		waitFor(() -> "支付成功".equals(dialogText()) && rows(pay) == 1);
		pull((PullToRefreshBase<?>) pay.findViewById(R.id.lListView), false);
		waitFor(() -> rows(pay) == 2);
	}

	/**
	 * Seeds the application's trial count with "1" so the check after confirming can see it drop
	 * to "0". The call button goes through a confirmation dialog and a CALL_PHONE request, and
	 * only after the grant does an ACTION_CALL intent to the parent's number start.
	 */
	@Test
	public void j50TrialLessons() {
		login("tutor1", 2);
		MyApplication.getInstance().setTryTeachingCount("1");
		MyTeachingActivity teaching = Robolectric.buildActivity(MyTeachingActivity.class).setup().get();
		waitFor(() -> texts(teaching).contains("赵先生(D1003)"));
		assertTrue(texts(teaching).containsAll(Arrays.asList("试教列表(1)", "高中数学", "五道口")));
		click(teaching, "拨打电话");
		assertEquals("确定拨打电话吗？", dialogText());
		dialogButton(R.id.dialog_positive);
		// Robolectric records a permission request as a started activity with this action.
		// answerPermissions consumes that entry before reading the next started activity.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(teaching).getNextStartedActivity().getAction());
		assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE), Arrays.asList(shadowOf(teaching).getLastRequestedPermission().requestedPermissions));
		answerPermissions(teaching, PackageManager.PERMISSION_GRANTED);
		Intent call = shadowOf(teaching).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13700000002", call.getDataString());

		click(teaching, "试教完成");
		assertEquals("确认试教成功吗？", dialogText());
		dialogButton(R.id.dialog_positive);
		waitFor(() -> texts(teaching).contains("试教列表(0)"));
		assertTrue(ShadowToast.showedToast("已确认试课完成"));
		assertFalse(texts(teaching).contains("赵先生(D1003)"));
		assertEquals("0", MyApplication.getInstance().getTryTeachingCount());
	}

	/**
	 * Three refusals in one flow. A denied CALL_PHONE shows a tip and starts no call. A rejected
	 * saved password during confirmation finishes the screen, opens LoginActivity and clears
	 * logined. The under-review tutor gets the review dialog and stays logged in.
	 */
	@Test
	public void trialLessonsCallRefusedNotReviewedAndAFailedConfirmation() {
		login("tutor1", 2);
		MyTeachingActivity teaching = Robolectric.buildActivity(MyTeachingActivity.class).setup().get();
		waitFor(() -> texts(teaching).contains("赵先生(D1003)"));
		click(teaching, "拨打电话");
		dialogButton(R.id.dialog_positive);
		answerPermissions(teaching, PackageManager.PERMISSION_DENIED);
		assertEquals("需要拨打电话权限", tip());
		assertNull(shadowOf(teaching).getNextStartedActivity());

		prefs().edit().putString("password", "654321").commit();
		click(teaching, "试教完成");
		dialogButton(R.id.dialog_positive);
		waitFor(teaching::isFinishing);
		assertEquals(LoginActivity.class.getName(), shadowOf(teaching).getNextStartedActivity().getComponent().getClassName());
		assertFalse(prefs().getBoolean("logined", true));

		login("tutor2", 2);
		Robolectric.buildActivity(MyTeachingActivity.class).setup();
		waitFor(() -> "您的资料正在审核中，请耐心等待".equals(dialogText()));
		assertTrue(prefs().getBoolean("logined", false));
	}

	/**
	 * Gives tutor1 three trial lessons, one per page. Confirming one between page loads must not
	 * make the next load skip the third lesson, D1003.
	 */
	@Test
	public void trialLessonsLoadTheNextPageAfterAConfirmation() throws Exception {
		JSONObject data = SearchAndTutorListTest.serverData();
		data.getJSONObject("settings").put("pageSize", 1);
		for (int i = 0; i < 2; i++) {
			// Status "10" and seller T1001 are what put the first two orders of the server data on
			// tutor1's trial list, next to D1003.
			data.getJSONArray("orders").getJSONObject(i).put("statusId", "10").put("sellerCode", "T1001");
		}
		login("tutor1", 2);
		MyTeachingActivity teaching = Robolectric.buildActivity(MyTeachingActivity.class).setup().get();
		waitFor(() -> texts(teaching).contains("李女士(D1001)"));
		pull((PullToRefreshBase<?>) teaching.findViewById(R.id.lListView), true);
		// The refresh is left to finish before the next-page pull, so the two loads don't overlap.
		waitFor(() -> !texts(teaching).toString().contains("正在加载"));
		pull((PullToRefreshBase<?>) teaching.findViewById(R.id.lListView), false);
		waitFor(() -> texts(teaching).contains("李女士(D1002)"));
		click(teaching, "试教完成");
		dialogButton(R.id.dialog_positive);
		waitFor(() -> texts(teaching).contains("试教列表(2)"));
		pull((PullToRefreshBase<?>) teaching.findViewById(R.id.lListView), false);
		waitFor(() -> texts(teaching).contains("赵先生(D1003)"));
	}

	/**
	 * Opening, deleting and editing shows. A tapped photo opens TutorShowActivity with action "u",
	 * the bean list and a currentItem index that points at the tapped show, id "2". A long click
	 * offers delete, which lowers the count from 3 to 2.
	 */
	@Test
	public void j51MyShows() {
		login("tutor1", 2);
		ActivityController<MyShowListActivity> controller = Robolectric.buildActivity(MyShowListActivity.class).setup();
		MyShowListActivity shows = controller.get();
		waitFor(() -> texts(shows).contains("数学思维课堂板书"));
		assertTrue(texts(shows).containsAll(Arrays.asList("服务展示(3)", "试课片段", "2024-05-08", "已发布", "一道几何题的讲解录音")));
		row(list(shows), "一道几何题的讲解录音").findViewById(R.id.photo).performClick();
		Intent open = shadowOf(shows).getNextStartedActivity();
		assertEquals(TutorShowActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("u", open.getStringExtra("action"));
		assertEquals("2", beans(open).get(open.getIntExtra("currentItem", -1)).getId());

		row(list(shows), "数学思维课堂板书").performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "删除");
		waitFor(() -> "删除成功".equals(tip()) && texts(shows).contains("服务展示(2)"));
		assertFalse(texts(shows).contains("数学思维课堂板书"));

		click(row(list(shows), "试课片段"), "编辑");
		assertEquals("请输入描述", dialogText());
		EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_input);
		assertEquals("试课片段", input.getText().toString());
		// A string of 120 NUL characters with each one replaced, giving 120 copies of one
		// character; the input keeps only 100.
		input.setText(new String(new char[120]).replace('\0', '课'));
		assertEquals(100, input.getText().length());
		input.setText("一次完整的试课片段");
		dialogButton(R.id.dialog_positive);
		waitFor(() -> "修改成功".equals(tip()));
		// After saving, the row still shows the old description; it changes only once the screen
		// resumes with a bundle marked fromPush.
		assertTrue(texts(shows).contains("试课片段"));
		MyApplication.getInstance().setBundle(pushBundle());
		controller.pause().resume();
		waitFor(() -> texts(shows).contains("一次完整的试课片段"));
	}

	/**
	 * Adds one show of each kind. Gallery and camera each first raise a two-permission request;
	 * once both are granted, video and audio open their pickers directly. Each picked file or
	 * photo is uploaded, raising the count from 3 to 7, and the viewer then gets all seven beans.
	 */
	@Test
	public void j52AddAShow() throws Exception {
		login("tutor1", 2);
		MyShowListActivity shows = Robolectric.buildActivity(MyShowListActivity.class).setup().get();
		waitFor(() -> texts(shows).contains("数学思维课堂板书"));
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", addShow(shows, "从相册选择").getAction());
		answerPermissions(shows, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
		Intent pick = shadowOf(shows).getNextStartedActivity();
		assertEquals("image/*", pick.getType());
		shadowOf(shows).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("board.png", 2048))));
		waitFor(() -> "上传成功".equals(tip()) && texts(shows).contains("服务展示(4)"));

		pick = addShow(shows, "视频");
		assertEquals("video/*", pick.getType());
		shadowOf(shows).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("lesson.mp4", 4096))));
		waitFor(() -> texts(shows).contains("服务展示(5)"));
		pick = addShow(shows, "音频");
		assertEquals("audio/*", pick.getType());
		shadowOf(shows).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("lesson.mp3", 4096))));
		waitFor(() -> texts(shows).contains("服务展示(6)"));

		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", addShow(shows, "拍照").getAction());
		answerPermissions(shows, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
		Intent camera = shadowOf(shows).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.valdazo.Activity.fileprovider", output.getAuthority());
		// The output URI's path begins with "/external"; the test writes to external storage plus
		// the rest of that path, which is where the screen reads the photo.
		try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), output.getPath().replaceFirst("^/external", "")))) {
			// The same PNG head that file() writes, followed by three more bytes.
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3});
		}
		// The camera answers with no data intent, so the screen must take the photo from the
		// output URI it passed.
		shadowOf(shows).receiveResult(camera, Activity.RESULT_OK, null);
		waitFor(() -> "上传成功".equals(tip()) && texts(shows).contains("服务展示(7)"));
		List<String> kinds = new ArrayList<>();
		row(list(shows), "数学思维课堂板书").findViewById(R.id.photo).performClick();
		for (TutorShowBean bean : beans(shadowOf(shows).getNextStartedActivity())) {
			// Codes are turned into strings, so the check does not depend on the getter's numeric
			// type.
			kinds.add(String.valueOf(bean.getCode()));
		}
		assertEquals(Arrays.asList("1", "2", "3", "1", "3", "2", "1"), kinds);
	}

	/**
	 * If both permissions are denied, the toast asks for storage; if only the second is denied, it
	 * asks for storage and camera; in neither case does a picker start. Granting storage directly
	 * then lets the video picker open at once. A 21 MB file (21L << 20 = 22,020,096 bytes) is
	 * refused with the 20 MB tip, and the count stays at 3.
	 */
	@Test
	public void addingAShowRefusedPermissionsAndATooLargeFile() throws Exception {
		login("tutor1", 2);
		MyShowListActivity shows = Robolectric.buildActivity(MyShowListActivity.class).setup().get();
		waitFor(() -> texts(shows).contains("数学思维课堂板书"));
		addShow(shows, "音频");
		answerPermissions(shows, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
		assertEquals("请在设置中开启存储权限", ShadowToast.getTextOfLatestToast());
		addShow(shows, "拍照");
		answerPermissions(shows, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
		assertEquals("请在设置中开启存储和相机权限", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(shows).getNextStartedActivity());

		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent pick = addShow(shows, "视频");
		shadowOf(shows).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("long.mp4", 21L << 20))));
		assertEquals("文件大小不能超过20MB", tip());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(texts(shows).contains("服务展示(3)"));
	}

	/**
	 * Storage is granted up front, so each addShow returns the gallery picker and no permission
	 * request. Eight uploads take the count from 3 to 11, e.g. i = 1 waits for "服务展示(4)".
	 */
	@Test
	public void showsLoadedByPagesOpenTheShowTapped() throws Exception {
		login("tutor1", 2);
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MyShowListActivity shows = Robolectric.buildActivity(MyShowListActivity.class).setup().get();
		waitFor(() -> texts(shows).contains("数学思维课堂板书"));
		for (int i = 1; i <= 8; i++) {
			String title = "服务展示(" + (3 + i) + ")";
			shadowOf(shows).receiveResult(addShow(shows, "从相册选择"), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file(i + ".png", 1024))));
			waitFor(() -> texts(shows).contains(title));
		}
		// The first page holds ten rows, so the eleventh show, the oldest, needs the next-page
		// pull.
		assertEquals(10, rows(shows));
		pull((PullToRefreshBase<?>) shows.findViewById(R.id.lListView), false);
		waitFor(() -> texts(shows).contains("数学思维课堂板书"));
		assertEquals(11, rows(shows));
		row(list(shows), "数学思维课堂板书").findViewById(R.id.photo).performClick();
		Intent open = shadowOf(shows).getNextStartedActivity();
		// The viewer gets all eleven loaded beans, with currentItem on the tapped show, id "1".
		assertEquals("1", beans(open).get(open.getIntExtra("currentItem", -1)).getId());
		assertEquals(11, beans(open).size());

		// an upload shows the first page again; paging on goes on from the second
		shadowOf(shows).receiveResult(addShow(shows, "从相册选择"), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("12.png", 1024))));
		// The title only shows that the upload reached the server; the next pull must then bring
		// the total of displayed rows to 12.
		waitFor(() -> texts(shows).contains("服务展示(12)"));
		pull((PullToRefreshBase<?>) shows.findViewById(R.id.lListView), false);
		waitFor(() -> rows(shows) == 12);
	}

	/**
	 * With credentials and permission in place, the admin screen starts with a page size of 100,
	 * page 1 and the admin section visible. Each download button fills the contacts provider and
	 * ends with its own closing status line. Only the first teacher number gets a photo row with
	 * bytes; the other checked number gets none.
	 */
	@Test
	public void j53DownloadContactsForMarketing() {
		MarketingActivity marketing = marketing(true);
		assertEquals("100", ((EditText) marketing.findViewById(R.id.downloadcount)).getText().toString());
		assertEquals("1", ((EditText) marketing.findViewById(R.id.downloadpageindex)).getText().toString());
		assertEquals(View.VISIBLE, marketing.findViewById(R.id.LinearLayoutAdmin).getVisibility());
		download(marketing, "下载老师到通讯录", "完毕,[7]项老师已更新或增加。");
		assertTrue(statusLines.containsAll(Arrays.asList("开始下载老师信息", "[7]项信息被获取到。", "[1/7/7老师]王老师,13811110001已被添加到手机联系人中")));
		assertEquals(Arrays.asList("王老师T1001"), contactsWith("13811110001"));
		assertTrue(photo("13811110001").length > 0);
		assertEquals(0, photo("13811110005").length);

		download(marketing, "下载客户到通讯录", "完毕,[12]项客户已更新或增加。");
		assertTrue(statusLines.contains("[2/12/12客户]李女士,13700000001已更新"));
		assertEquals(Arrays.asList("李女士_小学数学_海淀区中关村东路"), contactsWith("13700000001"));

		download(marketing, "下载家长到通讯录", "完毕,[3]项营销数据已更新或增加。");
		assertTrue(statusLines.contains("[2/3营销]赵先生,13700000012已添加。"));
		// A parent and a customer can share a number; that number then has two contacts, listed in
		// the order they were added.
		assertEquals(Arrays.asList("李女士_小学数学_海淀区中关村东路", "李女士"), contactsWith("13700000001"));
		assertEquals(Arrays.asList("赵太太"), contactsWith("13700000012"));
		assertEquals(13, rawContacts());
	}

	/**
	 * Input checks come before the credentials check: page size 0, then an empty page index, then
	 * a missing security code, each give their own tip. Without credentials, the parents download
	 * still asks for the contacts permission, and a denial adds nothing. A second click while a
	 * download runs gets the wait tip. Back asks for confirmation instead of finishing. The page
	 * size typed is saved in SETTINGInfos.
	 */
	@Test
	public void marketingDownloadChecksInOrder() {
		MarketingActivity marketing = marketing(false);
		((EditText) marketing.findViewById(R.id.downloadcount)).setText("0");
		click(marketing, "下载老师到通讯录");
		assertEquals("请输入每页数量", tip());
		((EditText) marketing.findViewById(R.id.downloadcount)).setText("5");
		((EditText) marketing.findViewById(R.id.downloadpageindex)).setText("");
		click(marketing, "下载客户到通讯录");
		assertEquals("请输入页码", tip());
		((EditText) marketing.findViewById(R.id.downloadpageindex)).setText("1");
		click(marketing, "下载老师到通讯录");
		assertEquals("请先设置安全码", tip());
		assertNull(shadowOf(marketing).getNextStartedActivity());

		click(marketing, "下载家长到通讯录");
		answerPermissions(marketing, PackageManager.PERMISSION_DENIED);
		assertEquals("需要读取通讯录权限", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rawContacts());

		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
		click(marketing, "下载家长到通讯录");
		click(marketing, "下载家长到通讯录");
		assertEquals("请等待上一操作完成", tip());
		click(marketing, "返回");
		assertEquals("操作尚未完成，确定退出吗？", dialogText());
		assertFalse(marketing.isFinishing());
		waitFor(() -> statusLines.contains("完毕,[3]项营销数据已更新或增加。"));
		assertEquals(4, rawContacts());
		assertEquals("5", app().getSharedPreferences("SETTINGInfos", 0).getString("downloadcount", ""));
	}

	@Test
	public void leavingBeforeTheDownloadAnswersClosesTheScreen() {
		// The parents download is started and back is pressed before the server answers, so the
		// running download must not stop the screen from finishing once the dialog is confirmed.
		MarketingActivity marketing = marketing(true);
		marketing.findViewById(R.id.downloadmarketing).performClick();
		marketing.findViewById(R.id.back).performClick();
		assertEquals("操作尚未完成，确定退出吗？", dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
		assertTrue(marketing.isFinishing());
	}

	/**
	 * Downloading the same teachers twice updates the seven existing contacts instead of adding
	 * new ones. After the switch view is clicked, a second parents download updates a contact
	 * instead of adding one. A wrong security code gets the partner-or-code error as the closing
	 * status line and leaves the contacts as they were.
	 */
	@Test
	public void marketingDownloadsAgainUpdateTheSameContactsAndWrongCredentialsAreRefused() {
		MarketingActivity marketing = marketing(true);
		download(marketing, "下载老师到通讯录", "完毕,[7]项老师已更新或增加。");
		download(marketing, "下载老师到通讯录", "完毕,[7]项老师已更新或增加。");
		assertTrue(statusLines.contains("[1/7/7老师]王老师,13811110001已更新"));
		assertEquals(7, rawContacts());
		assertEquals(Arrays.asList("王老师T1001"), contactsWith("13811110001"));
		download(marketing, "下载家长到通讯录", "完毕,[3]项营销数据已更新或增加。");
		marketing.findViewById(R.id.switchviewCheck).performClick();
		download(marketing, "下载家长到通讯录", "完毕,[3]项营销数据已更新或增加。");
		assertTrue(statusLines.contains("[2/3营销]赵先生,13700000012已更新。"));
		assertEquals(11, rawContacts());

		app().getSharedPreferences("SETTINGInfos", 0).edit().putString("SECURITY_CODE", "wrong-key").commit();
		// Called directly so the screen runs its resume step after the preference change, before
		// the next download.
		marketing.onResume();
		download(marketing, "下载客户到通讯录", "合作方编号或安全码错误");
		assertEquals(11, rawContacts());
	}

	/**
	 * SecurityActivity is opened from the marketing screen's security image. It requires the
	 * partner id, then the security code, and saves both in SETTINGInfos. Back on the marketing
	 * screen, after a resume, those saved values are enough for a customer download.
	 */
	@Test
	public void j54MarketingPartnerCredentials() {
		login("admin", 260);
		ActivityController<MarketingActivity> controller = Robolectric.buildActivity(MarketingActivity.class).setup();
		controller.get().findViewById(R.id.imageSecurity).performClick();
		Intent open = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(SecurityActivity.class.getName(), open.getComponent().getClassName());
		SecurityActivity security = Robolectric.buildActivity(SecurityActivity.class, open).setup().get();
		click(security, "保存");
		assertEquals("请输入合作方编号", ShadowToast.getTextOfLatestToast());
		((EditText) security.findViewById(R.id.partnerid)).setText("P001");
		click(security, "保存");
		assertEquals("请输入安全码", ShadowToast.getTextOfLatestToast());
		((EditText) security.findViewById(R.id.securitycode)).setText("tutor-partner-key");
		click(security, "保存");
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertEquals("P001", app().getSharedPreferences("SETTINGInfos", 0).getString("PARTNER_ID", ""));
		assertEquals("tutor-partner-key", app().getSharedPreferences("SETTINGInfos", 0).getString("SECURITY_CODE", ""));

		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
		controller.pause().resume();
		download(watchStatus(controller.get()), "下载客户到通讯录", "完毕,[12]项客户已更新或增加。");
		assertEquals(2, rawContacts());
	}

	/**
	 * The radius extra 5000 preselects the 5 km button. Every save reports the chosen range in a
	 * tip. Custom mode shows the seek bar, whose label reads "3KM" at progress 3 and "1KM" at
	 * progress 0, and "不限" saves an unlimited range.
	 */
	@Test
	public void j55SetTheOrderReceivingRadius() {
		login("tutor1", 2);
		Intent intent = new Intent(app(), OrdersRadiusActivity.class).putExtra("latlon", "116.3162 39.9834").putExtra("radius", 5000);
		OrdersRadiusActivity radius = Robolectric.buildActivity(OrdersRadiusActivity.class, intent).setup().get();
		assertTrue(((RadioButton) radius.findViewById(R.id.btn_five_km)).isChecked());
		click(radius, "保存");
		waitFor(() -> "接单范围已设为5.0公里".equals(tip()));
		click(radius, "10公里");
		click(radius, "保存");
		waitFor(() -> "接单范围已设为10.0公里".equals(tip()));
		click(radius, "自定义");
		assertEquals(View.VISIBLE, radius.findViewById(R.id.ll_seek_bar).getVisibility());
		((SeekBar) radius.findViewById(R.id.sb_distance)).setProgress(3);
		assertTrue(texts(radius).contains("3KM"));
		click(radius, "保存");
		waitFor(() -> "接单范围已设为3.0公里".equals(tip()));
		((SeekBar) radius.findViewById(R.id.sb_distance)).setProgress(0);
		assertTrue(texts(radius).contains("1KM"));
		click(radius, "保存");
		waitFor(() -> "接单范围已设为1.0公里".equals(tip()));
		click(radius, "不限");
		click(radius, "保存");
		waitFor(() -> "接单范围已设为不限".equals(tip()));
	}

	/**
	 * Without a login, the screen still sends the save and shows the server's login refusal as a
	 * tip.
	 */
	@Test
	public void orderRadiusWithoutALoginShowsTheServerRefusal() {
		Intent intent = new Intent(app(), OrdersRadiusActivity.class).putExtra("latlon", "116.3162 39.9834").putExtra("radius", 0);
		OrdersRadiusActivity radius = Robolectric.buildActivity(OrdersRadiusActivity.class, intent).setup().get();
		click(radius, "保存");
		waitFor(() -> "请先登录".equals(tip()));
	}

	// ---- helpers ----

	/** Test-only stand-in for the phone's contacts provider, which Robolectric lacks: raw contacts and data rows in SQLite. */
	public static class PhoneContacts extends ContentProvider {
		/**
		 * In-memory database made in onCreate, so its contents last only as long as the registered
		 * provider instance.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, deleted INTEGER)");
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype, data1, data2, data3, data5, data6, data15)");
			// a contact (the aggregate) is numbered apart from its raw contacts, as on a phone that has had contacts joined
			db.execSQL("CREATE VIEW contact_data AS SELECT data.*, raw_contact_id + 100 AS contact_id, (SELECT n.data2 FROM data n WHERE n.raw_contact_id ="
					+ " data.raw_contact_id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name FROM data");
			// In contact_data, contact_id is raw_contact_id + 100, e.g. raw contact 3 belongs to
			// contact 103. display_name is the data2 of the same raw contact's structured-name
			// row.
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Only the RawContacts URI goes to raw_contacts; every other URI inserts into data.
			// "deleted" is named as the null column so an empty ContentValues still makes a raw
			// contact row.
			boolean raw = uri.equals(ContactsContract.RawContacts.CONTENT_URI);
			// The new row id is appended to the given URI; a failed insert gives id -1.
			return ContentUris.withAppendedId(uri, db.insert(raw ? "raw_contacts" : "data", raw ? "deleted" : null, values));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Any URI other than RawContacts, such as the Phone or Data URI, reads the
			// contact_data view, so callers can select contact_id and display_name.
			return uri.equals(ContactsContract.RawContacts.CONTENT_URI) ? db.query("raw_contacts", projection, selection, args, null, null, order)
					: db.query("contact_data", projection, selection, args, null, null, order);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Always writes the data table, whatever the URI, with the caller's selection.
			return db.update("data", values, selection, args);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Removes nothing and reports zero rows.
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/** The marketing screen of the admin, with the phone's contacts, the contacts permission and (or not) the partner credentials. */
	private static MarketingActivity marketing(boolean credentials) {
		// Always logs in as the admin and registers the provider, so each call starts with an
		// empty contacts database. With credentials false, neither the contacts permission nor the
		// partner id and code are set.
		login("admin", 260);
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		if (credentials) {
			shadowOf(app()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
			app().getSharedPreferences("SETTINGInfos", 0).edit().putString("PARTNER_ID", "P001").putString("SECURITY_CODE", "tutor-partner-key").commit();
		}
		return watchStatus(Robolectric.buildActivity(MarketingActivity.class).setup().get());
	}

	/** Every line the marketing screen's status shows, without its time, since the last download began. */
	private static final List<String> statusLines = new ArrayList<>();

	/**
	 * Empties statusLines, then records every later status text with its first nine characters
	 * dropped. Each status text must be at least nine characters long or substring throws. Each
	 * call adds a new watcher to the status view.
	 */
	private static MarketingActivity watchStatus(MarketingActivity marketing) {
		statusLines.clear();
		((TextView) marketing.findViewById(R.id.download_status)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				statusLines.add(s.toString().substring(9));
			}
		});
		return marketing;
	}

	private static void download(Activity marketing, String button, String lastLine) {
		// Cleared before the click, so lastLine can only match a line from this download.
		statusLines.clear();
		click(marketing, button);
		waitFor(() -> statusLines.contains(lastLine));
	}

	/**
	 * Counts every raw_contacts row; the query passes no filter, so rows with deleted set are
	 * counted too.
	 */
	private static int rawContacts() {
		try (Cursor c = app().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}

	/** The names of the contacts that have this mobile number, oldest first. */
	private static List<String> contactsWith(String mobile) {
		List<String> names = new ArrayList<>();
		// The Phone URI reads the contact_data view; rows are filtered by the phone mimetype and
		// exact number and sorted by raw_contact_id, so earlier inserts come first.
		try (Cursor c = app().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {"display_name"},
				"mimetype = ? AND data1 = ?", new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, mobile}, "raw_contact_id")) {
			while (c.moveToNext()) {
				names.add(c.getString(0));
			}
		}
		return names;
	}

	/** The photo stored in the contact that has this mobile number (empty when none). */
	private static byte[] photo(String mobile) {
		// The subquery finds raw contacts that have any data row whose data1 equals the number;
		// the photo row of such a contact supplies data15.
		try (Cursor c = app().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {"data15"},
				"mimetype = ? AND raw_contact_id IN (SELECT raw_contact_id FROM data WHERE data1 = ?)",
				new String[] {ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, mobile}, null)) {
			// Only the first matching photo row is read; with no match the result is an empty
			// array.
			return c.moveToFirst() ? c.getBlob(0) : new byte[0];
		}
	}

	private static android.content.SharedPreferences prefs() {
		// The preferences file holding the login state: the logined flag and the saved password.
		return app().getSharedPreferences("com.valdazo", 0);
	}

	/** The text of the tip overlay now showing. */
	private static String tip() {
		// Scans every view the window-manager shadow holds; if several visible views have a body
		// text, the last one scanned wins, and null means no tip is showing.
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

	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null when there is no dialog, the latest one is closed, or it has no dialog_message
		// view.
		TextView message = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.dialog_message);
		return message == null ? null : message.getText().toString();
	}

	/** Clicks the visible view under root that shows the text. */
	private static void click(Activity activity, String text) {
		// Searches the whole window, including views outside the content area.
		click(activity.getWindow().getDecorView(), text);
	}

	private static void click(View root, String text) {
		View v = find(root, text);
		if (v == null) {
			// Fails the test at once rather than leaving waitFor to time out later.
			throw new AssertionError("nothing shows " + text);
		}
		v.performClick();
		// Runs the main looper so work posted by the click has happened before the caller checks
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View find(View root, String text) {
		// An invisible or gone view hides its whole subtree, so only text a user could see is
		// matched.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Depth-first in child order; the match must equal the whole text, and the first match
		// wins.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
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

	/** Taps the list row that shows the text. */
	private static void tapRow(AdapterView<?> list, String text) {
		View row = row(list, text);
		if (row == null) {
			throw new AssertionError("no row shows " + text);
		}
		// The position comes from the adapter view, so a header before the rows is included in the
		// count.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The system's answer to the last permission request: one result for each permission asked. */
	private static void answerPermissions(Activity activity, int... results) {
		// Drops the recorded request intent so the next getNextStartedActivity returns what the
		// screen starts after the answer.
		shadowOf(activity).getNextStartedActivity();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Results pair with permissions by index; e.g. (GRANTED, DENIED) on a two-permission
		// request grants only the first. More results than permissions would index past the
		// request's array.
		for (int i = 0; i < results.length; i++) {
			if (results[i] == PackageManager.PERMISSION_GRANTED) {
				shadowOf(app()).grantPermissions(request.requestedPermissions[i]);
			}
		}
		Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		// Dispatches through the system's request-permissions result path, so the activity
		// receives its permission-result callback with these names and results.
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Chooses an item of the add-show sheet; the next started activity (a picker or a permission request). */
	private static Intent addShow(MyShowListActivity shows, String choice) {
		// The sheet is a dialog posted after the click, so the looper runs before the choice is
		// searched for in the latest dialog.
		shows.findViewById(R.id.addshow).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), choice);
		// A picker intent, a permission request intent, or null if the screen started nothing.
		return shadowOf(shows).getNextStartedActivity();
	}

	private static Bundle pushBundle() {
		Bundle b = new Bundle();
		// The flag that makes the show screen reload on resume, as j51 shows.
		b.putBoolean("fromPush", true);
		return b;
	}

	@SuppressWarnings("unchecked")
	private static List<TutorShowBean> beans(Intent open) {
		// The viewer receives the shows as a serializable list extra; the cast is unchecked.
		return (List<TutorShowBean>) open.getSerializableExtra("tutorShowBeans");
	}

	/** A file the user picks or the camera makes: a PNG head and then zeros up to the size. */
	private static File file(String name, long size) throws IOException {
		// The file is placed in the app's external files directory; a same-named file from earlier
		// is overwritten.
		File f = new File(app().getExternalFilesDir(null), name);
		try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
			// setLength pads with zeros after the head, e.g. size 2048 gives 8 head bytes and 2040
			// zeros; a size below 8 would cut the head.
			out.setLength(size);
		}
		return f;
	}

	/** The screen's list (R.id.lListView) and the number of its rows. */
	private static ListView list(Activity activity) {
		// The view with that id is the pull-to-refresh wrapper; the ListView is its refreshable
		// view.
		return (ListView) ((PullToRefreshBase<?>) activity.findViewById(R.id.lListView)).getRefreshableView();
	}

	private static int rows(Activity activity) {
		// The adapter reports one more item than there are data rows, so one is subtracted; with
		// no adapter yet the count is 0.
		return list(activity).getAdapter() == null ? 0 : list(activity).getAdapter().getCount() - 1;
	}

	/** The row of the list that shows the text, or null. */
	private static View row(AdapterView<?> list, String text) {
		// Only rows currently laid out as children are searched; a row scrolled off screen is not
		// found, and the first match wins.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (find(list.getChildAt(i), text) != null) {
				return list.getChildAt(i);
			}
		}
		return null;
	}
}
