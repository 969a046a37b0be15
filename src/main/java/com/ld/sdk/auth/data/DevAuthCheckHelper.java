/*
 * Answers two checks made before connecting: whether a device type needs activation, meaning it
 * has a registered DevAuth, and whether an address's recorded activation is missing or past its
 * expiry.
 */
package com.ld.sdk.auth.data;

import java.util.HashMap;

/**设备认证检查
 * 
 * */
public class DevAuthCheckHelper {
	/** 已激活设备的认证过期时间(毫秒) */
	private static HashMap<String, Long> authExpireTimes = new HashMap<String, Long>();

	/**
	 * 添加了认证配置的设备类型需要认证
	 */
	public static boolean need2Auth(int dev_type){
		return DevAuth.getDevAuth(dev_type) != null;
	}

	/**
	 * 没有激活记录，或激活已过期
	 */
	public static boolean isAuthExpire(String address){
		Long expireTime = authExpireTimes.get(address);
		// An expiry equal to the current time already counts as expired.
		return expireTime == null || expireTime <= System.currentTimeMillis();
	}

	static void recordAuth(String address, long expireTime){
		authExpireTimes.put(address, expireTime);
	}
}
