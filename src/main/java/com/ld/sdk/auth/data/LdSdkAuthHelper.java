/*
 * Posts activation parameters as JSON to Constant.AUTH_SERVER_URL on a new thread and delivers the
 * outcome on the main thread. On code 1 it stores the address's expiry in DevAuthCheckHelper
 * before calling the listener, so the listener already sees the device as activated.
 */
package com.ld.sdk.auth.data;

import android.os.Handler;
import android.os.Looper;

import com.ld.sdk.auth.listener.AuthCode;
import com.ld.sdk.auth.listener.DevAuthCheckListener;
import com.ld.sdk.auth.util.Constant;
import com.sdk.util.SdkLog;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Scanner;

/**设备激活
 * 
 * */
public class LdSdkAuthHelper {
	/**
	 * 在子线程把参数以JSON发给激活服务器，在主线程回调结果。
	 * 服务器返回code为1时激活成功，并记录过期时间expire_time(毫秒)；其它code或网络失败都是FAIL，网络失败的code为-1
	 */
	public static void devActive(final HashMap<String, Object> params, final DevAuthCheckListener devAuthCheckListener){
		// The handler is bound to the main looper, so the result always runs on the main thread
		// whichever thread called devActive.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// These stay -1 and 0 if any step of the request throws, and the listener then
				// receives FAIL with code -1.
				int code = -1;
				long expireTime = 0;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(Constant.AUTH_SERVER_URL).openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					OutputStream out = connection.getOutputStream();
					out.write(new JSONObject(params).toString().getBytes("UTF-8"));
					out.close();
					// The \A delimiter makes next() return the whole body as one token. An empty
					// body makes next() throw, and so does getInputStream on an HTTP error status;
					// both end in the catch with code -1.
					JSONObject result = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
					code = result.getInt("code");
					// optLong gives 0 when expire_time is absent, and isAuthExpire treats 0 as
					// already expired.
					expireTime = result.optLong("expire_time");
				} catch (Exception e) {
					SdkLog.e("设备激活失败: " + e);
				}
				// The address is taken from the device_mac entry of params; if that entry is
				// missing, a null address goes to the listener.
				final String address = (String) params.get("device_mac");
				final int resultCode = code;
				final long authExpireTime = expireTime;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(resultCode == 1){
							DevAuthCheckHelper.recordAuth(address, authExpireTime);
						}
						// The listener is called without a null check, so callers must pass one.
						// The raw code lets them tell a network failure (-1) from a server
						// refusal.
						devAuthCheckListener.onAuthResult(address, resultCode, resultCode == 1 ? AuthCode.SUCCESS : AuthCode.FAIL);
					}
				});
			}
		}).start();
	}
}
