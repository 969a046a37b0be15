/*
 * Wraps BLE scanning, connecting and device activation behind one object. Search calls are passed
 * straight to BleSearchHelper. A connect first records the device type against the address in
 * BleTypeControl and then hands off to BleHelper. The authenticated variants first ask
 * DevAuthCheckHelper whether activation is needed or has expired; if so they build a parameter map
 * from DevAuth and DevInfo, send it through LdSdkAuthHelper.devActive, and connect only on a
 * SUCCESS result before passing that result on to the caller's listener.
 */
package com.sdk.ble.u;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ld.sdk.auth.data.DevAuth;
import com.ld.sdk.auth.data.DevAuthCheckHelper;
import com.ld.sdk.auth.data.LdSdkAuthHelper;
import com.ld.sdk.auth.listener.AuthCode;
import com.ld.sdk.auth.listener.DevAuthCheckListener;
import com.ld.sdk.auth.util.Constant;
import com.sdk.ble.BleHelper;
import com.sdk.ble.BleSearchHelper;
import com.sdk.ble.BleTypeControl;
import com.sdk.dev.DevInfo;

import java.util.HashMap;
import java.util.UUID;

/** 蓝牙操作功能类
 * 
 * */
public class BleActionControl {
	/**
	 * Shared instance, created on the first getInstance call and returned unchanged on every later
	 * call.
	 */
	private static BleActionControl bleControl;
	public static BleActionControl getInstance() {
		if(bleControl == null){
			bleControl = new BleActionControl();
		}
		return bleControl;
	}
	
	/**
	 * 开始搜索蓝牙
	 */
	public void startSearch(Context context){
		BleSearchHelper.getInstance().startSearch(context);
	}
	
	public void startSearchForHrDevs(Context context){
		BleSearchHelper.getInstance().startSearchForHrDevs(context);
	}
	
	
	/**
	 * 搜索指定的蓝牙广播UUID
	 * @param context
	 * @param special_uuid
	 */
	public void startSearchSpecialDev(Context context, UUID...special_uuid){
		BleSearchHelper.getInstance().startSearchSpecialDev(context, special_uuid);
	}
	
	/**
	 * 用默认提供的搜索方式
	 */
	public void startSearchByDefault(){
		BleSearchHelper.getInstance().startSearchByDefault();
	}
	
	/**
	 * 搜索到对应的设备关闭搜索
	 */
	public void stopSearch(){
		BleSearchHelper.getInstance().stopSearch();
	}
	
	/**
	 * 取消搜索
	 */
	public void cancelDiscovery(){
		BleSearchHelper.getInstance().cancelDiscovery();
	}

