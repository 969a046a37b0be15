/*
 * Process-wide registry holding four independent listener lists: search, connection state, data
 * receive and service events. Add puts a listener on the end without checking for duplicates, so
 * one registered twice appears twice. Each remove deletes only its first occurrence. The getters
 * return the internal list itself, so a caller that changes it changes the registry.
 */
package com.sdk.ble.u;

import com.sdk.ble.BleDataReceiveListener;
import com.sdk.ble.BleSearchListener;
import com.sdk.ble.BleStateListener;
import com.sdk.ble.add.BleServiceListener;
import com.sdk.util.SdkLog;

import java.util.ArrayList;

/**所有的蓝牙回调的控制类
 * 
 * */
public class BleCallBackContrl {
	/**
	 * Created on the first getInstance call and shared by every caller after that.
	 */
	private static BleCallBackContrl bleCallBackContrl;
	public static BleCallBackContrl getInstance()
	{
		if(bleCallBackContrl == null){
			bleCallBackContrl = new BleCallBackContrl();
		}
		return bleCallBackContrl;
	}
	
	private ArrayList<BleSearchListener> searchListeners = new ArrayList<BleSearchListener>();
	public void addSearchListener(BleSearchListener bleSearchListener){
		searchListeners.add(bleSearchListener);
	}
	public ArrayList<BleSearchListener> getSearchListeners(){
		// Logs the count on every call, including each time listeners are fetched.
		SdkLog.e("--------搜索回调的个数------------: " + searchListeners.size());
		return searchListeners;
	}
	public void removeSearchListener(BleSearchListener bleSearchListener){
		// The contains check means removing an unregistered listener does nothing. If the listener
		// was added twice, one copy remains.
		if(searchListeners.contains(bleSearchListener)){
			searchListeners.remove(bleSearchListener);
		}
	}
	/**
	 * 移除所有搜索回调
	 */
	public void removeAllSearchListeners(){
		searchListeners.clear();
	}
	
	
	
	private ArrayList<BleStateListener> stateListeners = new ArrayList<BleStateListener>();
	
	public void addStateListener(BleStateListener bleStateListener){
		stateListeners.add(bleStateListener);
	}
	/**
	 * Returns the live list, not a copy. Adding or removing while a caller iterates it would
	 * disturb that iteration.
	 */
	public ArrayList<BleStateListener> getStateListeners(){
		return stateListeners;
	}
	public void removeStateListener(BleStateListener bleStateListener)
	{
		if(stateListeners.contains(bleStateListener)){
			stateListeners.remove(bleStateListener);
		}
	}
	/**
	 * 移除所有连接状态回调
	 */
	public void removeAllStateListeners(){
		stateListeners.clear();
	}
	
	
	private ArrayList<BleDataReceiveListener> dataReceiveListeners = new ArrayList<BleDataReceiveListener>();
	
	public void addDataReceiveListener(BleDataReceiveListener bleDataReceiveListener)
	{
		dataReceiveListeners.add(bleDataReceiveListener);
	}
	public ArrayList<BleDataReceiveListener> getDataReceiveListeners()
	{
		return dataReceiveListeners;
	}
	
	public void removeDataReceiveListener(BleDataReceiveListener bleDataReceiveListener)
	{
		if(dataReceiveListeners.contains(bleDataReceiveListener)){
			dataReceiveListeners.remove(bleDataReceiveListener);
		}
	}
	/**
	 * 移除所有数据收发回调
	 */
	public void removeAllDataReceiveListeners(){
		dataReceiveListeners.clear();
	}
	
	
	private ArrayList<BleServiceListener> bleServiceListeners = new ArrayList<BleServiceListener>();
	public void addServiceListener(BleServiceListener bleServiceListener){
		bleServiceListeners.add(bleServiceListener);
	}
	
	public ArrayList<BleServiceListener> getServiceListeners(){
		return bleServiceListeners;
	}
	public void removeServiceListener(BleServiceListener bleServiceListener){
		if(bleServiceListeners.contains(bleServiceListener)){
			bleServiceListeners.remove(bleServiceListener);
		}
	}
	
	/**
	 * 移除所有服务变化回调
	 */
	public void removeAllServiceListeners(){
		bleServiceListeners.clear();
	}
}
