package com.sdk.ble;

import android.bluetooth.BluetoothDevice;

/**蓝牙搜索回调
 * 
 * */
public interface BleSearchListener {
	/**
	 * 搜索到设备
	 * @param device 设备
	 * @param rssi 信号强度
	 * @param scanRecord 广播数据
	 */
	void onSearchDev(BluetoothDevice device, int rssi, byte[] scanRecord);
}
