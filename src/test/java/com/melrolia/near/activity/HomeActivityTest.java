/*
 * Tests of HomeActivity against the Sensor helper: most store a paired address and name, open
 * Home, wait for the GATT link, then push readings and check the text, drawables, stored rows and
 * warning notifications they produce. show() is the sync point: it sends a reading and waits until
 * the temperature text changes to the expected string. Consecutive readings in one test therefore
 * carry different temperatures.
 */
package com.melrolia.near.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.melrolia.near.NearApplication;
import com.melrolia.near.R;
import com.melrolia.near.Sensor;
import com.melrolia.near.util.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private Sensor sensor;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        sensor = new Sensor("airPro01");
        sensor.startService();
    }

    private HomeActivity startPairedHome() throws Exception {
        // Both keys are set before the activity starts, so Home links to the stored sensor on its
        // own; the wait ends only when the GATT object exists and the service reports a link.
        Utility.setSharedPreferenceValue(context, "BLE_ADRESS", Sensor.ADDRESS);
        Utility.setSharedPreferenceValue(context, "BLE_NAME", "airPro01");
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Sensor.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return sensor.gatt != null && sensor.service.isBTConnected();
            }
        });
        return home;
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Warnings are posted under the tag DATA with an id per measure, and this returns null when
     * none is posted; id 1 carries the temperature warnings.
     */
    private Notification warning(int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification("DATA", id);
    }

    @Test
    public void aReadingReachesTheScreenTheTableAndTheWarnings() throws Exception {
        Utility.setSharedPreferenceValue(context, "key_temp_unit", true);
        final HomeActivity home = startPairedHome();

        // 235 tenths is 23.5 °C, and with key_temp_unit true it shows in Fahrenheit as 23.5 × 9 /
        // 5 + 32 = 74.3.
        show(home, Sensor.reading(80, 235, 45, 1000, 9, 80), "74.3");
        assertEquals("45", text(home, R.id.home_humidity_text));
        assertEquals("°F", text(home, R.id.home_temperature_unit));
        assertEquals("1000", text(home, R.id.home_barometer_text));
        assertEquals("9", text(home, R.id.home_uv_text));
        assertEquals(home.getString(R.string.pm25_4), text(home, R.id.home_pm25_text));
        assertEquals(home.getString(R.string.pm25_sug_5), text(home, R.id.home_pm25_sug));
        assertEquals(R.drawable.photo_level5,
                shadowOf(home.findViewById(R.id.home_layout).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.pm25_color_tab_5,
                shadowOf(home.findViewById(R.id.pm25_title_background).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.act_battery_4, shadowOf(home.action_btlink.getIcon()).getCreatedFromResId());
        // One reading stores one row for each of the types 0 to 5.
        for (int type = 0; type <= 5; type++) {
            assertEquals(1, Sensor.rows(type));
        }
        assertEquals(home.getString(R.string.exceeded_warning),
                shadowOf(warning(4)).getContentText().toString());
        assertEquals(home.getString(R.string.exceeded_warning),
                shadowOf(warning(3)).getContentText().toString());
        // A 23.5 °C reading raises no temperature warning.
        assertNull(warning(1));
    }

    @Test
    public void noWarningWhileNotificationsAreOff() throws Exception {
        Utility.setSharedPreferenceValue(context, "key_enable_notify", false);
        final HomeActivity home = startPairedHome();
        show(home, Sensor.reading(5, 400, 10, 1000, 12, 200), "40.0");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Subtracting the service's foreground notifications leaves only warnings, and there must
        // be none even for this 40.0 °C reading.
        assertEquals(0, shadowOf(nm).getAllNotifications().size() - foreground(nm));
    }

    /**
     * Counts notifications carrying FLAG_FOREGROUND_SERVICE, so the service's own ongoing
     * notification is not taken for a warning.
     */
    private static int foreground(NotificationManager nm) {
        int n = 0;
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            if ((notification.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0) n++;
        }
        return n;
    }

    @Test
    public void anOlderFirmwareBringsTheUpdatePrompt() throws Exception {
        sensor.version.setValue("-1.0");
        final HomeActivity home = startPairedHome();
        // The version is read over the link first; the reading sent after it brings the prompt,
        // because the sensor reports the lower -1.0.
        Sensor.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return NearApplication.getInstance().VERSION_CODE != null;
            }
        });
        sensor.notifyReading(Sensor.reading(50, 200, 50, 1000, 1, 10));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertEquals(home.getString(R.string.OAD_NEW), shadowOf(prompt).getMessage().toString());
    }

    @Test
    public void pullDownWithoutAStoredSensorOpensPairing() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With no sensor stored, a 300-pixel downward drag on the PM2.5 area must open pairing.
        Sensor.idle();
        View pullArea = home.findViewById(R.id.pm25_home);
        long t = SystemClock.uptimeMillis();
        pullArea.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pullArea.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        pullArea.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 400, 0));
        assertEquals(PairActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void asksToSwitchBluetoothOnWhenItIsOff() throws Exception {
        shadowOf(sensor.adapter).setEnabled(false);
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Sensor.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Peeking leaves the intent queued, so the assertion below can still take it.
                return shadowOf(home).peekNextStartedActivityForResult() != null;
            }
        });
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(home).getNextStartedActivityForResult().intent.getAction());
    }

    /**
     * Sends a reading and blocks until the temperature text equals the expected string; a reading
     * showing the same temperature as the one before would end the wait at once.
     */
    private void show(final HomeActivity home, byte[] reading, final String temperature) throws Exception {
        sensor.notifyReading(reading);
        Sensor.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(home, R.id.home_temperature_text).equals(temperature);
            }
        });
    }

    @Test
    public void pm25LevelBoundsPickTheBackground() throws Exception {
        HomeActivity home = startPairedHome();
        // Each pair sets a PM2.5 value on one side of a level limit: 15 and 16 split levels 1 and
        // 2, 53 and 54 split levels 3 and 4, and 71 reaches level 5.
        int[][] bounds = { { 15, R.drawable.photo_level1 }, { 16, R.drawable.photo_level2 },
                { 53, R.drawable.photo_level3 }, { 54, R.drawable.photo_level4 }, { 71, R.drawable.photo_level5 } };
        // tenths grows from 201 to 205, giving 20.1 to 20.5 °C, so each reading changes the
        // temperature text and show() waits for that very reading.
        int tenths = 200;
        for (int[] bound : bounds) {
            show(home, Sensor.reading(50, ++tenths, 50, 1000, 1, bound[0]), "20." + (tenths % 10));
            assertEquals("PM2.5 " + bound[0], bound[1],
                    shadowOf(home.findViewById(R.id.home_layout).getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void temperatureUnitsAndTheirThresholds() throws Exception {
        Utility.setSharedPreferenceValue(context, "key_temp_unit", true);
        HomeActivity home = startPairedHome();
        // 20 tenths is 2.0 °C, shown as 35.6 °F, which raises no temperature warning.
        show(home, Sensor.reading(50, 20, 50, 1000, 1, 10), "35.6");
        assertNull(warning(1));

        Utility.setSharedPreferenceValue(context, "key_temp_unit", false);
        show(home, Sensor.reading(50, 20, 50, 1000, 1, 10), "2.0");
        // The same 2.0 reading shown in Celsius does warn too_low, so the low limit is compared in
        // the chosen unit.
        assertEquals(home.getString(R.string.too_low), shadowOf(warning(1)).getContentText().toString());
        // Negative tenths, here -15, come out as -1.5.
        show(home, Sensor.reading(50, -15, 50, 1000, 1, 10), "-1.5");

        Utility.setSharedPreferenceValue(context, "key_temp_unit", true);
        show(home, Sensor.reading(50, 330, 50, 1000, 1, 10), "91.4");
        // 33.0 °C shows as 91.4 °F and crosses the high limit.
        assertEquals(home.getString(R.string.too_hight), shadowOf(warning(1)).getContentText().toString());
    }
}
