/*
 * Writes SDK error messages to Android's log at error level under one fixed tag.
 */
package com.sdk.util;

import android.util.Log;

/**SDK日志输出
 * 
 * */
public class SdkLog {
	private static final String TAG = "BleSdk";

	public static void e(String msg){
		Log.e(TAG, msg);
	}
}
