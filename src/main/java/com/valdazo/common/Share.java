/*
 * Reads and writes string, int and boolean values in the private "com.valdazo" preference file.
 * Each call reopens that file into the shared static field before using it, and saves commit
 * synchronously.
 */
package com.valdazo.common;

import android.content.Context;
import android.content.SharedPreferences;

public class Share {
	private static SharedPreferences mShareConfig = null;
	
	/**
	 * An empty key skips the write; a null key throws on length().
	 */
	public static void saveStringByKey(Context context , String key , String value)
	{
		if(key.length() > 0)
		{
			mShareConfig = context.getSharedPreferences("com.valdazo",Context.MODE_PRIVATE);
			if(mShareConfig != null)
			{
				SharedPreferences.Editor editor = mShareConfig.edit();
				editor.putString(key,value);
				editor.commit();
			}
		}
	}
	public static void saveIntByKey(Context context , String key , int value)
	{
		if(key.length() > 0)
		{
			mShareConfig = context.getSharedPreferences("com.valdazo",Context.MODE_PRIVATE);
			if(mShareConfig != null)
			{
				SharedPreferences.Editor editor = mShareConfig.edit();
				editor.putInt(key,value);
				editor.commit();
			}
		}
	}
	public static void saveBooleanByKey(Context context,String key,boolean value){
		if(key.length() > 0)
		{
			mShareConfig = context.getSharedPreferences("com.valdazo",Context.MODE_PRIVATE);
			if(mShareConfig != null)
			{
				SharedPreferences.Editor editor = mShareConfig.edit();
				editor.putBoolean(key,value);
				editor.commit();
			}
		}
	}
	
	/**
	 * A missing key gives "", but an empty key gives null because the lookup is skipped.
	 */
	public static String getStringByKey(Context context ,String key)
	{
		String ret = null;
		
		if(key.length() > 0)
		{
			mShareConfig = context.getSharedPreferences("com.valdazo",Context.MODE_PRIVATE);
			if(mShareConfig != null)
			{
				ret = mShareConfig.getString(key,"");
			}
		}
		
		return ret;
	}
	/**
	 * Returns -1 both for a missing key and for an empty key, so a stored -1 cannot be told apart.
	 */
	public static int getIntByKey(Context context ,String key)
	{
		int ret = -1;
		
		if(key.length() > 0)
		{
			mShareConfig = context.getSharedPreferences("com.valdazo",Context.MODE_PRIVATE);
			if(mShareConfig != null)
			{
				ret = mShareConfig.getInt(key,-1);
			}
		}
		
		return ret;
	}
	/**
	 * Returns false for a missing key, an empty key or a stored false.
	 */
	public static boolean getBooleanByKey(Context context ,String key){
		boolean ret = false;
		
		if(key.length() > 0)
		{
			mShareConfig = context.getSharedPreferences("com.valdazo",Context.MODE_PRIVATE);
			if(mShareConfig != null)
			{
				ret = mShareConfig.getBoolean(key,false);
			}
		}
		
		return ret;
	}

}
