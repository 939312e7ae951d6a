/*
 * Holds app-wide constants, version lookups for the app's own package, and enums that pair each
 * constant with a fixed integer code.
 */
package com.valdazo.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;

public class Define {
	public static final int MAX_COUNT_CITY_HISTORY = 6;
	/**
	 * Color.rgb makes the color opaque, so the packed value is 0xFFDDEEFF.
	 */
	public static final int SELECTED_ITEM_COLOR = Color.rgb(0xDD, 0xEE, 0xFF);

	public static int getVerCode(Context context) {
		try {
			// Reads the versionCode of the running app's own package; -1 marks a failed lookup.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	public static String getVerName(Context context) {
		try {
			// The same lookup for versionName, with an empty string on failure.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Carries no code, unlike the other enums.
	 */
	public enum LoadType {
		Init, PULL_TO_REFRESH, PULL_TO_LOADMORE
	}

	// commands of /http/my and /http/version; 1 is the search history
	public enum Command {
		LoginByWeChat(101), BindWechat(102), SetRadius(103), DownloadSellerInfo(104), DownloadOrderInfo(105);
		private final int code;
		/**
		 * Each code is fixed per constant rather than taken from ordinal(), so reordering the
		 * constants keeps getCode stable; here the codes run from 101 to 105. There is no lookup
		 * from a code back to a constant.
		 */
		Command(int code) { this.code = code; }
		public int getCode() { return code; }
	}

	public enum SubCommand {
		List(1), Delete(2);
		private final int code;
		SubCommand(int code) { this.code = code; }
		public int getCode() { return code; }
	}

	public enum DestinationLevelId {
		/**
		 * Here each code equals the ordinal (0 to 3), but the codes still come from the
		 * constructor, not from the position.
		 */
		Top(0), Country(1), Province(2), City(3);
		private final int code;
		DestinationLevelId(int code) { this.code = code; }
		public int getCode() { return code; }
	}

	public enum MeduimType {
		/**
		 * The codes start at 1, so each constant's code is its ordinal plus one.
		 */
		Photo(1), Audio(2), Vidoe(3);
		private final int code;
		MeduimType(int code) { this.code = code; }
		public int getCode() { return code; }
	}

	// Personal menu; Location is also the /http/my command that sets the home city
	public enum MyMenuIndex {
		/**
		 * The codes run from 201 to 215 in declaration order.
		 */
		MyOrderList(201), FavoriteSellerList(202), BindThirdParty(203), Message(204), AppointmentListToSeller(205),
		ToBePaidList(206), TryList(207), ServiceShow(208), Location(209), DownloadMarketing(210), OtherFeature(211),
		Voucher(212), ModifyResume(213), Push(214), Discovery(215);
		private final int code;
		MyMenuIndex(int code) { this.code = code; }
		public int getCode() { return code; }
	}

	public enum OtherMenuIndex {
		/**
		 * The codes 1 to 8 overlap those of SubCommand and other enums, so a code has a meaning
		 * only together with its enum.
		 */
		ReviewHistory(1), Setting(2), SelectCity(3), About(4), ContactUs(5), Update(6), Feedback(7), Union(8);
		private final int code;
		OtherMenuIndex(int code) { this.code = code; }
		public int getCode() { return code; }
	}

	public enum PushBusinessType {
		Appointment(1), NewOrderOrder(2), Remind(3), Call(4);
		private final int code;
		PushBusinessType(int code) { this.code = code; }
		public int getCode() { return code; }
	}

	public enum SellerOrderBy {
		Distance(1), RecentSuccessCount(2);
		private final int code;
		SellerOrderBy(int code) { this.code = code; }
		public int getCode() { return code; }
	}

	public enum SellerStatus {
		NoReviewed(100);
		private final int code;
		SellerStatus(int code) { this.code = code; }
		public int getCode() { return code; }
	}

	public enum ShareItem {
		WeChat(1), Moments(2), QQ(3), Qzone(4), Weibo(5), CopyLink(6);
		private final int code;
		ShareItem(int code) { this.code = code; }
		public int getCode() { return code; }
	}

	public enum ThirdPartyAction {
		Nothing(0), Login(1);
		private final int code;
		ThirdPartyAction(int code) { this.code = code; }
		public int getCode() { return code; }
	}
}
