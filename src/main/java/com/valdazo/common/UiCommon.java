/*
 * Starts the camera app to take a photo written to filePath. The result comes back to the given
 * fragment or activity under requestCode. Env.isLowVersion picks the Uri form: older systems get a
 * plain file Uri, and newer ones get a FileProvider content Uri with read permission granted to
 * the camera.
 */
package com.valdazo.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;

import java.io.File;

public class UiCommon {
	
	
	/**
	 * Fragment variant; the activity form below follows the same two branches.
	 */
	public static void doTakePhoto(Fragment fragment,int requestCode,String filePath)
	{		
		boolean isLowVersion = Env.isLowVersion();
		
		if(isLowVersion)
		{
			//根据系统版本的不同，使用不同的拍照分享方式
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// A raw file Uri is passed to the camera app directly, which is only done on the
			// low-version branch.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
			
			fragment.startActivityForResult(intent,requestCode);
		}
		else
		{
			Context wrapper = fragment.getActivity();
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			File f = new File(filePath);
			// The authority is the package name plus ".fileprovider"; getUriForFile fails unless
			// the manifest declares a provider with exactly that authority covering filePath's
			// directory.
			String authority = wrapper.getApplicationContext().getPackageName()+".fileprovider";
	        Uri imageUri = FileProvider.getUriForFile(wrapper, authority, f);
	        intent.putExtra("orientation", 0);
	        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
	        fragment.startActivityForResult(intent, requestCode);
			
		}
	}
	
	public static void doTakePhoto(FragmentActivity activity,int requestCode,String filePath)
	{
		boolean isLowVersion = Env.isLowVersion();
		
		if(isLowVersion)
		{
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
			
			activity.startActivityForResult(intent,requestCode);
		}
		else
		{
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				File f = new File(filePath);
				// Same authority rule as the fragment variant; the activity itself serves as the
				// context for getUriForFile.
				String authority = activity.getApplicationContext().getPackageName()+".fileprovider";
		        Uri imageUri = FileProvider.getUriForFile(activity, authority, f);
		        intent.putExtra("orientation", 0);
		        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
		        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		        activity.startActivityForResult(intent, requestCode);
				
		}
	}

	
}
