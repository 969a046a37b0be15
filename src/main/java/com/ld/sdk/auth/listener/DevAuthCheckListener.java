package com.ld.sdk.auth.listener;

/**设备认证回调
 * 
 * */
public interface DevAuthCheckListener {
	/**
	 * @param address 设备mac地址
	 * @param resultCode 服务器返回的code，网络失败时为-1
	 * @param authCode 认证结果
	 */
	void onAuthResult(String address, int resultCode, AuthCode authCode);
}
