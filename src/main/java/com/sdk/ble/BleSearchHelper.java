/*
 * Runs BLE scans, at most one at a time, and reports each result to the search listeners in
 * BleCallBackContrl. Before reporting, it caches the device's name in DevInfo's search table. The
 * public start methods differ only in adapter and filters: startSearch and startSearchByDefault
 * filter nothing, while startSearchSpecialDev builds one service-UUID filter per UUID.
 */
package com.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import com.sdk.ble.u.BleCallBackContrl;
import com.sdk.dev.DevInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**蓝牙搜索类
 * 
 * */
public class BleSearchHelper {
	/** 心率服务UUID */
	public static final UUID HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");

	private static BleSearchHelper bleSearchHelper;
	public static BleSearchHelper getInstance() {
		if(bleSearchHelper == null){
			bleSearchHelper = new BleSearchHelper();
		}
		return bleSearchHelper;
	}

	/** 正在搜索的扫描器，没有搜索时为null */
	private BluetoothLeScanner scanner;

	private ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice device = result.getDevice();
			DevInfo.putSearchDevInfo(device.getAddress(), device.getName());
			// The record is null when the result carries none, so listeners must accept a null
			// scanRecord.
			byte[] scanRecord = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
			for (BleSearchListener listener : BleCallBackContrl.getInstance().getSearchListeners()) {
				listener.onSearchDev(device, result.getRssi(), scanRecord);
			}
		}
	};

	/**
	 * 搜索所有设备
	 */
	public void startSearch(Context context){
		startScan(getAdapter(context), null);
	}

	/**
	 * 只搜索心率设备
	 */
	public void startSearchForHrDevs(Context context){
		startSearchSpecialDev(context, HEART_RATE_SERVICE);
	}

	/**
	 * 搜索广播了任一指定服务UUID的设备
	 */
	public void startSearchSpecialDev(Context context, UUID...special_uuid){
		List<ScanFilter> filters = new ArrayList<ScanFilter>();
		// Filters in one list are ORed, so a device advertising any one of these UUIDs is
		// reported.
		for (UUID uuid : special_uuid) {
			filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
		}
		startScan(getAdapter(context), filters);
	}

	/**
	 * 用默认蓝牙适配器搜索所有设备
	 */
	public void startSearchByDefault(){
		startScan(BluetoothAdapter.getDefaultAdapter(), null);
	}

	/**
	 * 停止搜索
	 */
	public void stopSearch(){
		// scanner is null while idle, so stopping before any start, or twice, does nothing.
		if(scanner != null){
			scanner.stopScan(scanCallback);
			scanner = null;
		}
	}

	/**
	 * 停止搜索并取消适配器的设备发现
	 */
	public void cancelDiscovery(){
		stopSearch();
		// This also ends classic discovery on the default adapter, which stopScan does not affect.
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
	}

	public static BluetoothAdapter getAdapter(Context context){
		// BleHelper uses this too; the context must supply BLUETOOTH_SERVICE.
		return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/** 一次只进行一个搜索，新的搜索先结束上一个 */
	private void startScan(BluetoothAdapter adapter, List<ScanFilter> filters){
		// Stopping first keeps an earlier scan from staying active on the same callback.
		stopSearch();
		scanner = adapter.getBluetoothLeScanner();
		// Null filters mean every advertising device is reported; the settings are the defaults.
		scanner.startScan(filters, new ScanSettings.Builder().build(), scanCallback);
	}
}
