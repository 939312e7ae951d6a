/*
 * Static helpers for the app's common tasks: building server URLs, tagging requests, reading login
 * data and launching system screens. Every URL builder resolves its host the same way. It uses the
 * "domain" entry of the "SETTINGInfos" preferences first, then getHostIp, which picks a custom
 * server or Host.Server. appendCommonUrlPara then chains five append methods to add the shared
 * query parameters. Login data (username, password, session key) comes from Share's separate
 * "com.valdazo" preference file, not from "SETTINGInfos". The remaining methods are independent
 * wrappers around Android intents, system services and views.
 */
package com.valdazo.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.valdazo.Activity.MyApplication;
import com.valdazo.Activity.R;
import com.valdazo.Activity.Security;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Helper {
	private static int PushMode = 1;
	
	/**
	 * Opens the messaging app with recipient and body prefilled instead of sending silently; the
	 * user still confirms the send there.
	 */
	public static void goSendSms(Activity fromActivity , String to , String content)
	{
		Intent mIntent = new Intent(Intent.ACTION_VIEW);  
        mIntent.putExtra("address", to);  
        mIntent.putExtra("sms_body", content);  
        mIntent.setType("vnd.android-dir/mms-sms");  
        //根据需要添加
        mIntent.putExtra("exit_on_sent", true);
        fromActivity.startActivity(mIntent); 
	}
	/**
	 * Maps the exact text "null" to an empty string and returns any other input unchanged; str
	 * must be non-null because equals is called on it.
	 */
	public static String checkStringNull(String str)
	{
		String ret = str;
		if(true == str.equals("null"))
		{
			ret = "";
		}
		return ret;
	}
	/**
	 * True for the text "null" or for ""; a blank string such as " " gives false, and a null
	 * argument throws.
	 */
	public static boolean stringIsEmpty(String str)
	{
		boolean ret = false;
		if(true == str.equals("null"))
		{
			ret = true;
		}
		else if("".equals(str))
		{
			ret = true;
		}
		return ret;
	}
	/**
	 * Forces the ListView's layout height to the sum of every row's measured height plus the
	 * dividers between them, so all rows are laid out at once; returns without change when no
	 * adapter is set.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) 
	 {
		 ListAdapter listAdapter = listView.getAdapter(); 
		 if (listAdapter == null) {
		     return;
		 }

		 int totalHeight = 0;
		 int len = listAdapter.getCount();
		 for (int i = 0; i < len; i++) { // listAdapter.getCount()返回数据项的数目
			 View listItem = listAdapter.getView(i, null, listView);
			 // Both measure specs are 0, which is UNSPECIFIED mode, so each row reports its
			 // natural height regardless of the list's width.
			 listItem.measure(0, 0); // 计算子项View 的宽高

	         totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		 }

		 ViewGroup.LayoutParams params = listView.getLayoutParams();
		 // For example 3 rows of 100 px with a 2 px divider give 300 + 2 × 2 = 304 px.
		 params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount()-1));//listView.getDividerHeight()获取子项间分隔符占用的高度  //params.height最后得到整个ListView完整显示需要的高度
		 listView.setLayoutParams(params);
	}
	/**
	 * Same computation as setListViewHeightBasedOnChildren, step for step.
	 */
	public static void setListViewHeightBasedOnChildren0(ListView listView) 
	 {
		 ListAdapter listAdapter = listView.getAdapter(); 
		 if (listAdapter == null) {
		     return;
		 }

		 int totalHeight = 0;
		 int len = listAdapter.getCount();
		 for (int i = 0; i < len; i++) { // listAdapter.getCount()返回数据项的数目
			 View listItem = listAdapter.getView(i, null, listView);
			 listItem.measure(0, 0); // 计算子项View 的宽高

	         totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		 }

		 ViewGroup.LayoutParams params = listView.getLayoutParams();
		 params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount()-1));//listView.getDividerHeight()获取子项间分隔符占用的高度  //params.height最后得到整个ListView完整显示需要的高度
		 listView.setLayoutParams(params);
	}
	
	/**
	 * True as long as Installation.exists reports no installation record for this context.
	 */
	public static boolean firstRun(Context context) {
		return !Installation.exists(context);
	}
	/**
	 * 创建桌面快捷方式
	 */
	public static void createShortCut(Context context) {
			Intent shortcutintent = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");// 发送广播
			// 不允许重复创建
			shortcutintent.putExtra("duplicate", false); 
			// 需要现实的名称
			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
					context.getString(R.string.shortcutname)); // 快捷方式的图标
			Parcelable icon = Intent.ShortcutIconResource.fromContext(context.getApplicationContext(),
					R.drawable.icon);
			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
			// The shortcut launches the component named by the context's own class, so call this
			// with the activity the shortcut should open, not with an application context.
			ComponentName comp = new ComponentName(context.getPackageName(),
							context.getClass().getName());

			shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
					new Intent(Intent.ACTION_MAIN).setComponent(comp));
			context.sendBroadcast(shortcutintent);
	}

	/**
	 * Registers this device with the XG push service; stopPush reverses it with unregisterPush.
	 */
	public static void startPush(Context context) {
		XGPushManager.registerPush(context);
	}

	public static void stopPush(Context context) {
		XGPushManager.unregisterPush(context);
	}
	
	public static String getPhoneNumber(Context context){
		TelephonyManager mTelephonyMgr;         
		mTelephonyMgr = (TelephonyManager)context
				.getSystemService(Context.TELEPHONY_SERVICE);
  
		return mTelephonyMgr.getLine1Number();
	}
	
	public static String getMyUrl(Context context) {
		String url = "https://%s/my";
		
		SharedPreferences settings = context.getSharedPreferences("SETTINGInfos", 0);
		String domain = settings.getString("domain", "");
		if (domain.equals(""))
			domain = Helper.getHostIp(context);
		
		return String.format(url, domain);
	}
	public static String getModifyResumeUrl(Context context) {
		String url = "https://%s/seller/EditResumeIndex";
		
		SharedPreferences settings = context.getSharedPreferences("SETTINGInfos", 0);
		String domain = settings.getString("domain", "");
		if (domain.equals(""))
			domain = Helper.getHostIp(context);
		return String.format(url, domain);
	}
	
	public static String getPushUrl(Context context) {
		String url = "https://%s/push?container=1";
		
		SharedPreferences settings = context.getSharedPreferences("SETTINGInfos", 0);
		String domain = settings.getString("domain", "");
		if (domain.equals(""))
			domain = Helper.getHostIp(context);
		
		return String.format(url, domain);
	}
	
	public static String getDiscoveryUrl(Context context) {
		String url = "https://%s/discovery?container=1";
		
		SharedPreferences settings = context.getSharedPreferences("SETTINGInfos", 0);
		String domain = settings.getString("domain", "");
		if (domain.equals(""))
			domain = Helper.getHostIp(context);
		
		return String.format(url, domain);
	}
	
	public static String getVoucherUrl(Context context) {
		String url = "https://%s/voucherlist?container=1";
		
		SharedPreferences settings = context.getSharedPreferences("SETTINGInfos", 0);
		String domain = settings.getString("domain", "");
		if (domain.equals(""))
			domain = Helper.getHostIp(context);
		
		return String.format(url, domain);
	}
	
	/**
	 * The appointment id is formatted with %d, so id 42 yields ".../makeorder?appointmentId=42".
	 */
	public static String getMakeOrderUrl(Context context, int appointmentId) {
		String url = "https://%s/admin/order/makeorder?appointmentId=%d";
		
		SharedPreferences settings = context.getSharedPreferences("SETTINGInfos", 0);
		String domain = settings.getString("domain", "");
		if (domain.equals(""))
			domain = Helper.getHostIp(context);
		
		return String.format(url, domain, appointmentId);
	}
	
	/**
	 * Unlike the builders above, the host fallback here reads settings through MyApplication's
	 * instance rather than the passed context; sellerCode is inserted as given.
	 */
	public static String getViewSellerContactInfoUrl(Context context, String sellerCode) {
		String url = "https://%s/admin/seller/contact?code=%s";
		
		SharedPreferences settings = context.getSharedPreferences("SETTINGInfos", 0);
		String domain = settings.getString("domain", "");
		if (domain.equals(""))
			domain = Helper.getHostIp(MyApplication.getInstance());
		
		return String.format(url, domain, sellerCode);
	}
	
	public static String getUnionUrl(Context context) {
		String url = "https://%s/union";
		SharedPreferences settings = context.getSharedPreferences("SETTINGInfos", 0);
		String domain = settings.getString("domain", "");
		if (domain.equals(""))
			domain = Helper.getHostIp(MyApplication.getInstance());
		return String.format(url, domain);
	}
	
	/**
	 * Single place for the domain lookup; getFindPasswordUrl uses it, while the other builders
	 * repeat the same lookup inline.
	 */
	public static String getDomain(Context context) {
		SharedPreferences settings = context.getSharedPreferences("SETTINGInfos", 0);
		String domain = settings.getString("domain", "");
		if (domain.equals(""))
			domain = Helper.getHostIp(MyApplication.getInstance());
		return domain;
	}
	
	public static String getFindPasswordUrl(Context context) {
		String url = "https://%s/getpassword";
		String domain = getDomain(context);
		return String.format(url, domain);
	}
	
	public static String appendCommonUrlPara(String url,Context context)
	{
		String ret = appendDeviceId(url,context);
		ret = appendVersionCode(ret,context);
		ret = appendTerminateType(ret,context);
		ret = appendDeviceType(ret,context);
		ret = appendCityId(ret,context);
		return ret;
	}
	
	/**
	 * Always appends the fixed value 3 as DeviceType.
	 */
	public static String appendDeviceType(String url,Context context)
	{
		String appendPart = "DeviceType=%d";
		appendPart =String.format(appendPart,3);

		String ret ;
		// Any "?" already in the URL means a query exists, so "&" is used; otherwise "?" starts
		// the query.
		if(true == url.contains("?"))
		{
			ret = url + "&";			
		}
		else
		{
			ret = url + "?";	
		}
		ret += appendPart;
		
		return ret;
	}
	/**
	 * Always appends the fixed value 4 as TerminateType.
	 */
	public static String appendTerminateType(String url,Context context)
	{
		String appendPart = "TerminateType=%d";
		appendPart =String.format(appendPart,4);

		String ret ;
		if(true == url.contains("?"))
		{
			ret = url + "&";			
		}
		else
		{
			ret = url + "?";	
		}
		ret += appendPart;
		
		return ret;
	}
	
	/**
	 * Reads the same "cityId" entry that citySelected checks, so a user with no city chosen sends
	 * CityId=0.
	 */
	public static String appendCityId(String url,Context context)
	{
		String appendPart = "CityId=%s";

		SharedPreferences settings = context.getSharedPreferences("SETTINGInfos", 0);
		String cityId = settings.getString("cityId", "0");

		appendPart =String.format(appendPart,cityId);

		String ret ;
		if(true == url.contains("?"))
		{
			ret = url + "&";			
		}
		else
		{
			ret = url + "?";	
		}
		ret += appendPart;
		
		return ret;		
	}
	/**
	 * Sends the app's version code from Define.getVerCode as HttpProtocalVersionCode.
	 */
	public static String appendVersionCode(String url,Context context)
	{
		String appendPart = "HttpProtocalVersionCode=%d";
		int version = Define.getVerCode(context);
		appendPart =String.format(appendPart,version);

		String ret ;
		if(true == url.contains("?"))
		{
			ret = url + "&";			
		}
		else
		{
			ret = url + "?";	
		}
		ret += appendPart;
		
		return ret;
	}
	
	/**
	 * Uses the installation-based id from getDeviceId, not the telephony IMEI.
	 */
	public static String appendDeviceId(String url,Context context)
	{
		String appendPart = "deviceId=%s";
		appendPart = String.format(appendPart,Helper.getDeviceId(context));
		
		String ret ;
		if(true == url.contains("?"))
		{
			ret = url + "&";			
		}
		else
		{
			ret = url + "?";	
		}
		ret += appendPart;
		
		return ret;		
	}
	
	/**
	 * Delegates to Installation.id, so the value identifies this app installation rather than the
	 * hardware.
	 */
	public static String getDeviceId(Context context) {
		return Installation.id(context);  
		}
	
	/**
	 * Returns the telephony device id; the rest of this class uses getDeviceId instead.
	 */
	public static String getDeviceId0(Context context) {
		//获取IMEI码，串号。即用户当前设备ID
		TelephonyManager tm=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
		return tm.getDeviceId();
	}
	/**
	 * Builds the Accept-Language value from the default locale: Chinese and Portuguese get a
	 * region suffix for the listed countries, and every other locale yields just its language
	 * code. For example zh_TW gives "zh-TW", pt_BR gives "pt-BR", zh_SG gives "zh" and en_US gives
	 * "en".
	 */
	public static String getLanguageEnv() {             
        Locale l = Locale.getDefault();
        String language = l.getLanguage();
        String country = l.getCountry().toLowerCase();
        if("zh".equals(language)){                 
                if("cn".equals(country)){                         
                        language = "zh-CN";                 
                }else if("tw".equals(country)){                         
                        language = "zh-TW";                 
                }else if("hk".equals(country)){                         
                        language = "zh-HK";                 
                }         
        }else if("pt".equals(language)){
        	 if("br".equals(country)){                         
                 language = "pt-BR";                 
		    }else if("pt".equals(country)){                         
		         language = "pt-PT";                
		    }   
        }        
        return language;     
  }
	/**
	 * The header is set on the client itself, so it goes with every later request made through
	 * that client.
	 */
	public static void addLanguageParameter(AsyncHttpClient client){
		String languageCountry =Helper.getLanguageEnv();
		client.addHeader("Accept-Language", languageCountry);
	}
	/**
	 * True when both username and password are non-blank after trimming, or when a session key is
	 * stored. The trim calls rely on Share.getStringByKey returning "" rather than null for
	 * missing keys.
	 */
	public static boolean canLogin(Context context) {
		boolean canLogin = false;
		
		String username = Share.getStringByKey(context, "username");
		String password = Share.getStringByKey(context, "password");
		String sessionKey = Share.getStringByKey(context, "sessionkey");
		
		username = username.trim();
		password = password.trim();
		sessionKey = sessionKey.trim();
		
		if (!username.equals("") && !password.equals(""))
			canLogin = true;
		else if (!sessionKey.equals(""))
			canLogin = true;
		
		return canLogin;
	}
	
	/**
	 * Reads credentials through the application context, so the passed context only has to reach
	 * it.
	 */
	public static void addAuthPara(RequestParams params, Context context) {
		String sessionKey = Share.getStringByKey(context.getApplicationContext(), "sessionkey");
		String username = Share.getStringByKey(context.getApplicationContext(), "username");
		String password = Share.getStringByKey(context.getApplicationContext(), "password");
		
		sessionKey = sessionKey.trim();
		username = username.trim();
		password = password.trim();
        // setLogined stores the password's md5; with none stored the md5 of "" is sent
        if (password.equals(""))
            password = Security.md5(password);
        // With params null the stored values are still read but nothing is added.
        if (params != null) {
        	params.put("sessionKey", sessionKey);
    		params.put("username", username);
            params.put("password", password);
        }
	}
	/**
	 * 调用拨号程序
	 */
	public static void call(String phoneToCall)
    {
        String action = Intent.ACTION_DIAL;
        Intent myIntentDial = new Intent(action,Uri.parse("tel:" + phoneToCall));
        // The dialer is started from the application context, not an activity, which Android only
        // allows with FLAG_ACTIVITY_NEW_TASK; ACTION_DIAL only fills in the number and does not
        // place the call.
        myIntentDial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApplication.getInstance().startActivity(myIntentDial);
    }
	/**
	 * Compares each running service's class name with the fully qualified name of cls; the first
	 * match ends the scan.
	 */
	public static boolean isServiceRunning(Class<?> cls) {
		boolean isRunning = false;
		ActivityManager myManager = (ActivityManager) MyApplication.getInstance()
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningService = myManager
				.getRunningServices(Integer.MAX_VALUE);
		if (runningService == null || runningService.size() == 0) {
			return false;
		}
		for (ActivityManager.RunningServiceInfo info : runningService) {
			if (info.service.getClassName().equals(cls.getName())) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}
	/**
	 * Server flag strings: only "1" counts as true here, and in isSuccessful only "0" counts as
	 * success; a null argument throws in both.
	 */
	public static boolean getBoolean(String str) {
        return str.equalsIgnoreCase("1");
    }
	public static boolean isSuccessful(String str) {
        return str.equalsIgnoreCase("0");
    }
	/**
	 * 匹配中国大陆以13、15、17、18开头的手机号
	 */
	public static boolean isChineseMobileNumber(String mobile) {
		// The whole string must match: a 1, then 3, 5, 7 or 8, then nine digits, 11 digits in all.
		// A leading +86, spaces or dashes make it fail.
		String telRegex = "[1][3578]\\d{9}";
		if (TextUtils.isEmpty(mobile))
			return false;
		else
			return mobile.matches(telRegex);
	}
	/**
	 * Pulses the view's alpha between 0.6 and 1.0 every 500 ms, reversing direction each cycle
	 * with no end. The animation is returned so the caller can cancel it or clear it from the
	 * view.
	 */
	public static Animation startFlick(View view) {
		if (null == view) {
			return null;
		}
		Animation alphaAnimation = new AlphaAnimation(0.6f, 1.0f);
		alphaAnimation.setDuration(500);
		alphaAnimation.setInterpolator(new LinearInterpolator());
		alphaAnimation.setRepeatCount(Animation.INFINITE);
		alphaAnimation.setRepeatMode(Animation.REVERSE);
		view.startAnimation(alphaAnimation);
		return alphaAnimation;
	}
	/**
	 * Only sexId "1" picks the male placeholder; any other value, including "", picks the female
	 * one.
	 */
	public static int getDefaultPhoto(String sexId) {
		int ret;
		if (sexId.equals("1"))
		{
			ret = R.drawable.defaultpicture_male;
		}
		else
		{
			ret = R.drawable.defaultpicture_female;
		}
		
		return ret;
	}
	/**
	 * Needs an activity whose layout contains progressbar, retry and current_action; it hides the
	 * spinner, shows retry and sets the network-error text.
	 */
	public static void showErrorWithRetry(Activity context) {
		context.findViewById(R.id.progressbar).setVisibility(View.GONE);
		context.findViewById(R.id.retry).setVisibility(View.VISIBLE);
		TextView textView = (TextView)context.findViewById(R.id.current_action) ;   
		textView.setText(R.string.error_network_problem);
	}
	/**
	 * Same view changes as showErrorWithRetry, but shows the given text instead of the
	 * network-error string.
	 */
	public static void showCustomError(Activity context, String error) {
		context.findViewById(R.id.progressbar).setVisibility(View.GONE);
		context.findViewById(R.id.retry).setVisibility(View.VISIBLE);
		TextView textView = (TextView)context.findViewById(R.id.current_action) ;   
		textView.setText(error);
	}
	
	public static void setHtmlLink(TextView view, String text) {
		// The text is parsed as HTML inside the underline tag, so any markup characters in it take
		// effect too.
		Spanned html = Html.fromHtml("<u>" + text + "</u>");
		view.setText(html);
	}
	public static boolean isWXAppInstalled(Context context) {//判断微信是否安装
		
		// The WeChat app id comes from MyApplication and is used only to build the API object that
		// answers the installed check.
		String WXAppId = MyApplication.getInstance().getWeChatOpenAppId();
		
		IWXAPI api = WXAPIFactory.createWXAPI(context, WXAppId, false);
		return api.isWXAppInstalled();
	}
	/**
	 * The default "0" marks no city chosen, so only a stored non-"0" id counts as selected.
	 */
	public static boolean citySelected(Context context) {
		SharedPreferences settings = context.getSharedPreferences("SETTINGInfos", 0);
		String cityId = settings.getString("cityId", "0");
		boolean ret;
		if ("0".equals(cityId))
			ret = false;
		else
			ret = true;
		return ret;
	}
	
	public static void showErrorTipDialog(Context context,int resId){
		
		// Despite the name this shows a short toast, centered on screen, built on the application
		// context.
		Toast toast = Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	public static String getPackName(Context context){
		return context.getPackageName();
	}
	/**
	 * Uses the "Server" preference only when "IsCustomServer" is true; a custom flag with an empty
	 * server still falls back to Host.Server.
	 */
	public static String getHostIp(Context context) {
		String defaultIp = Host.Server;
		SharedPreferences settings = context.getSharedPreferences("SETTINGInfos", 0);
		boolean isCustomIp = settings.getBoolean("IsCustomServer", false);
		if (isCustomIp)
		{
			String server = settings.getString("Server", "");
			String ret;
			if (server.isEmpty())
				ret = defaultIp;
			else
				ret = server;
			
			return ret;
		} else {
			return defaultIp;
		}
	}
	public static String getMinOrderId(Context context){ 
		SharedPreferences settings = context.getSharedPreferences("SETTINGInfos", 0);
		// Returns "0" when no minimum order id has been stored.
		return settings.getString("minOrderId", "0"); 
	}
	
	/**
	 * 获取照片路径
	 */
	public static String getFileName() { 
	   // Builds a PNG path in a "myPic" folder under external storage, creating that single folder
	   // level when it is missing.
	   String saveDir = "/myPic"; 
	   File rootDir = Environment.getExternalStorageDirectory();
	   saveDir = rootDir + saveDir; 
	   // 创建目录
	   File dir = new File( saveDir );
	   // 判断该目录是否存在
	   if(!dir.exists()){
		   dir.mkdir();
	   } 
	   // 创建时间
	   Date date = new Date();
	   // 文件命名
	   SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss"); 
	   String fileName = saveDir + "/" + formatter.format(date) + ".PNG";
	   
	   return fileName;
	} 
}
