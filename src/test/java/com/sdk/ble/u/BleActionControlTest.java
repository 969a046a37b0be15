/*
 * Robolectric tests that drive BleActionControl through search, connect, disconnect, activation
 * and listener registration, using shadows to simulate scans and GATT connections. Every listener
 * report is recorded in heard as a string and compared with the expected sequence. setUp first
 * removes any registered listeners, then adds one of each kind. Activation tests run an in-process
 * HTTP server and poll the main looper, because results are posted from a background thread.
 */
package com.sdk.ble.u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Looper;

import com.ld.sdk.auth.data.DevAuth;
import com.ld.sdk.auth.listener.DevAuthCheckListener;
import com.ld.sdk.auth.util.Constant;
import com.sdk.ble.BleSearchHelper;
import com.sdk.ble.BleStateListener;
import com.sdk.ble.BleTypeControl;
import com.sdk.ble.add.BleServiceListener;
import com.sdk.dev.DevInfo;
import com.sdk.example.BleExample;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import stubs.AuthServer;

@RunWith(RobolectricTestRunner.class)
public class BleActionControlTest {
	Context context = RuntimeEnvironment.getApplication();
	BluetoothAdapter adapter = BleSearchHelper.getAdapter(context);
	BleActionControl ble = BleActionControl.getInstance();
	BleCallBackContrl callbacks = BleCallBackContrl.getInstance();
	List<String> heard = new ArrayList<String>();
	/**
	 * Records address, raw server code and result as one string, for example "AA:00:00:00:06:04 0
	 * FAIL".
	 */
	DevAuthCheckListener authListener = (address, resultCode, authCode) -> heard.add(address + " " + resultCode + " " + authCode);

	@Before
	public void setUp() {
		removeAll();
		callbacks.addSearchListener((device, rssi, scanRecord) -> heard.add("found " + device.getAddress()));
		callbacks.addStateListener((address, state) -> heard.add("state " + address + " " + state));
		callbacks.addDataReceiveListener((address, uuid, data) -> heard.add("data " + address + " " + Arrays.toString(data)));
		callbacks.addServiceListener(new BleServiceListener() {
			@Override
			public void onDevServicesDiscovered(BluetoothGatt gatt, int status) {
				heard.add("services " + gatt.getDevice().getAddress());
			}

			@Override
			public void onCharacteristicChanged(String deviceAddress, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				heard.add("changed " + deviceAddress);
			}
		});
	}

	@Test
	public void searchReportsDevicesAdvertisingTheWantedServices() {
		for (String device : new String[] {"01:01:180D", "01:02:181D", "01:03:1810"}) {
			// Each entry packs two address bytes and a hex 16-bit service UUID. For example,
			// "01:01:180D" gives address AA:00:00:00:01:01, name "dev01:01:180D" and service
			// 0x180D (heart rate), so only that device passes the heart-rate filter.
			shadowOf(adapter.getBluetoothLeScanner()).addScanResult(BleExample.advertise(adapter, "AA:00:00:00:" + device.substring(0, 5), "dev" + device, Integer.parseInt(device.substring(6), 16)));
		}
		ble.startSearchForHrDevs(context);
		// Asserting right after the start call expects results to be reported synchronously during
		// it.
		assertEquals("[found AA:00:00:00:01:01]", heard.toString());
		assertEquals("dev01:01:180D", DevInfo.getSearchDevInfo("AA:00:00:00:01:01").getName());
		// 0x180D or 0x181D matches the first two devices; search sorts heard, so delivery order
		// does not matter.
		assertEquals("[found AA:00:00:00:01:01, found AA:00:00:00:01:02]", search(() -> ble.startSearchSpecialDev(context, uuid("180d"), uuid("181d"))));
		String all = "[found AA:00:00:00:01:01, found AA:00:00:00:01:02, found AA:00:00:00:01:03]";
		// Without a filter all three are found, through both the context's adapter and the default
		// adapter.
		assertEquals(all, search(() -> ble.startSearch(context)));
		assertEquals(all, search(() -> ble.startSearchByDefault()));
	}

	@Test
	public void stopSearchAndCancelDiscoveryEndTheScan() {
		ble.startSearch(context);
		ble.stopSearch();
		// An active scan would remain here if stopScan received a different callback from the one
		// the scan started with.
		assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
		ble.startSearch(context);
		// Classic discovery started directly on the adapter must also end after cancelDiscovery.
		adapter.startDiscovery();
		ble.cancelDiscovery();
		assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
		assertFalse(adapter.isDiscovering());
	}

