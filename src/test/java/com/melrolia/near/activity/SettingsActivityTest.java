/*
 * Tests of SettingsActivity rows and what they change elsewhere: the notification and temperature
 * switches, the notify period, reset, data export, and the firmware update that sends an image to
 * the Sensor helper in blocks and then hands over to pairing. Each test opens the screen through
 * open(), which calls Sensor.idle, and answers dialogs through confirm(). linked() prepares a
 * sensor connected by the service with a chosen firmware version before the screen opens.
 */
package com.melrolia.near.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.melrolia.near.NearApplication;
import com.melrolia.near.R;
import com.melrolia.near.Sensor;
import com.melrolia.near.util.Constants;
import com.melrolia.near.util.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private static SettingsActivity open() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Sensor.idle();
        return settings;
    }

    /** Taps a row as a user does: it must be shown. */
    private static void tap(SettingsActivity settings, int row) {
        View view = settings.findViewById(row);
        assertTrue(view.isShown());
        view.performClick();
    }

    /**
     * Presses the positive button of the latest dialog, then calls Sensor.idle before returning.
     */
    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Sensor.idle();
    }

    /** A paired sensor linked by the service alone, its characteristics walked. */
    private Sensor linked(Sensor sensor, String version) throws Exception {
        // The version is set before the service starts, and only BLE_NAME is stored; the address
        // stays unset.
        sensor.version.setValue(version);
        sensor.startService();
        Utility.setSharedPreferenceValue(context, "BLE_NAME", sensor.device.getName());
        sensor.linkThroughService();
        return sensor;
    }

    @Test
    public void switchesAndPeriodReachWhatUsesThem() {
        new Sensor("airPro01").startService();
        SettingsActivity settings = open();
        settings.findViewById(R.id.notification_layout).performClick();
        // The read default is true, so false here shows the click turned notifications off.
        assertFalse(Utility.getSharedPreferenceValue(context, "key_enable_notify", true));
        Utility.showNotification(context, "off", "DATA", 4);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // While notifications are off, showNotification posts nothing.
        assertEquals(null, shadowOf(nm).getNotification("DATA", 4));
        settings.findViewById(R.id.notification_layout).performClick();
        Utility.showNotification(context, "on", "DATA", 4);
        assertEquals("on", shadowOf(shadowOf(nm).getNotification("DATA", 4)).getContentText().toString());

        settings.findViewById(R.id.notify_period_layout).performClick();
        AlertDialog periods = ShadowAlertDialog.getLatestAlertDialog();
        periods.findViewById(R.id.period_60).performClick();
        // The read default of 30 would come back if the period dialog had not stored 60.
        assertEquals(60, Utility.getSharedPreferenceValue(context, "key_notify_period", 30));
        assertEquals("60 minutes", ((TextView) settings.findViewById(R.id.notify_period_layout)
                .findViewById(R.id.summaryTxt)).getText().toString());

        // The first click switches to °F, which a fresh HomeActivity shows; the second switches
        // back, which ChartActivity shows.
        settings.findViewById(R.id.temp_layout).performClick();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("°F", ((TextView) home.findViewById(R.id.home_temperature_unit)).getText().toString());
        settings.findViewById(R.id.temp_layout).performClick();
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class).setup().get();
        assertEquals("°C", ((TextView) chart.findViewById(R.id.chart_temp_unit)).getText().toString());
    }

    @Test
    public void resetAllClearsSettingsFolderAndLinkThenRestartsHome() throws Exception {
        Sensor sensor = linked(new Sensor("airPro01"), "0.0");
        // The data folder is created so the reset has one to delete.
        new File(Constants.APP_SDCARD_PATH).mkdirs();
        SettingsActivity settings = open();
        settings.findViewById(R.id.reset_all_settings_layout).performClick();
        confirm();
        // Reset removes the key itself, not just its value.
        assertFalse(Utility.isSharedPreferenceContainKey(context, "BLE_NAME"));
        assertFalse(new File(Constants.APP_SDCARD_PATH).exists());
        assertFalse(sensor.service.isBTConnected());
        Intent home = shadowOf(settings).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The flags must equal exactly NEW_TASK and CLEAR_TASK, so Home starts as the only
        // activity of a new task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
    }

    private static List<File> exports() {
        // listFiles returns null while the folder does not exist, which counts as no exports.
        File[] files = new File(Environment.getExternalStorageDirectory(), "airPro").listFiles();
        return files == null ? Arrays.<File>asList() : Arrays.asList(files);
    }

    @Test
    public void exportWritesEveryReadingEachTime() throws Exception {
        NearApplication app = NearApplication.getInstance();
        // Rows of types 4, 1 and 5 come out as PM2.5, Temperature and Wet lines, in that order.
        app.DBadd(4, 35, 1000000L);
        app.DBadd(1, 21, 2000000L);
        app.DBadd(5, 48, 3000000L);
        new Sensor("airPro01").startService();
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = screen.get();
        Sensor.idle();
        for (int export = 1; export <= 2; export++) {
            final int count = export;
            // The short sleep lets the clock move between exports, since the second export must
            // add a file beside the first rather than replace it.
            Thread.sleep(5);
            tap(settings, R.id.out_put_data);
            confirm();
            Sensor.waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    // Each round waits until there are as many files as exports so far and the
                    // file at index count - 1 holds all three readings.
                    return exports().size() == count && lines(exports().get(count - 1)).size() == 3;
                }
            });
        }
        // Both files hold every reading, not only those since the previous export.
        for (File file : exports()) {
            List<String> lines = lines(file);
            assertTrue(lines.get(0), lines.get(0).endsWith(" PM2.5: 35"));
            assertTrue(lines.get(1), lines.get(1).endsWith(" Temperature: 21"));
            assertTrue(lines.get(2), lines.get(2).endsWith(" Wet: 48"));
        }
        // the cursor made for the export goes with the screen
        Cursor exported = NearApplication.getInstance().mcursor;
        screen.pause().stop().destroy();
        assertTrue(exported.isClosed());
    }

    private static List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath());
    }

    private static byte[] image() throws Exception {
        // Takes the first 64 bytes of the SensorTag.bin asset; the assertion fails if a single
        // read returns fewer.
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("SensorTag.bin");
        byte[] image = new byte[64];
        assertEquals(64, in.read(image));
        in.close();
        return image;
    }

    /**
     * The 64 bytes go out as four 18-byte blocks: byte 0 is the block number, byte 1 stays 0, and
     * bytes 2 to 17 are the next 16 image bytes, so block 2 carries image bytes 32 to 47.
     */
    private static void assertImageSent(Sensor sensor) throws Exception {
        byte[] image = image();
        assertEquals(4, sensor.blocks.size());
        for (int i = 0; i < 4; i++) {
            byte[] expected = new byte[18];
            expected[0] = (byte) i;
            System.arraycopy(image, 16 * i, expected, 2, 16);
            assertArrayEquals(expected, sensor.blocks.get(i));
        }
    }

    /**
     * Peeking keeps the wait from consuming the intent; it is then taken and checked to be pairing
     * opened from settings.
     */
    private static void waitForPairing(final SettingsActivity settings) throws Exception {
        Sensor.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(settings).peekNextStartedActivity() != null;
            }
        });
        Intent pair = shadowOf(settings).getNextStartedActivity();
        assertEquals(PairActivity.class.getName(), pair.getComponent().getClassName());
        assertTrue(pair.getBooleanExtra("PAIR_FROM_SETTINGS", false));
    }

    @Test
    public void anUpdateSendsEveryBlockOfTheImageInOrder() throws Exception {
        Sensor sensor = linked(new Sensor("InFocus01").offeringUpdate(), "-1.0");
        SettingsActivity settings = open();
        // The title pairs the new version 0.0 with the sensor's -1.0.
        assertEquals("New version: 0.0  Current version: -1.0", ((TextView) settings
                .findViewById(R.id.oad_update_layout).findViewById(R.id.titleTxt)).getText().toString());
        // the update service's notifications reach this screen: the image header, and a block
        // request shorter than a reading
        sensor.notify(sensor.oadIdentify, new byte[] { 2, 0, 0, 16, 'A', 'A', 'A', 'A' });
        sensor.notify(sensor.oadBlock, new byte[] { 0, 0 });
        // The tap must show the OAD_hint dialog first; confirming it starts the transfer.
        tap(settings, R.id.oad_update_layout);
        assertEquals(settings.getString(R.string.OAD_hint),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        waitForPairing(settings);
        // After the transfer the screen moves on to pairing, and all four blocks have reached the
        // sensor in order.
        assertImageSent(sensor);
    }

    @Test
    public void aLostLinkTakesTheRetryPath() throws Exception {
        final Sensor sensor = linked(new Sensor("InFocus01").offeringUpdate().droppingLinkAtBlock(2), "-1.0");
        SettingsActivity settings = open();
        tap(settings, R.id.oad_update_layout);
        confirm();
        Sensor.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The drop at block 2 is followed by a second connection, with only blocks 0 and 1
                // sent before it.
                return sensor.connections == 2 && sensor.service.isBTConnected();
            }
        });
        assertEquals(2, sensor.blocks.size());
        // Pairing does not open straight after the reconnect.
        assertEquals(null, shadowOf(settings).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        waitForPairing(settings);
        // Removing the first attempt's two blocks leaves the retry's blocks, which must be the
        // whole image again from block 0.
        sensor.blocks.subList(0, 2).clear();
        assertImageSent(sensor);
    }

    @Test
    public void theWaitForUpdateModeScansThreeTimesAtMostPassingNamelessDevices() throws Exception {
        Sensor sensor = linked(new Sensor("InFocus01"), "-1.0");
        SettingsActivity settings = open();
        tap(settings, R.id.oad_update_layout);
        confirm();
        // the user switches the sensor to update mode by hand, so the link drops
        shadowOf(sensor.gatt).getGattCallback().onConnectionStateChange(sensor.gatt, 0,
                BluetoothProfile.STATE_DISCONNECTED);
        final ShadowBluetoothAdapter adapter = shadowOf(sensor.adapter);
        Sensor.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !adapter.getLeScanCallbacks().isEmpty();
            }
        });
        // A device without a name must be passed over rather than taken for the sensor in update
        // mode.
        BluetoothDevice nameless = sensor.adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(nameless).setType(BluetoothDevice.DEVICE_TYPE_LE);
        Sensor.scanned(sensor.adapter, nameless);
        // the sensor doesn't show: the scan ends after its third restart, about 133 s
        ShadowLooper.idleMainLooper(140, TimeUnit.SECONDS);
        // No scan callback remains once the restarts run out.
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
    }

    @Test
    public void aLowBatteryRefusesAndACurrentVersionIsAlreadyNew() throws Exception {
        linked(new Sensor("airPro01"), "-1.0");
        // At a 20% battery level the update is refused with a toast naming that level.
        NearApplication.getInstance().int_batt_lv = 20;
        SettingsActivity settings = open();
        tap(settings, R.id.oad_update_layout);
        confirm();
        assertEquals(settings.getString(R.string.battery) + "20%", ShadowToast.getTextOfLatestToast());

        // With VERSION_CODE equal to the new version 0.0, the tap shows new_version_already
        // instead of the update hint.
        NearApplication.getInstance().VERSION_CODE = "0.0";
        SettingsActivity current = open();
        tap(current, R.id.oad_update_layout);
        assertEquals(current.getString(R.string.new_version_already),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
