package com.sdk.ble;

import java.util.UUID;

/**蓝牙数据接收回调
 * 
 * */
public interface BleDataReceiveListener {
	/**
	 * 收到设备数据
	 * @param deviceAddress 设备mac地址
	 * @param uuid 特征UUID
	 * @param data 数据
	 */
	void onDataReceive(String deviceAddress, UUID uuid, byte[] data);
}
