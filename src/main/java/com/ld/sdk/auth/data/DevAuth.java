/*
 * Holds one device type's activation settings plus a static registry keyed by device type.
 * Registering an entry with addDevAuth is what makes DevAuthCheckHelper.need2Auth report that the
 * type needs activation before it connects.
 */
package com.ld.sdk.auth.data;

import java.util.HashMap;

/**一种设备类型的认证配置，由使用SDK的应用添加
 * 
 * */
public class DevAuth {
	/**
	 * Shared by all callers with one entry per type. A later addDevAuth for the same type replaces
	 * the earlier entry, and getDevAuth returns null for a type that was never added.
	 */
	private static HashMap<Integer, DevAuth> devAuths = new HashMap<Integer, DevAuth>();

	private String app_id;
	private String pid;
	private String auth_id;
	private String device_id;
	private String device_name;

	public DevAuth(String app_id, String pid, String auth_id, String device_id, String device_name) {
		this.app_id = app_id;
		this.pid = pid;
		this.auth_id = auth_id;
		this.device_id = device_id;
		this.device_name = device_name;
	}

	/**
	 * 添加设备类型的认证配置，添加后该类型连接前需要认证
	 */
	public static void addDevAuth(int dev_type, DevAuth devAuth){
		devAuths.put(dev_type, devAuth);
	}

	public static DevAuth getDevAuth(int dev_type){
		return devAuths.get(dev_type);
	}

	public String getApp_id() {
		return app_id;
	}

	public String getPid() {
		return pid;
	}

	public String getAuth_id() {
		return auth_id;
	}

	public String getDevice_id() {
		return device_id;
	}

	public String getDevice_name() {
		return device_name;
	}
}
