/*
 * Keeps one BluetoothGatt per device address and forwards the platform's GATT callbacks to the
 * listeners held by BleCallBackContrl. On connect it records the device name in DevInfo and starts
 * service discovery. After discovery it reads firmware revision, then serial number, one read at a
 * time. On disconnect the gatt is dropped from the map and closed, so the next startConnect for
 * that address builds a new one.
 */
package com.sdk.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.sdk.ble.add.BleServiceListener;
import com.sdk.ble.u.BleCallBackContrl;
import com.sdk.dev.DevInfo;

import java.util.HashMap;
import java.util.UUID;

/**蓝牙连接类，每个地址保存一个gatt
 * 
 * */
public class BleHelper {
	/** 设备信息服务及其固件版本、序列号特征 */
	public static final UUID DEV_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	public static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	public static final UUID SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");

	/**
	 * Lazily created singleton that owns the gatts map, so all callers share one connection table.
	 */
	private static BleHelper bleHelper;
	public static BleHelper getInstance() {
		if(bleHelper == null){
			bleHelper = new BleHelper();
		}
		return bleHelper;
	}

	private HashMap<String, BluetoothGatt> gatts = new HashMap<String, BluetoothGatt>();

	/**
	 * 连接设备，已有gatt的地址重新连接
	 */
	public void startConnect(Context context, String address){
		BluetoothGatt gatt = gatts.get(address);
		// A known address reuses its gatt with connect() instead of opening a second gatt for the
		// same device.
		if(gatt != null){
			gatt.connect();
			return;
		}
		// With autoConnect false this makes a direct connection attempt. The gatt is stored at
		// once, before any state callback arrives.
		gatts.put(address, BleSearchHelper.getAdapter(context).getRemoteDevice(address).connectGatt(context, false, gattCallback));
	}

	/**
	 * 断开连接，断开后关闭gatt
	 */
	public void disconnect(String address){
		BluetoothGatt gatt = gatts.get(address);
		if(gatt != null){
			// This only requests the disconnect; removal from gatts and close happen later in
			// onConnectionStateChange on STATE_DISCONNECTED. An unknown address does nothing.
			gatt.disconnect();
		}
	}

	private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String address = gatt.getDevice().getAddress();
			if(newState == BluetoothProfile.STATE_CONNECTED){
				// Replaces any earlier DevInfo for this address, so version and sn are null until
				// the reads below finish.
				DevInfo.putDevInfo(address, gatt.getDevice().getName());
				gatt.discoverServices();
			}else if(newState == BluetoothProfile.STATE_DISCONNECTED){
				gatts.remove(address);
				gatt.close();
			}
			// Listeners hear every state after the map has been updated and after discoverServices
			// was requested.
			for (BleStateListener listener : BleCallBackContrl.getInstance().getStateListeners()) {
				listener.onStateChange(address, newState);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			for (BleServiceListener listener : BleCallBackContrl.getInstance().getServiceListeners()) {
				listener.onDevServicesDiscovered(gatt, status);
			}
			// 一次只能读一个特征：先读固件版本，读完后再读序列号
			if(!readDevInfo(gatt, FIRMWARE_REVISION)){
				// If the firmware read cannot start (no service, no characteristic, or
				// readCharacteristic returns false), the code moves straight to the serial number.
				readDevInfo(gatt, SERIAL_NUMBER);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			DevInfo devInfo = DevInfo.getDevInfo(gatt.getDevice().getAddress());
			// A failed read or a missing DevInfo skips storing the value, but the firmware branch
			// still starts the serial read so one failure does not end the chain.
			boolean read = status == BluetoothGatt.GATT_SUCCESS && devInfo != null;
			if(FIRMWARE_REVISION.equals(characteristic.getUuid())){
				if(read){
					devInfo.setVersion(characteristic.getStringValue(0));
				}
				readDevInfo(gatt, SERIAL_NUMBER);
			}else if(read && SERIAL_NUMBER.equals(characteristic.getUuid())){
				devInfo.setSn(characteristic.getStringValue(0));
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			String address = gatt.getDevice().getAddress();
			// Service listeners get the whole characteristic first; data listeners then get only
			// its UUID and value bytes.
			for (BleServiceListener listener : BleCallBackContrl.getInstance().getServiceListeners()) {
				listener.onCharacteristicChanged(address, gatt, characteristic);
			}
			for (BleDataReceiveListener listener : BleCallBackContrl.getInstance().getDataReceiveListeners()) {
				listener.onDataReceive(address, characteristic.getUuid(), characteristic.getValue());
			}
		}
	};

	/**
	 * 读取设备信息服务的一个特征
	 * @return 没有该特征或读取失败时返回false
	 */
	private boolean readDevInfo(BluetoothGatt gatt, UUID uuid){
		BluetoothGattService service = gatt.getService(DEV_INFO_SERVICE);
		BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(uuid);
		// readCharacteristic is called only when the characteristic exists; false means the stack
		// did not start the read.
		return characteristic != null && gatt.readCharacteristic(characteristic);
	}
}
