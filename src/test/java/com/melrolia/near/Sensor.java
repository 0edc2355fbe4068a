package com.melrolia.near;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.Looper;

import com.melrolia.near.server.BLEService;
import com.melrolia.near.server.WMEGattAttributes;
import com.melrolia.near.util.Utility;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Plays the air sensor and the host under Robolectric: switches the adapter on, runs BLEService
 * and hands it to bindService, and answers GATT requests with the sensor's services through the
 * Bluetooth shadows.
 */
public class Sensor {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final UUID OAD_IDENTIFY_UUID = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID OAD_BLOCK_UUID = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");

    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public final BluetoothDevice device;
    public final BluetoothGattCharacteristic name = characteristic(WMEGattAttributes.NAME_CHARACTERISTIC_ID);
    public final BluetoothGattCharacteristic version = characteristic(WMEGattAttributes.VERSION_CODE_ID);
    public final BluetoothGattCharacteristic data = characteristic(WMEGattAttributes.SERVICE_DATA_ID);
    /** The last PM2.5 value, to be read. */
    public final BluetoothGattCharacteristic pm25Now = characteristic(WMEGattAttributes.PM25_REAL_DATA_ID,
            BluetoothGattCharacteristic.PROPERTY_READ);
    /** Written to switch the sensor to update mode; it can't be read. */
    public final BluetoothGattCharacteristic oadMode = characteristic(WMEGattAttributes.OAD_MODE_ID,
            BluetoothGattCharacteristic.PROPERTY_WRITE);
    public final BluetoothGattCharacteristic oadIdentify = characteristic(OAD_IDENTIFY_UUID);
    public final BluetoothGattCharacteristic oadBlock = characteristic(OAD_BLOCK_UUID);
    public BLEService service;
    /** How often the link has come up. */
    public volatile int connections;
    public BluetoothGatt gatt;
    private boolean offerOad;
    private volatile int dropLinkAtBlock = -1;
    /** The firmware blocks written to the update service, in order. */
    public final List<byte[]> blocks = Collections.synchronizedList(new ArrayList<byte[]>());
    private static Sensor current;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();