	/**
	 * 连接指定的设备
	 * @param context
	 * @param dev_type 设备类型 
	 * @param address 设备mac 
	 */
	public void startConnect(final Context context , int dev_type , String address){
	    // The type is recorded for the address before anything else, so later lookups by address
	    // already see dev_type.
	    DevInfo.updateDevType(address, dev_type);
	    
	    //查看是否能寻求到该类型的设备地址，可以的话，先取消连接
        boolean devTypeExist = BleTypeControl.getInstance().isDevTypeExist(dev_type);
        if(devTypeExist){
            // Address previously registered for this device type; it is looked up before addDevice
            // below replaces the mapping.
            final String pre_address = BleTypeControl.getInstance().getPreAddressByDevType(dev_type);
            // Only a different address starts a teardown, so reconnecting the same device leaves
            // its existing link and mapping alone.
            if(!pre_address.equals(address)){
                // Runs on the main looper, so the old device's disconnect and mapping cleanup
                // happen on the main thread rather than inline.
                Handler handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                        case 0:
                            BleHelper.getInstance().disconnect(pre_address);
                            BleTypeControl.getInstance().clearAddressMapping(pre_address);
                            break;
                        default:
                            break;
                        }
                    }
                };
                // The 600 ms delay means this method returns first: addDevice and the new connect
                // below run before the old address is disconnected and its mapping cleared.
                handler.sendEmptyMessageDelayed(0, 600);
            }
        }
        
        // Registers the new address for the type. The delayed cleanup clears the mapping only by
        // the old address.
        BleTypeControl.getInstance().addDevice(dev_type, address);
		BleHelper.getInstance().startConnect(context, address);
	}
	
	/**
	 * 断开连接
	 */
	public void disconnect(String address){
		BleHelper.getInstance().disconnect(address);
        // Removes the type record after disconnecting, so a later connect of the same type does
        // not treat this address as a previous one.
        BleTypeControl.getInstance().removePreRecord(address);
	}
	
	/**
	 * 连接指定的设备(认证完后，才能连接成功)
	 * @param context
	 * @param dev_type 设备类型
	 * @param address 设备mac地址
	 * @param devAuthCheckListener 认证回调
	 */
	public void startConnect(final Context context , int dev_type , final String address , final DevAuthCheckListener devAuthCheckListener){
		// Devices of a type that needs no activation connect at once and report resultCode 1 with
		// SUCCESS synchronously, after the connect call.
		boolean need2Auth = DevAuthCheckHelper.need2Auth(dev_type);
		//不需要进行认证
		if(!need2Auth){
			startConnect(context, dev_type, address);
			if(devAuthCheckListener != null){
				devAuthCheckListener.onAuthResult(address, 1, AuthCode.SUCCESS);
			}
			return;
		}
		
		// When an earlier activation is still valid, the same immediate connect and SUCCESS report
		// are used and no request is sent.
		boolean isAuthExpire = DevAuthCheckHelper.isAuthExpire(address);
		//设备认证未过期,可以直接进行连接
		if(!isAuthExpire){
			startConnect(context, dev_type, address);
			
			if(devAuthCheckListener != null){
				devAuthCheckListener.onAuthResult(address, 1, AuthCode.SUCCESS);
			}
			return;
		}

		// Keys are added only when their source exists, so a type with no DevAuth sends no app_id,
		// pid, auth_id or device_id keys at all.
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		DevAuth devAuth = DevAuth.getDevAuth(dev_type);
		if(devAuth != null){
			params.put("app_id", devAuth.getApp_id());
			params.put("pid", devAuth.getPid());
			params.put("auth_id", devAuth.getAuth_id());
			params.put("device_id", devAuth.getDevice_id());
		}
		
		params.put("sdk_version", Constant.SDK_VERSION);
		params.put("device_mac", address);
		
		// Cached device info supplies name, version and serial. Failing that, the scan result
		// supplies only the name. With neither, no device fields are sent.
		DevInfo devInfo = DevInfo.getDevInfo(address);
		if(devInfo != null){
			params.put("device_name", devInfo.getName());
			params.put("device_version", devInfo.getVersion());
			params.put("device_sn", devInfo.getSn());
		}else{
			devInfo = DevInfo.getSearchDevInfo(address);
			if(devInfo != null){
				params.put("device_name", devInfo.getName());
			}
		}
		
		// Activation is asynchronous. The connect and the caller's callback both happen later,
		// inside this listener, using the address the auth helper reports.
		LdSdkAuthHelper.devActive(params, new DevAuthCheckListener() {
			
			@Override
			public void onAuthResult(String address, int resultCode,
					AuthCode authCode) {
				// Only SUCCESS triggers the connect. Every other code is just passed on, so on
				// failure no connection is attempted.
				switch (authCode) {
				case SUCCESS:
					startConnect(context, dev_type, address);
					break;
				default:
					break;
				}
				
				// The caller is told the result after the connect has been started, and gets the
				// helper's own resultCode rather than the fixed 1.
				if(devAuthCheckListener != null){
					devAuthCheckListener.onAuthResult(address, resultCode, authCode);
				}
				
			}
		});
	}
	
	/**
	 * 连接指定的设备(认证完后，才能连接成功)
	 * @param context
	 * @param dev_type 设备类型
	 * @param address 设备mac地址
	 * @param authCode 认证码
	 * @param devAuthCheckListener 认证回调
	 */
	public void startConnect(final Context context , int dev_type , final String address , String authCode, final DevAuthCheckListener devAuthCheckListener){
		boolean need2Auth = DevAuthCheckHelper.need2Auth(dev_type);
		//不需要进行认证
		if(!need2Auth){
			startConnect(context, dev_type, address);
			if(devAuthCheckListener != null){
				devAuthCheckListener.onAuthResult(address, 1, AuthCode.SUCCESS);
			}
			return;
		}
		
		boolean isAuthExpire = DevAuthCheckHelper.isAuthExpire(address);
		//设备认证未过期,可以直接进行连接
		if(!isAuthExpire){
			startConnect(context, dev_type, address);
			
			if(devAuthCheckListener != null){
				devAuthCheckListener.onAuthResult(address, 1, AuthCode.SUCCESS);
			}
			return;
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		
		DevAuth devAuth = DevAuth.getDevAuth(dev_type);
		if(devAuth != null){
			params.put("app_id", devAuth.getApp_id());
			params.put("pid", devAuth.getPid());
			params.put("auth_id", devAuth.getAuth_id());
			params.put("device_id", devAuth.getDevice_id());
		}
		
		params.put("sdk_version", Constant.SDK_VERSION);
		params.put("device_mac", address);
		// Same flow as the overload above; the only difference is the caller-supplied code sent as
		// auth_code.
		params.put("auth_code", authCode);
		
		DevInfo devInfo = DevInfo.getDevInfo(address);
		if(devInfo != null){
			params.put("device_name", devInfo.getName());
			params.put("device_version", devInfo.getVersion());
			params.put("device_sn", devInfo.getSn());
		}else{
			devInfo = DevInfo.getSearchDevInfo(address);
			if(devInfo != null){
				params.put("device_name", devInfo.getName());
			}
		}
		
		LdSdkAuthHelper.devActive(params, new DevAuthCheckListener() {
			
			@Override
			public void onAuthResult(String address, int resultCode,
					AuthCode authCode) {
				switch (authCode) {
				case SUCCESS:
					startConnect(context, dev_type, address);
					break;
				default:
					break;
				}
				
				if(devAuthCheckListener != null){
					devAuthCheckListener.onAuthResult(address, resultCode, authCode);
				}
				
			}
		});
	}
	
	/**
	 * 激活设备认证(不进行连接)
	 * @param context
	 * @param dev_type 设备类型
	 * @param address 设备mac地址
	 * @param devAuthCheckListener 认证回调
	 */
	public void startAuthConnect(Context context , int dev_type , final String address , final DevAuthCheckListener devAuthCheckListener){
		// Same checks as the connecting overloads, but every path only reports a result; nothing
		// here starts a connection.
		boolean need2Auth = DevAuthCheckHelper.need2Auth(dev_type);
		//不需要进行认证
		if(!need2Auth){
			if(devAuthCheckListener != null){
				devAuthCheckListener.onAuthResult(address, 1, AuthCode.SUCCESS);
			}
			return;
		}
		
		boolean isAuthExpire = DevAuthCheckHelper.isAuthExpire(address);
		//设备认证未过期
		if(!isAuthExpire){
			if(devAuthCheckListener != null){
				devAuthCheckListener.onAuthResult(address, 1, AuthCode.SUCCESS);
			}
			return;
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		
		DevAuth devAuth = DevAuth.getDevAuth(dev_type);
		if(devAuth != null){
			params.put("app_id", devAuth.getApp_id());
			params.put("pid", devAuth.getPid());
			params.put("auth_id", devAuth.getAuth_id());
			params.put("device_id", devAuth.getDevice_id());
			// This name from DevAuth is a fallback: a HashMap put replaces it if cached or scanned
			// device info supplies a name below.
			params.put("device_name", devAuth.getDevice_name());
		}
		
		params.put("sdk_version", Constant.SDK_VERSION);
		params.put("device_mac", address);
		
		DevInfo devInfo = DevInfo.getDevInfo(address);
		if(devInfo != null){
			params.put("device_name", devInfo.getName());
			params.put("device_version", devInfo.getVersion());
			params.put("device_sn", devInfo.getSn());
		}else{
			devInfo = DevInfo.getSearchDevInfo(address);
			if(devInfo != null){
				params.put("device_name", devInfo.getName());
			}
		}
		
		// The result is passed through unchanged; no connect happens on SUCCESS.
		LdSdkAuthHelper.devActive(params, new DevAuthCheckListener() {
			
			@Override
			public void onAuthResult(String address, int resultCode,
					AuthCode authCode) {
				
				if(devAuthCheckListener != null){
					devAuthCheckListener.onAuthResult(address, resultCode, authCode);
				}
				
			}
		});
	}
	
	/**
	 * 通过设备认证码激活设备认证(不进行连接)
	 * @param context
	 * @param dev_type 设备类型
	 * @param address 设备mac地址
	 * @param authCode 认证码
	 * @param devAuthCheckListener 认证回调
	 */
	public void startAuthConnect(Context context , int dev_type , final String address , String authCode, final DevAuthCheckListener devAuthCheckListener){
		boolean need2Auth = DevAuthCheckHelper.need2Auth(dev_type);
		//不需要进行认证
		if(!need2Auth){
			if(devAuthCheckListener != null){
				devAuthCheckListener.onAuthResult(address, 1, AuthCode.SUCCESS);
			}
			return;
		}
		
		boolean isAuthExpire = DevAuthCheckHelper.isAuthExpire(address);
		//设备认证未过期
		if(!isAuthExpire){
			if(devAuthCheckListener != null){
				devAuthCheckListener.onAuthResult(address, 1, AuthCode.SUCCESS);
			}
			return;
		}

		HashMap<String, Object> params = new HashMap<String, Object>();
		
		DevAuth devAuth = DevAuth.getDevAuth(dev_type);
		if(devAuth != null){
			params.put("app_id", devAuth.getApp_id());
			params.put("pid", devAuth.getPid());
			params.put("auth_id", devAuth.getAuth_id());
			params.put("device_id", devAuth.getDevice_id());
			params.put("device_name", devAuth.getDevice_name());
		}
		
		params.put("sdk_version", Constant.SDK_VERSION);
		params.put("device_mac", address);
		// Adds the caller's code to an otherwise identical activation request.
		params.put("auth_code", authCode);
		
		DevInfo devInfo = DevInfo.getDevInfo(address);
		if(devInfo != null){
			params.put("device_name", devInfo.getName());
			params.put("device_version", devInfo.getVersion());
			params.put("device_sn", devInfo.getSn());
		}else{
			devInfo = DevInfo.getSearchDevInfo(address);
			if(devInfo != null){
				params.put("device_name", devInfo.getName());
			}
		}
		
		LdSdkAuthHelper.devActive(params, new DevAuthCheckListener() {
			
			@Override
			public void onAuthResult(String address, int resultCode,
					AuthCode authCode) {
				
				if(devAuthCheckListener != null){
					devAuthCheckListener.onAuthResult(address, resultCode, authCode);
				}
				
			}
		});
	}
}
