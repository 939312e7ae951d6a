/*
 * Handles callbacks from the Tencent XG push SDK's base receiver: registration, unregistration,
 * tag changes, shown and clicked notifications, and pass-through text messages. Most callbacks
 * only build a text and log it. A successful registration passes the device token to
 * MyApplication.bindXinGe. Clicks and text messages parse a JSON custom-content string for
 * businessType, phone and orderCode, then branch on Define.PushBusinessType codes. A click on a
 * new-order push opens the order list or one order's details above HomeActivity. A Remind message
 * sets the unread flag, and a Call message starts CallActivity with the phone number.
 */
package com.valdazo.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.valdazo.Activity.CallActivity;
import com.valdazo.Activity.HomeActivity;
import com.valdazo.Activity.MyApplication;
import com.valdazo.Activity.OrderDetailsActivity;
import com.valdazo.Activity.OrderListActivity;
import com.valdazo.common.Define;
import com.valdazo.common.Helper;
import com.valdazo.po.XGNotification;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends XGPushBaseReceiver {
	/**
	 * Tag used for every Log.d call in this receiver.
	 */
	public static final String LogTag = "TPushReceiver";
	

	/**
	 * Built once per receiver instance and sent unchanged each time a notification is shown.
	 */
	private Intent intent = new Intent("com.qq.xgdemo.activity.UPDATE_LISTVIEW");

	private void show(Context context, String text) {
	}

	// 通知展示
	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult notifiShowedRlt) {
		if (context == null || notifiShowedRlt == null) {
			return;
		}

		XGNotification notific = new XGNotification();
		notific.setMsg_id(notifiShowedRlt.getMsgId());
		notific.setTitle(notifiShowedRlt.getTitle());
		notific.setContent(notifiShowedRlt.getContent());
		notific.setNotificationActionType(notifiShowedRlt
				.getNotificationActionType());
		notific.setActivity(notifiShowedRlt.getActivity());
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar calendar = Calendar.getInstance();
		// The update time is the local time at which this callback runs, in the same text format
		// the database uses.
		notific.setUpdate_time(formatter.format(calendar.getTime()));
		context.sendBroadcast(intent);
		show(context, "" + notifiShowedRlt.toString());
	}

	// 反注册
	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		if (context == null) {
			return;
		}
		String text = "";
		// Zero means success; any other code is logged as its digits.
		if (errorCode == 0) {
			text = "";
		} else {
			text = "" + errorCode;
		}
		Log.d(LogTag, text);
		show(context, text);
		
        }

	// setTag
	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "\"" + tagName + "\"\ufffd\ufffd\ufffd\u00f3\u0279\ufffd";
		} else {
			// On failure the text is the opening quote and tag followed directly by the error
			// code.
			text = "\"" + tagName + "" + errorCode;
		}
		Log.d(LogTag, text);
		show(context, text);

	}

	// 删除tag
	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "\"" + tagName + "\"\u027e\ufffd\ufffd\ufffd\u0279\ufffd";
		} else {
			text = "\"" + tagName + "" + errorCode;
		}
		Log.d(LogTag, text);
		show(context, text);

	}

	// 通知点击回调 actionType=2为该消息被清除，actionType=0为该消息被点击
	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult message) {
		if (context == null || message == null) {
			return;
		}
		String text = "";
		if (message.getActionType() == 0L) {
			// 通知在通知栏被点击
			text = "\u0368\u05aa\ufffd\ufffd\ufffd\ufffd :" + message;

		} else if (message.getActionType() == 2L) {
			// 通知被清除
			text = "\u0368\u05aa\ufffd\ufffd\ufffd\ufffd\ufffd :" + message;
		}
		
		int businessType = 0;
		String phone = ""; 
		String orderCode = "";
		String customContent = message.getCustomContent();
        // Null or empty custom content leaves businessType 0, so no screen opens. getInt throws
        // when businessType is missing, and the catch then skips phone and orderCode, leaving both
        // empty.
        if (customContent != null && customContent.length() != 0) {
            try {
                JSONObject obj = new JSONObject(customContent);
                // key为前台配置的key
                if (!obj.isNull("key")) {
                    String value = obj.getString("key");
                    Log.d(LogTag, "get custom value:" + value);
                }
                // 获取自定义key-value
                businessType = obj.getInt("businessType");
                if (!obj.isNull("phone")) {
                    phone = obj.getString("phone");
                }
                if (!obj.isNull("orderCode")) {
                    orderCode = obj.getString("orderCode");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

		// Stored in MyApplication before any screen opens, even when businessType is 0, so the
		// opened activity can read fromPush and the order code.
		Bundle bundle = new Bundle();
		bundle.putBoolean("fromPush", true);
		bundle.putInt("businessType", businessType);
		bundle.putString("orderCode", orderCode);
		MyApplication.getInstance().setBundle(bundle);

		Log.d(LogTag, text);
		show(context, text);
		startActivityOnClickNotifyBar(message, context,
				businessType, orderCode, phone);
	}

	// 注册
	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult message) {
		if (context == null || message == null) {
			return;
		}
		String text = "";
		// Only on success is the token forwarded to MyApplication.bindXinGe; a failure is just
		// logged.
		if (errorCode == 0) {
			text = message + "";
			String token = message.getToken(); //获取 token 上报时使用
            MyApplication.getInstance().bindXinGe(token);
		} else {
			text = message + "" + errorCode;
		}
		Log.d(LogTag, text);
		show(context, text);

	}

	// 消息透传
	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		String text = "" + message.toString();
		
		int businessType = 0;
		String phone = ""; 
		String customContent = message.getCustomContent();
        if (customContent != null && customContent.length() != 0) {
            try {
                JSONObject obj = new JSONObject(customContent);
                // key为前台配置的key
                if (!obj.isNull("key")) {
                    String value = obj.getString("key");
                    Log.d(LogTag, "get custom value:" + value);
                }
                // 获取自定义key-value
                businessType = obj.getInt("businessType");
                // getString throws when phone is absent. businessType is set by then, so a message
                // with a type but no phone keeps that type, its phone stays empty, and it takes
                // the first branch below.
                phone = obj.getString("phone");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        // This first branch does nothing, covering type 0, an empty phone, Appointment and
        // NewOrderOrder. The empty-phone test comes first, so a Remind message also needs a phone
        // to set the unread flag.
        if (businessType == 0 || phone.equals("") || Define.PushBusinessType.Appointment.getCode() == businessType || Define.PushBusinessType.NewOrderOrder.getCode() == businessType) {
            
        } else if (Define.PushBusinessType.Remind.getCode() == businessType) {
            MyApplication.getInstance().setHasUnreadMessage(true);
        } else if (Define.PushBusinessType.Call.getCode() == businessType) {
            startCallActivity(context, phone);
        }
        
		Log.d(LogTag, text);
		show(context, text);
	}
	
	/**
	 * A receiver's context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is needed to start a
	 * screen; the number goes in the phone extra.
	 */
	private void startCallActivity(Context context, String phone) {
        Intent aIntent = new Intent();
        aIntent.setClass(context, CallActivity.class);
        aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        aIntent.putExtra("phone", phone);
        context.startActivity(aIntent); 
    }
	
    /**
     * Only NewOrderOrder opens a screen: an empty orderCode opens the order list, any other code
     * opens that order's details, and other types do nothing.
     */
    private void startActivityOnClickNotifyBar(XGPushClickedResult message, Context context, int businessType, String orderCode, String phone) {
	    if (businessType == 0 || Define.PushBusinessType.Appointment.getCode() == businessType) {
            
        } else if (Define.PushBusinessType.NewOrderOrder.getCode() == businessType) {
            if (Helper.stringIsEmpty(orderCode)) {
                openOrderList(context, businessType);
            } else {
                openOrderDetails(context, orderCode); 
            }
            
        }
    }
	
	private void openOrderList(Context context, int businessType) {
	    Intent intent = new Intent(context, OrderListActivity.class);
	    // fromHome is false here, and only the list activity is stacked above HomeActivity.
	    intent.putExtra("fromHome", false);
	    startAboveHome(context, intent);
    }
	
	private void openOrderDetails(Context context, String orderCode) {
	    Intent intent = new Intent(context, OrderDetailsActivity.class);
	    intent.putExtra("orderCode", orderCode);
	    startAboveHome(context, intent);
    }

	// 通知打开的页面放在首页之上，返回时回到首页
	private void startAboveHome(Context context, Intent intent) {
	    // startActivities puts home at the bottom of the back stack and the target on top; the
	    // NEW_TASK flag on the first intent lets this start from a receiver context.
	    Intent home = new Intent(context, HomeActivity.class);
	    home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivities(new Intent[] {home, intent});
    }
}
