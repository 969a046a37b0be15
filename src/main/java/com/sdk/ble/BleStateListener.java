package com.sdk.ble;

/**蓝牙连接状态回调
 * 
 * */
public interface BleStateListener {
	/**
	 * 连接状态变化
	 * @param deviceAddress 设备mac地址
	 * @param state 状态 BluetoothProfile.STATE_*
	 */
	void onStateChange(String deviceAddress, int state);
}
