/*
 * Holds the request codes the app passes with runtime permission requests, plus thin wrappers that
 * check one permission or request several from an Activity or a support Fragment. The constants
 * take every value from 1 to 23 exactly once. The result callback can therefore tell which request
 * is being answered by comparing its requestCode with them. The values do not follow declaration
 * order, since 11 and 18 sit in the Home group.
 */
package com.valdazo.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

    public static final int mSwitchVoiceRequestCode = 1;

    public static final int mVoiceStorgeRequestCode = 2;

    public static final int mCallActivityRequestCode = 3;

    public static final int mContactUsCallRequestCode = 4;

    //Home
    public static final int mHomeDownLoadApkRequestCode = 5;
    /**
     * Out of sequence with its neighbours. When adding a code, choose a value not already used
     * anywhere in the class, not just the next one in order.
     */
    public static final int mHomeLocationRequestCode = 18;
    public static final int mHomeCallPhoneRequestCode = 11;

    //DownloadSellers
    public static final int mDownloadSellersRequestCode = 6;

    //DownloadOrders
    public static final int mDownloadOrdersRequestCode = 7;

    //DownLoadMarketing
    public static final int mDownLoadMarketingRequestCode = 8;

    //ChangePhoto
    public static final int mChangePhotoStorgeRequestCode = 9;
    public static final int mChangePhotoCarameRequestCode = 10;

    //AppointmentSellerListCallPhone
    public static final int mAppointmentSellerListCallPhoneRequestCode = 12;

    //SellerDetailCallPhone
    public static final int mSellerDetailCallPhoneRequestCode = 13;

    //OrderDetailsCallPhone
    public static final int mOrderDetailsCallPhoneRequestCode = 14;

    //MyTeachingCallPhone
    public static final int myTeachingCallPhoneRequestCode = 15;

    //MyShowListStorgeRequestCode
    public static final int myShowListStorgeRequestCode = 16;

    //MyShowListCarcmeRequestCode
    public static final int myShowListCarcmeRequestCode = 17;

    //SellerListLocationRequestCode
    public static final int mSellerListLocationRequestCode = 19;

    //MyLocationRequestCode
    public static final int myLocationRequestCode = 20;

    public static final int mSaveEwmRequestCode = 21;

    public static final int mAppointmentSellerReadPhoneStateRequestCode = 22;


    public static final int moreDownLoadNewVersion = 23;


    /**
     * True only when the permission is currently granted. Any other result, such as
     * PERMISSION_DENIED, gives false.
     */
    public static boolean hasSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The result comes back to the activity's onRequestPermissionsResult with this same
     * requestCode.
     */
    public static void requestPermission(Activity activity, String[] permissions, int requestCode){
        ActivityCompat.requestPermissions(activity,permissions, requestCode);
    }

    /**
     * Calling the fragment's own method sends the result to the fragment's
     * onRequestPermissionsResult rather than the activity's.
     */
    public static void requestPermissionByFragment(Fragment fragment, String[] permissions, int requestCode){
        fragment.requestPermissions(permissions, requestCode);
    }

}
