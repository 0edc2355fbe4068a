/*
 * Robolectric tests of the Bluetooth service, driven through Sensor. setUp sets key_temp_unit to
 * false, starts the service and links the sensor through it, so each test begins with a GATT whose
 * callback the service holds. A test pushes a reading as a notification, then checks the parsed
 * values and levels on NearApplication, the rows stored per type and the notifications posted.
 * Disconnects are fed straight to the GATT callback. Sensor.waitFor repeats a check until it
 * holds, for effects that are not in place when the call returns.
 */
package com.melrolia.near.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.melrolia.near.NearApplication;
import com.melrolia.near.NotifyingGatt;
import com.melrolia.near.R;
import com.melrolia.near.Sensor;
import com.melrolia.near.util.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BLEServiceTest {
    private Context context;
    private Sensor sensor;
    private NearApplication app;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        app = NearApplication.getInstance();
        Utility.setSharedPreferenceValue(context, "key_temp_unit", false);
        sensor = new Sensor("airPro01");
        sensor.startService();
        sensor.linkThroughService();
    }

    /**
     * Returns the notification posted with tag "none" and this id, or null. The tests read 0 for
     * battery, 1 for temperature, 3 and 4 for the UV and PM2.5 exceed warnings, 5 for humidity and
     * 105 for the pair warning.
     */
    private Notification warning(int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification("none", id);
    }

    @Test
    public void withHomeAwayTheServiceParsesStoresAndWarns() {
        // the walk leaves the data characteristic notifying
        assertTrue(NotifyingGatt.notifies(sensor.gatt, sensor.data));
        // The arguments are battery, temperature in tenths, humidity, pressure, UV and PM2.5. The
        // raw 356 reads back as 35 because the tenths are cut off, not rounded.
        sensor.notifyReading(Sensor.reading(8, 356, 75, 1012, 10, 70));
        assertEquals("8%", app.batt_lv);
        assertEquals(35, app.temp);
        assertEquals(75, app.hum);
        assertEquals(1012, app.baro);
        assertEquals(10, app.uv);
        assertEquals(70, app.pm25);
        // both at their band's upper bound, which belongs to the band as on Home
        assertEquals(4, app.uv_lv);
        assertEquals(4, app.pm25_lv);
        for (int type = 0; type <= 5; type++) {
            assertEquals(1, Sensor.rows(type));
        }
        String high = context.getString(R.string.too_hight);
        assertEquals(high, shadowOf(warning(1)).getContentText().toString());
        assertEquals(high, shadowOf(warning(5)).getContentText().toString());
        assertEquals(context.getString(R.string.exceeded_warning), shadowOf(warning(3)).getContentText().toString());
        assertEquals(context.getString(R.string.exceeded_warning), shadowOf(warning(4)).getContentText().toString());
        assertTrue(shadowOf(warning(0)).getContentText().toString().startsWith(context.getString(R.string.battery)));
    }

    @Test
    public void fieldsAreDecodedClampedOrSkipped() {
        app.uv = 4;
        // 0xd5 is 213, shown as 213% with no cap. -15 tenths gives -1 because Java division
        // truncates toward zero. Humidity 120 is capped at 100 and PM2.5 300 at 240. A UV of -1 is
        // skipped: uv keeps its earlier 4 and no UV row is stored.
        sensor.notifyReading(Sensor.reading(0xd5, -15, 120, 1000, -1, 300));
        assertEquals("213%", app.batt_lv);
        assertEquals(-1, app.temp);
        assertEquals(100, app.hum);
        assertEquals(240, app.pm25);
        assertEquals(4, app.uv);
        assertEquals(0, Sensor.rows(3));
        assertEquals(context.getString(R.string.too_low), shadowOf(warning(1)).getContentText().toString());
    }

    @Test
    public void repeatedDisconnectsBringThePairWarning() throws Exception {
        // no reconnect pass in between: its reads would start the count again
        sensor.service.openPulling = false;
        // Three disconnects must bring the count to 3 with no pair warning yet; only the fourth
        // posts it.
        for (int i = 0; i < 3; i++) {
            shadowOf(sensor.gatt).getGattCallback().onConnectionStateChange(sensor.gatt, 0,
                    BluetoothProfile.STATE_DISCONNECTED);
        }
        Sensor.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return sensor.service.RTCreconnect == 3;
            }
        });
        assertNull(warning(105));
        shadowOf(sensor.gatt).getGattCallback().onConnectionStateChange(sensor.gatt, 0,
                BluetoothProfile.STATE_DISCONNECTED);
        Sensor.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return warning(105) != null;
            }
        });
        assertEquals(context.getString(R.string.pair_warning), shadowOf(warning(105)).getContentText().toString());
    }

    @Test
    public void theAlarmFollowsTheReadingPeriod() throws Exception {
        // A period of 10 should put the next alarm 10 to 11 minutes, that is 600000 to 660000 ms,
        // after the disconnect.
        Utility.setSharedPreferenceValue(context, "key_notify_period", 10);
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        long before = System.currentTimeMillis();
        sensor.service.disconnect();
        Sensor.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return alarms.peekNextScheduledAlarm() != null;
            }
        });
        // The delay is measured from before the disconnect call, so the lower bound holds whatever
        // time the service takes, and the upper bound allows up to a minute of it.
        long delay = alarms.peekNextScheduledAlarm().getTriggerAtMs() - before;
        assertTrue("alarm in " + delay + " ms", delay >= 10 * 60 * 1000 && delay < 11 * 60 * 1000);
    }
}
