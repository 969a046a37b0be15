package com.sdk.ble.add;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Base class whose callbacks are all empty, so a subclass overrides only the events it needs.
 */
public class BleServiceListener {
	/**
	 * 特征收到到消息回调
	 * @param deviceAddress 设备mac地址
	 * @param gatt gatt对象
	 * @param characteristic 特征
	 */
	public void onCharacteristicChanged(String deviceAddress, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
		
	}
		
	/**
	 * 服务搜索完成回调
	 * @param gatt gatt对象
	 * @param status 状态码 result of service discover complete.
	 */
	public void onDevServicesDiscovered(BluetoothGatt gatt, int status){
		
	}
}
