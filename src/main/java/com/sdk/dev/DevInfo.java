/*
 * Caches per-address device details in two static tables: names seen while scanning, and the name,
 * firmware version and serial number of connected devices. BleHelper fills in the version and
 * serial number as its GATT reads finish. Each put replaces the address's earlier entry with a new
 * object.
 */
package com.sdk.dev;

import java.util.HashMap;

/**设备信息
 * 
 * */
public class DevInfo {
	/** 搜索时看到的设备信息 */
	private static HashMap<String, DevInfo> searchDevInfos = new HashMap<String, DevInfo>();
	/** 连接后得到的完整设备信息 */
	private static HashMap<String, DevInfo> devInfos = new HashMap<String, DevInfo>();
	private static HashMap<String, Integer> devTypes = new HashMap<String, Integer>();

	private String name;
	private String version;
	private String sn;

	/**
	 * Instances come only from the put methods, with version and sn null until set.
	 */
	private DevInfo(String name) {
		this.name = name;
	}

	public static DevInfo getSearchDevInfo(String address){
		return searchDevInfos.get(address);
	}

	public static void putSearchDevInfo(String address, String name){
		searchDevInfos.put(address, new DevInfo(name));
	}

	public static DevInfo getDevInfo(String address){
		return devInfos.get(address);
	}

	/**
	 * 设备连接后记录设备信息，版本号和序列号稍后从设备读取
	 */
	public static void putDevInfo(String address, String name){
		devInfos.put(address, new DevInfo(name));
	}

	/**
	 * 记录设备类型
	 */
	public static void updateDevType(String address, int dev_type){
		devTypes.put(address, dev_type);
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}
}