	@Test
	public void connectReportsStateServicesNotificationsAndDeviceInfo() {
		String address = "AA:00:00:00:03:01";
		connect(3, address);
		// 2 is STATE_CONNECTED. "services" comes before "state" because BleHelper's callback
		// requests discovery, which completes inside that call here, before notifying state
		// listeners. The injected notification then reaches service listeners before data
		// listeners.
		assertEquals("[services A, state A 2, changed A, data A [7, 9]]".replace("A", address), heard.toString());
		// These values come from the service installed in connect, read firmware first and then
		// serial.
		assertEquals("3.2", DevInfo.getDevInfo(address).getVersion());
		assertEquals("SN31", DevInfo.getDevInfo(address).getSn());
	}

	@Test
	public void aSecondAddressOfATypeDisconnectsTheFirstLater() {
		String second = "AA:00:00:00:04:02";
		BluetoothGatt first = connect(4, "AA:00:00:00:04:01");
		BluetoothGatt secondGatt = connect(4, second);
		// The second address takes over type 4 at once, but the first stays connected until about
		// 600 ms of main-looper time has passed.
		assertEquals(second, BleTypeControl.getInstance().getPreAddressByDevType(4));
		assertTrue(shadowOf(first).isConnected());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertFalse(shadowOf(first).isConnected());
		// Connecting the address already mapped to the type keeps it connected and mapped after
		// the same wait.
		ble.startConnect(context, 4, second);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(shadowOf(secondGatt).isConnected());
		assertEquals(second, BleTypeControl.getInstance().getPreAddressByDevType(4));
	}

	@Test
	public void disconnectReportsItAndDropsTheType() {
		String address = "AA:00:00:00:05:01";
		BluetoothGatt gatt = connect(5, address);
		ble.disconnect(address);
		// 0 is STATE_DISCONNECTED, expected as the last report right after the disconnect call.
		assertEquals("state " + address + " 0", heard.get(heard.size() - 1));
		assertTrue(shadowOf(gatt).isClosed());
		assertFalse(BleTypeControl.getInstance().isDevTypeExist(5));
	}

	@Test
	public void authConnectConnectsOnlyWithoutAuthOrAfterActivation() throws Exception {
		// Each test uses its own address prefix so that connections(), which counts gatts per
		// address, is not affected by other tests.
		checkAuth("06", true);
	}

	@Test
	public void authOnlyNeverConnects() throws Exception {
		checkAuth("07", false);
	}

	@Test
	public void unreachableServerFailsAndNullListenerIsAllowed() throws Exception {
		// Port 0 yields a free port; closing the socket leaves nothing listening there, so the
		// request fails and the code stays -1.
		ServerSocket closed = new ServerSocket(0);
		Constant.AUTH_SERVER_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		closed.close();
		DevAuth.addDevAuth(91, new DevAuth("app", "pid", "auth", "dev", "name"));
		assertEquals("[AA:00:00:00:09:01 -1 FAIL]", auth(() -> ble.startConnect(context, 91, "AA:00:00:00:09:01", authListener)));
		// With a null listener the failed activation must pass silently. Type 90 has no DevAuth,
		// so 09:03 connects at once.
		ble.startConnect(context, 91, "AA:00:00:00:09:02", null);
		ble.startConnect(context, 90, "AA:00:00:00:09:03", null);
		// heard stays empty because the listener is null, so this just waits the full second for
		// the 09:02 request to finish.
		auth(() -> {});
		// Neither failed activation opens a gatt; only the type without DevAuth does.
		assertEquals(0, connections("AA:00:00:00:09:01") + connections("AA:00:00:00:09:02"));
		assertEquals(1, connections("AA:00:00:00:09:03"));
	}

	@Test
	public void listenersAddedTwiceHearTwiceAndRemovedOnesHearNothing() {
		BleStateListener twice = (address, state) -> heard.add("twice");
		BleStateListener removed = (address, state) -> heard.add("removed");
		// The same listener added twice is stored twice, and removing one listener leaves the
		// others in place.
		callbacks.addStateListener(twice);
		callbacks.addStateListener(twice);
		callbacks.addStateListener(removed);
		callbacks.removeStateListener(removed);
		connect(8, "AA:00:00:00:08:01");
		assertEquals(2, Collections.frequency(heard, "twice"));
		assertFalse(heard.contains("removed"));
		heard.clear();
		// Once all listeners are removed, neither a search nor a connect adds anything to heard.
		removeAll();
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(BleExample.advertise(adapter, "AA:00:00:00:08:02", "dev", 0x180D));
		ble.startSearch(context);
		connect(8, "AA:00:00:00:08:02");
		assertEquals("[]", heard.toString());
	}

