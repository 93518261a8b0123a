/*
 * Stand-in of the Bluetooth finger-clip health sensor (the "CGWA" clip the health measuring screens
 * talk to): a BLE peripheral on Robolectric's Bluetooth shadows. It advertises under its name, takes
 * GATT connections, answers service discovery and descriptor writes, and sends notifications the way
 * the phone's Bluetooth stack does (each callback delivered later, on the main looper): its clock
 * every second, its battery level, finger contact (work process) while a finger is in the clip,
 * heart rate / SpO2 / blood pressure readings every few seconds and the pulse wave (PPG samples).
 * The readings are computed from a simulated wearer's pulse; time runs on the main looper's clock.
 */
package com.ralvovo.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class ClipSensor {

	/** The clip's own service: work process (finger contact), readings, pulse wave and clock. */
	public static final UUID SERVICE = UUID.fromString("c6a90001-5d3e-4f8b-9a21-7f0c3b4e2d10");
	public static final UUID WORK_PROCESS = UUID.fromString("c6a90002-5d3e-4f8b-9a21-7f0c3b4e2d10");
	public static final UUID HRS = UUID.fromString("c6a90003-5d3e-4f8b-9a21-7f0c3b4e2d10");
	public static final UUID RAW = UUID.fromString("c6a90004-5d3e-4f8b-9a21-7f0c3b4e2d10");
	public static final UUID RTC = UUID.fromString("c6a90005-5d3e-4f8b-9a21-7f0c3b4e2d10");
	public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** Pulse-wave samples per second, three to a notification. */
	public static final int SAMPLE_RATE = 60;
	/** Seconds between two heart rate / SpO2 / blood pressure readings. */
	public static final int READING_SECONDS = 4;
	private static final long LINK_DELAY = 50;

	public final String name;
	public final String address;
	/** Battery level in percent, sent on connection and every minute. */
	public volatile int battery = 85;
	/** The wearer: resting heart rate, oxygen saturation and blood pressure the readings come from. */
	public volatile int heartRate = 72, spo2 = 97, systolic = 118, diastolic = 76;
	/** Whether a finger is in the clip (readings and contact come only then). */
	public volatile boolean finger;
	/** Whether the clip is in reach: a scan finds it and connections succeed. */
	public volatile boolean inRange = true;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Handler advertiser = new Handler(Looper.getMainLooper());
	private final Set<UUID> notifying = new LinkedHashSet<>();
	private final long wallBase = System.currentTimeMillis() - SystemClock.uptimeMillis();
	private BluetoothDevice device;
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattService service, batteryService;
	private long sample;
	private int readings, contacts;

	public ClipSensor(String name, String address) {
		this.name = name;
		this.address = address;
	}

	/** Switches the phone's Bluetooth on and puts the clip in reach of its scans. */
	public ClipSensor install(Context context) {
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(address);
		ShadowBluetoothDevice shadow = shadowOf(device);
		shadow.setName(name);
		shadow.setGattConnectionInterceptor(this::accept);
		advertiser.post(() -> advertise(adapter));
		return this;
	}

	/** Advertises once a second while in reach: every scan running on the phone without a filter that rules it out sees it. */
	private void advertise(BluetoothAdapter adapter) {
		if (inRange && adapter.isEnabled() && adapter.getBluetoothLeScanner() != null) {
			ScanResult result = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
			for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans())) {
				if (scan.scanCallback() != null && (scan.scanFilters() == null || scan.scanFilters().isEmpty()
						|| scan.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
					scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
				}
			}
		}
		advertiser.postDelayed(() -> advertise(adapter), 1000);
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	/** Whether the phone is connected to the clip now. */
	public boolean isConnected() {
		return gatt != null && ((ShadowBluetoothGatt) Shadow.extract(gatt)).isConnected();
	}

	/** The characteristics the phone has switched notifications on for. */
	public synchronized Set<UUID> getNotifying() {
		return new LinkedHashSet<>(notifying);
	}

	/** Pulls the clip out of reach: an open link drops. */
	public void leave() {
		inRange = false;
		handler.post(() -> {
			if (gatt != null) {
				((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(address);
			}
		});
	}

	// ---- the link ----

	/** A new GATT connection from the phone: the callbacks go through the clip, which answers later. */
	private void accept(BluetoothGatt g) {
		ShadowBluetoothGatt shadow = Shadow.extract(g);
		app = shadow.getGattCallback();
		gatt = g;
		synchronized (this) {
			notifying.clear();
		}
		service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (UUID uuid : new UUID[] {WORK_PROCESS, HRS, RAW, RTC}) {
			service.addCharacteristic(characteristic(uuid, shadow));
		}
		batteryService = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		batteryService.addCharacteristic(characteristic(BATTERY_LEVEL, shadow));
		shadow.addDiscoverableService(service);
		shadow.addDiscoverableService(batteryService);
		shadow.setGattCallback(new Link(g));
		if (inRange) {
			handler.postDelayed(() -> shadow.notifyConnection(address), LINK_DELAY);
		}
	}

	private static BluetoothGattCharacteristic characteristic(UUID uuid, ShadowBluetoothGatt shadow) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
				BluetoothGattCharacteristic.PERMISSION_READ);
		c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		shadow.allowCharacteristicNotification(c);
		return c;
	}

	/** What the phone's stack reports to the app, each call delivered later on the main looper. */
	private final class Link extends BluetoothGattCallback {
		private final BluetoothGatt g;

		Link(BluetoothGatt g) {
			this.g = g;
		}

		private boolean open() {
			return g == gatt && !((ShadowBluetoothGatt) Shadow.extract(g)).isClosed();
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState != android.bluetooth.BluetoothProfile.STATE_CONNECTED) {
				synchronized (ClipSensor.this) {
					notifying.clear();
				}
				handler.removeCallbacksAndMessages(null);
			}
			handler.postDelayed(() -> {
				if (open()) {
					app.onConnectionStateChange(g, status, newState);
				}
			}, LINK_DELAY);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			handler.postDelayed(() -> {
				if (open()) {
					app.onServicesDiscovered(g, status);
				}
			}, LINK_DELAY);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			byte[] value = descriptor.getValue();
			boolean on = value != null && value.length > 0 && value[0] != 0;
			subscribe(descriptor.getCharacteristic().getUuid(), on);
			handler.postDelayed(() -> {
				if (open()) {
					app.onDescriptorWrite(g, descriptor, status);
				}
			}, LINK_DELAY);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			handler.postDelayed(() -> {
				if (open()) {
					app.onCharacteristicWrite(g, characteristic, status);
				}
			}, LINK_DELAY);
		}
	}

	// ---- what the clip sends ----

	private synchronized void subscribe(UUID uuid, boolean on) {
		boolean was = notifying.contains(uuid);
		if (on) {
			notifying.add(uuid);
		} else {
			notifying.remove(uuid);
		}
		if (on && !was) {
			if (RTC.equals(uuid)) {
				handler.postDelayed(this::clock, 1000);
			} else if (BATTERY_LEVEL.equals(uuid)) {
				handler.postDelayed(this::battery, LINK_DELAY);
			} else if (WORK_PROCESS.equals(uuid)) {
				contacts = 0;
				handler.postDelayed(this::contact, 500);
			} else if (HRS.equals(uuid)) {
				readings = 0;
				handler.postDelayed(this::reading, READING_SECONDS * 1000L);
			} else if (RAW.equals(uuid)) {
				handler.postDelayed(this::pulseWave, 3000 / SAMPLE_RATE);
			}
		}
	}

	private synchronized boolean sending(UUID uuid) {
		return notifying.contains(uuid) && gatt != null;
	}

	private void notify(BluetoothGattService in, UUID uuid, byte[] value) {
		BluetoothGatt g = gatt;
		BluetoothGattCharacteristic c = in.getCharacteristic(uuid);
		c.setValue(value);
		app.onCharacteristicChanged(g, c, value);
	}

	private void clock() {
		if (!sending(RTC)) {
			return;
		}
		notify(service, RTC, now());
		handler.postDelayed(this::clock, 1000);
	}

	private void battery() {
		if (!sending(BATTERY_LEVEL)) {
			return;
		}
		notify(batteryService, BATTERY_LEVEL, new byte[] {(byte) battery});
		handler.postDelayed(this::battery, 60_000);
	}

	/**
	 * Finger contact while the clip looks for a finger: 0x01 with a finger, 0x00 without, twice a
	 * second, until the finger has stayed three reports (then it measures and stops reporting).
	 */
	private void contact() {
		if (!sending(WORK_PROCESS)) {
			return;
		}
		contacts = finger ? contacts + 1 : 0;
		notify(service, WORK_PROCESS, new byte[] {(byte) (finger ? 1 : 0)});
		if (contacts < 3) {
			handler.postDelayed(this::contact, 500);
		}
	}

	/**
	 * One heart rate / SpO2 / blood pressure reading: the clock, then the rate of the beats found in
	 * the pulse wave of the last ten seconds (per minute), the saturation and pressures of the wearer as the clip
	 * estimates them from the wave's amplitude. Zero values without a finger.
	 */
	private void reading() {
		if (!sending(HRS)) {
			return;
		}
		readings++;
		byte[] v = new byte[11];
		System.arraycopy(now(), 0, v, 0, 7);
		if (finger) {
			long end = SystemClock.uptimeMillis() * SAMPLE_RATE / 1000;
			long first = 0, last = 0;
			int beats = 0;
			for (long s = end - 10 * SAMPLE_RATE; s < end; s++) {
				if (phase(s) < phase(s - 1)) {
					first = beats == 0 ? s : first;
					last = s;
					beats++;
				}
			}
			int bpm = beats < 2 ? 0 : Math.round((beats - 1) * 60f * SAMPLE_RATE / (last - first));
			int jitter = readings % 3 - 1;
			v[7] = (byte) bpm;
			v[8] = (byte) Math.min(100, spo2 + (readings % 2));
			v[9] = (byte) (systolic + jitter * 2);
			v[10] = (byte) (diastolic + jitter);
		}
		notify(service, HRS, v);
		handler.postDelayed(this::reading, READING_SECONDS * 1000L);
	}

	/** Three pulse-wave samples a notification, each a 4-byte sample number and a 16-bit level. */
	private void pulseWave() {
		if (!sending(RAW)) {
			return;
		}
		byte[] v = new byte[18];
		for (int i = 0; i < 3; i++) {
			long s = sample++;
			int level = finger ? (int) (2048 + 900 * Math.sin(2 * Math.PI * phase(s)) + 250 * Math.sin(4 * Math.PI * phase(s))) : 0;
			int o = i * 6;
			v[o] = (byte) (s >> 24);
			v[o + 1] = (byte) (s >> 16);
			v[o + 2] = (byte) (s >> 8);
			v[o + 3] = (byte) s;
			v[o + 4] = (byte) (level >> 8);
			v[o + 5] = (byte) level;
		}
		notify(service, RAW, v);
		handler.postDelayed(this::pulseWave, 3000 / SAMPLE_RATE);
	}

	/** Where sample s falls in its heartbeat, 0..1 (the beat repeats heartRate times a minute). */
	private double phase(long s) {
		double beats = s * heartRate / (60.0 * SAMPLE_RATE);
		return beats - Math.floor(beats);
	}

	/** The clip's clock as it sends it: year (2 bytes), month, day, hour, minute, second, in BCD. */
	private byte[] now() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(wallBase + SystemClock.uptimeMillis());
		int[] parts = {c.get(Calendar.YEAR) / 100, c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
		byte[] b = new byte[7];
		for (int i = 0; i < 7; i++) {
			b[i] = (byte) ((parts[i] / 10) << 4 | parts[i] % 10);
		}
		return b;
	}
}