    public Sensor(String deviceName) {
        // the sensor of an earlier test goes quiet, so it can't answer into this one's app
        if (current != null) {
            current.radio.shutdownNow();
        }
        current = this;
        // an installed package carries its signing certificate
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.melrolia.near").signatures =
                new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(deviceName);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        version.setValue("0.0");
        data.setValue(reading(-1, -1, -1, -1, -1, -1));
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                gatt = newGatt;
                answerLater(shadowOf(gatt).getGattCallback());
                shadowOf(gatt).addDiscoverableService(service(WMEGattAttributes.SERVICE_DEVICESNAME_ID, name));
                shadowOf(gatt).addDiscoverableService(
                        service(WMEGattAttributes.NOTIFY_ID, version, data, pm25Now, oadMode));
                if (offerOad) {
                    shadowOf(gatt).addDiscoverableService(
                            service(WMEGattAttributes.OAD_SERVICE_UUID, oadIdentify, oadBlock));
                }
            }
        });
    }

    /**
     * A sensor answers a moment after the request, as the radio does, where the shadow answers
     * before the request returns: the link comes up or drops, and reads are answered, on the
     * radio's own thread. Services are discovered only on a link that is up, and a closed link
     * answers nothing.
     */
    private void answerLater(final BluetoothGattCallback app) {
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            private volatile boolean connected;

            @Override
            public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    shadowOf(g).setWriteCharacteristicResult(0);
                }
                radio.schedule(new Runnable() {
                    public void run() {
                        if (!shadowOf(g).isClosed()) {
                            connected = newState == BluetoothProfile.STATE_CONNECTED;
                            if (connected) {
                                connections++;
                            }
                            app.onConnectionStateChange(g, status, newState);
                        }
                    }
                }, 20, TimeUnit.MILLISECONDS);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                if (connected) {
                    app.onServicesDiscovered(g, status);
                }
            }

            @Override
            public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c,
                    final int status) {
                radio.schedule(new Runnable() {
                    public void run() {
                        app.onCharacteristicRead(g, c, status);
                    }
                }, 20, TimeUnit.MILLISECONDS);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (c == oadBlock) {
                    blocks.add(c.getValue().clone());
                }
                app.onCharacteristicWrite(g, c, status);
                if (c == oadBlock && blocks.size() == dropLinkAtBlock) {
                    dropLinkAtBlock = -1;
                    shadowOf(g).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
                    onConnectionStateChange(g, 0, BluetoothProfile.STATE_DISCONNECTED);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                app.onCharacteristicChanged(g, c);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }
        });
    }

    /** The link drops once, after the sensor has taken this many firmware blocks. */
    public Sensor droppingLinkAtBlock(int block) {
        dropLinkAtBlock = block;
        return this;
    }

    /** The sensor also offers the firmware update service from its next connection on. */
    public Sensor offeringUpdate() {
        offerOad = true;
        return this;
    }

    /** Runs BLEService as the host would and answers binds to it. */
    public BLEService startService() {
        service = Robolectric.setupService(BLEService.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BLEService.class), service.onBind(new Intent()));
        return service;
    }

    /**
     * Links the sensor through the running service alone (Home away), as its pulling does, and
     * waits until the service has walked the sensor's characteristics on its own thread.
     */
    public void linkThroughService() throws Exception {
        Utility.setSharedPreferenceValue(RuntimeEnvironment.getApplication(), "BLE_ADRESS", ADDRESS);
        if (!service.connect(ADDRESS)) {
            throw new AssertionError("connect refused");
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // the version is read during the walk, so the thread has started by then
                return NearApplication.getInstance().VERSION_CODE != null && service.mGattDataThread != null
                        && !((Thread) service.mGattDataThread).isAlive();
            }
        });
    }

    /** A device seen by the running LE scan. */
    public static BluetoothDevice scanned(BluetoothAdapter adapter, BluetoothDevice device) {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -50, new byte[0]);
        }
        idle();
        return device;
    }

    /** Sends one 13-byte notification on the data characteristic. */
    public void notifyReading(byte[] reading) {
        notify(data, reading);
    }

    public void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        idle();
    }

    /**
     * battery %, temperature in tenths of a degree, humidity %, pressure in hPa, UV, PM2.5; a
     * negative value sends the field as all 0xFF.
     */
    public static byte[] reading(int battery, int tenths, int humidity, int hpa, int uv, int pm25) {
        byte[] b = new byte[13];
        b[0] = (byte) battery;
        b[1] = (byte) (tenths >> 8);
        b[2] = (byte) tenths;
        b[3] = (byte) (humidity >> 8);
        b[4] = (byte) humidity;
        int pressure = hpa * 16;
        b[5] = (byte) (pressure >> 8);
        b[6] = (byte) pressure;
        b[9] = (byte) (uv >> 8);
        b[10] = (byte) uv;
        b[11] = (byte) (pm25 >> 8);
        b[12] = (byte) pm25;
        if (battery < 0) fill(b, 0, 1);
        if (hpa < 0) fill(b, 5, 9);
        if (uv < 0) fill(b, 9, 11);
        if (pm25 < 0) fill(b, 11, 13);
        return b;
    }

    private static void fill(byte[] b, int from, int to) {
        for (int i = from; i < to; i++) b[i] = (byte) 0xFF;
    }

    /** The readings of a sensor type stored in NearInfoTable. */
    public static int rows(int type) {
        Cursor c = NearApplication.getInstance().mDH.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM NearInfoTable WHERE TYPE = ?", new String[] { String.valueOf(type) });
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the app's threads work, until condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(2);
            idle();
        }
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid) {
        return characteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.setValue(new byte[] { 0 });
        return c;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            service.addCharacteristic(c);
        }
        return service;
    }
}
