/*
 * Tests of PairActivity's scan list and linking. Sensor.scanned feeds scan results to the
 * activity, and a tap on a row stores BLE_NAME at once and BLE_ADRESS once the link is up, with
 * Home started after a delay. The same screen, opened while a sensor is linked, renames it over
 * GATT and forgets it.
 */
package com.melrolia.near.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.melrolia.near.R;
import com.melrolia.near.Sensor;
import com.melrolia.near.util.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;


@RunWith(RobolectricTestRunner.class)
public class PairActivityTest {
    private Sensor sensor;
    private PairActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        sensor = new Sensor("airPro01");
        sensor.startService();
        ActivityController<PairActivity> controller = Robolectric.buildActivity(PairActivity.class).setup();
        activity = controller.get();
        Sensor.idle();
        list = (ListView) activity.findViewById(R.id.list);
    }

    /**
     * Builds a named low-energy device other than the helper's own sensor.
     */
    private BluetoothDevice other(String address, String name) {
        BluetoothDevice device = sensor.adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        return device;
    }

    private String stored(String key) {
        return Utility.getSharedPreferenceValue(activity, key, "");
    }

    @Test
    public void pairsTheTappedSensorThenForgetsAndRenamesIt() throws Exception {
        Sensor.scanned(sensor.adapter, other("AA:00:00:00:00:01", "Headset"));
        Sensor.scanned(sensor.adapter, sensor.device);
        Sensor.scanned(sensor.adapter, other("AA:00:00:00:00:02", "InFocus02"));
        // The Headset result is left out, and the helper's sensor comes first because it was
        // scanned before InFocus02.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("airPro01", ((BluetoothDevice) list.getAdapter().getItem(0)).getName());

        list.performItemClick(null, 0, 0);
        // The name is stored on the tap itself, the address only when the connection completes,
        // hence the wait below.
        assertEquals("airPro01", stored("BLE_NAME"));
        Sensor.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return stored("BLE_ADRESS").equals(Sensor.ADDRESS);
            }
        });
        // Home starts only after a delay, which 1.5 s of main-looper time covers.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

        final PairActivity paired = Robolectric.buildActivity(PairActivity.class).setup().get();
        Sensor.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return paired.findViewById(R.id.name).isEnabled();
            }
        });
        EditText name = (EditText) paired.findViewById(R.id.name);
        name.setText("Kitchen");
        paired.onEditorAction(name, EditorInfo.IME_ACTION_DONE, null);
        // The new name is written to the sensor as ASCII; trim drops any spaces or zero bytes
        // around it.
        assertEquals("Kitchen", new String(shadowOf(sensor.gatt).getLatestWrittenBytes(), "US-ASCII").trim());
        // The stored name keeps the airPro prefix in front of the typed text.
        assertEquals("airProKitchen", stored("BLE_NAME"));

        paired.findViewById(R.id.forgetButton).performClick();
        Sensor.idle();
        // Forgetting empties both keys and drops the link.
        assertEquals("", stored("BLE_NAME"));
        assertEquals("", stored("BLE_ADRESS"));
        assertEquals(false, sensor.service.isBTConnected());
    }

    @Test
    public void aSecondResultOfTheSameSensorAddsNoRow() {
        Sensor.scanned(sensor.adapter, sensor.device);
        Sensor.scanned(sensor.adapter, sensor.device);
        // A second result from the same device adds no row.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aFailedConnectLeavesThePairingIdle() throws Exception {
        Sensor.scanned(sensor.adapter, sensor.device);
        // With Bluetooth off the connect fails and nothing is stored; the same row works once
        // Bluetooth is back on.
        shadowOf(sensor.adapter).setEnabled(false);
        list.performItemClick(null, 0, 0);
        Sensor.idle();
        assertEquals("", stored("BLE_NAME"));

        shadowOf(sensor.adapter).setEnabled(true);
        list.performItemClick(null, 0, 0);
        Sensor.idle();
        assertEquals("airPro01", stored("BLE_NAME"));
    }

    @Test
    public void aSensorThatNeverAnswersTimesOutAfter30Seconds() {
        Sensor.scanned(sensor.adapter, other("AA:00:00:00:00:03", "airPro03"));
        list.performItemClick(null, 0, 0);
        // 31 s passes the 30-second wait: a timeout toast, no Home, and the scan button shown
        // again.
        ShadowLooper.idleMainLooper(31, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(activity.getString(R.string.timeout_bluetooth), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.findViewById(R.id.scanButton).isShown());
    }
}
