/*
 * Maps each device type to the one address last added for it. Adding an address for a type
 * replaces its previous address, while one address may still be mapped from several types.
 */
package com.sdk.ble;

import java.util.HashMap;

/**设备类型与设备地址的对应关系，每个类型只对应一个地址
 * 
 * */
public class BleTypeControl {
	private static BleTypeControl bleTypeControl;
	public static BleTypeControl getInstance() {
		if(bleTypeControl == null){
			bleTypeControl = new BleTypeControl();
		}
		return bleTypeControl;
	}

	private HashMap<Integer, String> devTypeAddresses = new HashMap<Integer, String>();

	public boolean isDevTypeExist(int dev_type){
		return devTypeAddresses.containsKey(dev_type);
	}

	public String getPreAddressByDevType(int dev_type){
		return devTypeAddresses.get(dev_type);
	}

	public void addDevice(int dev_type, String address){
		devTypeAddresses.put(dev_type, address);
	}

	/**
	 * 移除所有对应到该地址的类型
	 */
	public void clearAddressMapping(String address){
		// Removes every entry whose value equals address, so all types pointing to it go at once;
		// an unknown address changes nothing.
		devTypeAddresses.values().removeIf(address::equals);
	}

	public void removePreRecord(String address){
		clearAddressMapping(address);
	}
}