	/** Types without a DevAuth pass at once; with one, the stand-in server refuses and nothing connects. */
	void checkAuth(String prefix, boolean connects) throws Exception {
		// The server binds a free port, and the URL is built from the port it actually got.
		HttpServer server = AuthServer.start(0);
		Constant.AUTH_SERVER_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/device/active";
		DevAuth.addDevAuth(71, new DevAuth("app", "pid", "auth", "dev", "name"));
		// Each case runs once without and once with an auth code, on fresh addresses: :01/:03,
		// then :02/:04.
		for (String authCode : new String[] {null, "CODE"}) {
			String free = "AA:00:00:00:" + prefix + (authCode == null ? ":01" : ":02");
			String needsAuth = "AA:00:00:00:" + prefix + (authCode == null ? ":03" : ":04");
			// Type 70 has no DevAuth, so the listener hears 1 SUCCESS. A gatt appears only when
			// connects is true; startAuthConnect only reports.
			assertEquals("[" + free + " 1 SUCCESS]", auth(() -> start(connects, 70, free, authCode)));
			assertEquals(connects ? 1 : 0, connections(free));
			// Type 71 asks the server, which answers code 0, so the result is FAIL and nothing
			// connects.
			assertEquals("[" + needsAuth + " 0 FAIL]", auth(() -> start(connects, 71, needsAuth, authCode)));
			// The request body carries auth_code only when one was passed.
			assertEquals(authCode != null, AuthServer.lastRequest.contains("\"auth_code\":\"CODE\""));
			assertEquals(0, connections(needsAuth));
		}
		server.stop(0);
	}

	/**
	 * Chooses among the four entry points: startConnect or startAuthConnect, each with or without
	 * an auth code.
	 */
	void start(boolean connect, int type, String address, String authCode) {
		if (connect && authCode == null) {
			ble.startConnect(context, type, address, authListener);
		} else if (connect) {
			ble.startConnect(context, type, address, authCode, authListener);
		} else if (authCode == null) {
			ble.startAuthConnect(context, type, address, authListener);
		} else {
			ble.startAuthConnect(context, type, address, authCode, authListener);
		}
	}

	String auth(Runnable call) throws InterruptedException {
		heard.clear();
		call.run();
		// Polls up to 20 times at 50 ms (about one second), idling the main looper so the posted
		// result runs, and stops as soon as anything is heard.
		for (int i = 0; i < 20 && heard.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return heard.toString();
	}

	String search(Runnable start) {
		heard.clear();
		start.run();
		// Sorted because scan results may be reported in any order.
		Collections.sort(heard);
		return heard.toString();
	}

	/** Connects a device with the Device Information Service, which then sends one notification. */
	BluetoothGatt connect(int type, String address) {
		// Every gatt this device opens gets the Device Information Service with firmware 3.2 and
		// serial SN31, so discovery finds it.
		shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(BleExample.devInfoService("3.2", "SN31")));
		ble.startConnect(context, type, address);
		// get(0) takes the first gatt ever opened for this address, which is why each test uses
		// fresh addresses.
		BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts().get(0);
		// Fires the connected-state callback, within which discovery and the info reads complete.
		shadowOf(gatt).notifyConnection(address);
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		characteristic.setValue(new byte[] {7, 9});
		// A notification carrying {7, 9} on a random UUID is fed straight into the SDK's gatt
		// callback.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
		return gatt;
	}

	void removeAll() {
		callbacks.removeAllSearchListeners();
		callbacks.removeAllStateListeners();
		callbacks.removeAllDataReceiveListeners();
		callbacks.removeAllServiceListeners();
	}

	int connections(String address) {
		// Counts every gatt ever opened for the address, including closed ones.
		return shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts().size();
	}

	static UUID uuid(String shortUuid) {
		// Expands a 16-bit UUID onto the Bluetooth base UUID, for example "180d" to
		// 0000180d-0000-1000-8000-00805f9b34fb.
		return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
	}
}
