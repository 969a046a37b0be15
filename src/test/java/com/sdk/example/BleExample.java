/*
 * Plays the SDK's main flow end to end under Robolectric and prints each listener report instead
 * of asserting. The static helpers advertise and devInfoService build the fake scan results and
 * GATT service that BleActionControlTest also uses. Activation runs against an in-process HTTP
 * server, and a loop polls the main looper until the listener answers.
 */
package com.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import com.ld.sdk.auth.data.DevAuth;
import com.ld.sdk.auth.util.Constant;
import com.sdk.ble.BleHelper;
import com.sdk.ble.BleSearchHelper;
import com.sdk.ble.add.BleServiceListener;
import com.sdk.ble.u.BleActionControl;
import com.sdk.ble.u.BleCallBackContrl;
import com.sdk.dev.DevInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.UUID;

import stubs.AuthServer;

/**
 * An app that finds a heart-rate belt, connects it, gets a notification, disconnects, then asks to
 * connect a device type that needs activation. Run it with: mvn -q test -Dtest=BleExample
 */
@RunWith(RobolectricTestRunner.class)
public class BleExample {
	/**
	 * BELT advertises 0x180D and SCALE 0x181D, so only BELT should be found by the heart-rate
	 * search.
	 */
	static final String BELT = "00:11:22:33:44:01";
	static final String SCALE = "00:11:22:33:44:02";

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = BleSearchHelper.getAdapter(context);
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertise(adapter, BELT, "HR Belt", 0x180D));
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertise(adapter, SCALE, "Scale", 0x181D));
		// Only BELT gets a Device Information Service, so only its firmware and serial can be
		// read.
		shadowOf(adapter.getRemoteDevice(BELT)).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(devInfoService("2.1.0", "SN0001")));

		BleCallBackContrl callbacks = BleCallBackContrl.getInstance();
		// The name is already in the search table here because the scan callback stores it before
		// calling listeners.
		callbacks.addSearchListener((device, rssi, scanRecord) -> say("found " + device.getAddress() + " " + DevInfo.getSearchDevInfo(device.getAddress()).getName() + " rssi " + rssi));
		callbacks.addStateListener((address, state) -> say("state " + address + " " + state));
		callbacks.addDataReceiveListener((address, uuid, data) -> say("data " + address + " " + uuid + " " + Arrays.toString(data)));
		// Only one method is overridden, so BleServiceListener must supply a body for
		// onCharacteristicChanged.
		callbacks.addServiceListener(new BleServiceListener() {
			@Override
			public void onDevServicesDiscovered(BluetoothGatt gatt, int status) {
				say("services discovered " + gatt.getDevice().getAddress() + " status " + status);
			}
		});

		BleActionControl ble = BleActionControl.getInstance();
		ble.startSearchForHrDevs(context);
		ble.stopSearch();

		// Type 1 has no DevAuth, so the connect goes ahead at once.
		ble.startConnect(context, 1, BELT);
		BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(BELT)).getBluetoothGatts().get(0);
		// Drives the connected callback, in which discovery and both reads complete, so DevInfo is
		// filled by the next line.
		shadowOf(gatt).notifyConnection(BELT);
		DevInfo info = DevInfo.getDevInfo(BELT);
		say("device " + info.getName() + " firmware " + info.getVersion() + " sn " + info.getSn());
		BluetoothGattCharacteristic heartRate = new BluetoothGattCharacteristic(UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		// 0x2A37 is the standard Heart Rate Measurement characteristic; flags byte 0 marks an
		// 8-bit value, here 72 bpm.
		heartRate.setValue(new byte[] {0, 72});
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, heartRate);
		ble.disconnect(BELT);

		HttpServer server = AuthServer.start(0);
		Constant.AUTH_SERVER_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/device/active";
		// With a DevAuth for type 2, connecting SCALE first asks the server, which answers code 0.
		// The printout should then read "0 FAIL, connections: 0".
		DevAuth.addDevAuth(2, new DevAuth("app01", "pid01", "auth01", "dev01", "Scale"));
		// The flag is an array so the lambda can set it.
		boolean[] answered = {false};
		ble.startConnect(context, 2, SCALE, (address, resultCode, authCode) -> {
			say("auth " + address + " " + resultCode + " " + authCode + ", connections: " + shadowOf(adapter.getRemoteDevice(SCALE)).getBluetoothGatts().size());
			answered[0] = true;
		});
		// Polls up to 100 times at 50 ms (about 5 s), idling the main looper so the posted result
		// runs.
		for (int i = 0; i < 100 && !answered[0]; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		server.stop(0);
	}

	static void say(String report) {
		System.out.println(report);
	}

	/** A scan result of a named device that advertises one 16-bit service UUID. */
	public static ScanResult advertise(BluetoothAdapter adapter, String address, String name, int service) {
		shadowOf(adapter.getRemoteDevice(address)).setName(name);
		// The advertising field is length 3, AD type 0x03 (complete list of 16-bit UUIDs), then
		// the UUID little-endian; 0x180D gives bytes 3, 3, 0x0D, 0x18. In the ScanResult, -60 is
		// the rssi and 0 the timestamp.
		byte[] record = {3, 0x03, (byte) service, (byte) (service >> 8)};
		return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), -60, 0);
	}

	/** The Device Information Service with its firmware revision and serial number. */
	public static BluetoothGattService devInfoService(String firmware, String sn) {
		BluetoothGattService service = new BluetoothGattService(BleHelper.DEV_INFO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (UUID uuid : new UUID[] {BleHelper.FIRMWARE_REVISION, BleHelper.SERIAL_NUMBER}) {
			// Both characteristics are readable and hold their strings, so the SDK's firmware and
			// serial reads return them.
			BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
			// Reference equality works because the loop iterates the same constant objects.
			characteristic.setValue(uuid == BleHelper.FIRMWARE_REVISION ? firmware : sn);
			service.addCharacteristic(characteristic);
		}
		return service;
	}
}
