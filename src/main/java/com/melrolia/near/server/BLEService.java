/*
 * Keeps a Bluetooth LE link to one saved sensor device from a sticky foreground Android service,
 * reads its characteristics and turns its readings into stored samples, shared app fields and user
 * notifications. connect and autoConnect open a GATT client bound to mGattCallback; when the link
 * comes up, discoverServices runs, and onServicesDiscovered saves the device and, when home_is_on
 * is 0, starts GattDataThread. That thread walks the known services and passes each characteristic
 * to callNearToGetdata, waiting on the shared myGattSync flag until onCharacteristicRead clears
 * it. Notified frames on SERVICE_DATA_ID go through cutdata, which splits them into sensor fields,
 * broadcasts each one and parses it with Calculatedata. PullingThread, restarted by an
 * AlarmManager broadcast every key_notify_period minutes, retries the connection and re-arms the
 * alarm. mBusy marks a pending write, and checkGatt refuses new writes until a write callback
 * clears it.
 */
package com.melrolia.near.server;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.melrolia.DataCollect.DataCollect;
import com.melrolia.DataCollect.DataConfig;
import com.melrolia.DataCollect.DataConst;
import com.melrolia.near.NearApplication;
import com.melrolia.near.R;
import com.melrolia.near.util.LogApp;
import com.melrolia.near.util.Utility;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BLEService extends Service {
    /**
     * Counts disconnects while both home_is_on and setting_is_on are 0; a connect or any
     * characteristic read puts it back to 0, and once it has reached 3 each further disconnect
     * shows the pair warning.
     */
    public int RTCreconnect = 0;

    /**
     * Request code for the next alarm PendingIntent; setAlarm uses it and then increments it, so
     * each alarm gets a new code starting at 1.
     */
    public int AlarmCount = 1;
    public Intent alarmIntent;
    /**
     * The pending alarm from the latest setAlarm call, which the next call cancels before it arms
     * a new one.
     */
    public PendingIntent pi;
    public AlarmManager am;
    /**
     * Set only in onServicesDiscovered and cleared on disconnect, so isBTConnected reports a link
     * with discovered services, not just a raw connection.
     */
    private BluetoothDevice mConnectedBD = null;
    /**
     * Result of the latest autoConnect or connect made for polling; PullingThread chooses its
     * reconnect path from it.
     */
    public boolean connectresult;
    /**
     * Both services are filled in by GattDataThread when their UUIDs turn up and set back to null
     * on every disconnect.
     */
    public BluetoothGattService mOadService = null;
    public BluetoothGattService mConnControlService = null;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Receiver of send2Target messages; while it is null, connect, disconnect and version results
     * are dropped.
     */
    public Handler mCurrenCallbackHandler = null;

    public final static String BLE_DEVICE = "ble_device";
    public final static String BLE_DEVICE_NAME = "ble_device_name";
    public final static String BLE_DEVICE_VERSION = "ble_device_version";

    /**
     * Period of the repeating broadcast in initTimer: 15 * 60 * 1000 = 900000 ms, i.e. 15 minutes.
     */
    private static final long GMAIL_CHECK_INTEVAL = 15 * 60 * 1000;

    /**
     * Codes for messages posted to and removed from myHandler; onDestroy removes every one of
     * them.
     */
    private static final int EMAIL_DELAY = 31;
    private static final int UPDATE_TIME_DELAY = 32;
    private static final int GETVERSION_DELAY = 33;
    private static final int GETNAME_DELAY = 34;
    private static final int AUTO_CONNECT_MSG = 35;
    private static final int ECG_START_MSG = 36;
    private static final int ECG_STOP_MSG = 37;
    private static final int LNF_LISE_MSG = 38;
    private static final int CAMERA_ON_MSG = 39;
    private static final int CAMERA_OFF_MSG = 40;
    private static final int CAMERA_ON_RESET_MSG = 41;

    /**
     * Public codes delivered through send2Target, so a bound client's handler can switch on them,
     * e.g. MSG_CONNECT_RESULT after discovery and MSG_DISCONNECT_RESULT on each disconnect.
     */
    public static final int MSG_IT_DISCONNECT = 1;
    public static final int MSG_IT_PHONE_EVENT = 2;
    public static final int MSG_IT_RECONNECT = 3;
    public static final int MSG_IT_SHUTDOWN = 4;

    public static final int MSG_SCAN_RESULT = 10;
    public static final int MSG_CONNECT_RESULT = 11;
    public static final int MSG_DISCONNECT_RESULT = 12;
    public static final int MSG_DEVICENAME_CHANGE_RESULT = 13;
    public static final int MSG_VERSION_CHANGE_RESULT = 14;

    public static final int MSG_CONNECT_TIMEOUT = 15;
    public static final int MSG_BTINIT_TIMEOUT = 16;

    public static final int MSG_ECG_MEASURE_SCORE = 20;
    public static final int MSG_ECG_COACHE_SCORE = 21;

    /**
     * Base delay in ms: reSetWMEState schedules auto-connect after one unit (3 s) and a dropped
     * link after five (15 s).
     */
    private static final int MSG_DELAY_TIME = 3000;
    private static final int FACEBOOK_DELAY = 30;

    public static final String TAG = "BLEService";
    private static final int NEAR_SERVICE_STATUS = 1000;// foreground notification ID

    /**
     * True only while the find-me sound plays; devFineMe(false) restores the volume only when it
     * is set.
     */
    private boolean mPlayFindMe = false;
    /**
     * Raised by disconnect() so the disconnect callback doesn't schedule an auto-reconnect; the
     * callback resets it after use.
     */
    private boolean mUserFergot = false;

    private boolean mECGMode = false;
    private long mPreStartTime = 0;
    private int mMeasureTotalTime = 180;// 60*3s;

    private AudioManager mAudioManager;
    /**
     * Music-stream volume saved before find-me raises it to the maximum, restored when playback
     * ends or is stopped.
     */
    private int mVolumeLevel;
    private boolean mIsCameraMode = false;
    private boolean mCmdStopSend = false;
    private MediaPlayer mMediaPlayer;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Address the current GATT was created for; connect reuses that GATT only when the address
     * matches, so clearing it to "" forces a new GATT next time.
     */
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Last characteristic whose notifications callNearToGetdata enabled; the next readable
     * characteristic decides whether to keep it on or turn it off.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic;

    /**
     * PullingThread.run does nothing while this is false; onDestroy clears it and each disconnect
     * sets it again.
     */
    public boolean openPulling = true;
    public int homeon = 0;
    /**
     * Handshake between GattDataThread, which waits while it is true, and the GATT callback
     * thread, which clears it in onCharacteristicRead; volatile so the waiting thread sees the
     * change.
     */
    public volatile boolean myGattSync = false;
    public Context mcontext;

    private boolean mWriteItemSelected = false;
    Timer mTimerChecker;

    /**
     * Replaced with an empty list at the start of each GattDataThread run; callNearToGetdata only
     * checks that it is not null.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

    /**
     * True from a write request until onCharacteristicWrite, onDescriptorWrite or one of the
     * clearing broadcastUpdate overloads resets it; checkGatt refuses writes and waitIdle polls
     * while it is set.
     */
    private volatile boolean mBusy = false;

    /**
     * Created while the service is constructed on the main thread, so its messages run on the main
     * looper and reconnect work posted from binder callbacks, PullingThread and reSetWMEState runs
     * there one at a time.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {

            case GETNAME_DELAY:
                geteFriendlyName();
                break;

            case AUTO_CONNECT_MSG:
                autoConnect();
                break;
            // Sent by PullingThread when autoConnect fails: re-initializes the adapter, makes this
            // handler the callback target and retries only when the adapter is enabled, leaving
            // the outcome in connectresult for the next polling run.
            case 99:
                // Drops any further re-init requests queued meanwhile, so a burst of them causes
                // one retry.
                removeMessages(99);
                if (initialize()) {
                    // Replaces any client handler, so later send2Target results go to myHandler
                    // instead of a bound screen.
                    setCallbackHandler(myHandler);
                    try {
                        if (mBluetoothAdapter != null) {
                            if (mBluetoothAdapter.isEnabled()) {
                                connectresult = autoConnect();
                            }
                        }
                    } catch (Exception ex) {

                    }
                }

                break;
            default:
                break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Registered in setBluetoothStateChange for the alarm action and adapter state changes, and
     * unregistered in onDestroy.
     */
    BroadcastReceiver mBTState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();

                // Each alarm starts a fresh PullingThread, so the alarm loop keeps going while the
                // service lives; the period passed here is replaced inside run before setAlarm
                // uses it.
                if ("NEAR.ACTION_ALREAM_PULLING".equals(action)) {
                    Log.e("Alarm", "get alram action");
                    if (mPullingThread == null) {
                        Log.e("Alarm", "get thread = null");
                        mPullingThread = new PullingThread(
                                Utility.getSharedPreferenceValue(mcontext,
                                        "key_notify_period", 30));
                        mPullingThread.start();

                    } else {
                        Log.e("Alarm", "get thread != null");

                        // interrupt() only cuts short the old thread's one-second sleep; its run()
                        // catches the exception and goes on, so both threads can still try to
                        // connect.
                        if (mPullingThread.isAlive()) {
                            mPullingThread.interrupt();
                        }
                        mPullingThread = new PullingThread(
                                Utility.getSharedPreferenceValue(mcontext,
                                        "key_notify_period", 30));
                        mPullingThread.start();
                    }
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.STATE_OFF);
                    switch (state) {
                    // With the adapter off the old GATT can't be reused, so the next connect
                    // builds a new one.
                    case BluetoothAdapter.STATE_OFF:
                        mBluetoothDeviceAddress = "";
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    };

    /**
     * Debounces camera broadcasts: any pending camera message is removed and one is posted 1.5 s
     * later, so rapid ON/OFF switching leaves only the last state queued.
     */
    BroadcastReceiver mCameraState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            myHandler.removeMessages(CAMERA_ON_MSG);
            myHandler.removeMessages(CAMERA_OFF_MSG);
            if ("com.melrolia.WME_CAMERA_ON".equalsIgnoreCase(action)) {

                myHandler.sendEmptyMessageDelayed(CAMERA_ON_MSG, 1500);
            } else if ("com.melrolia.WME_CAMERA_OFF".equalsIgnoreCase(action)) {

                myHandler.sendEmptyMessageDelayed(CAMERA_OFF_MSG, 1500);
            }
        }
    };

    // Implements callback methods for GATT events that the app cares about:
    // connection change, services discovered and characteristic data.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                int newState) {
            Log.d("HomeOn", "onConnectionStateChange " + newState);
            // The counter resets here, and broadcastUpdate(String) also clears mBusy before
            // dealwithConnected asks for service discovery.
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                Log.d("HomeOn", "Connected to GATT server. STATE_CONNECTED");
                // Attempts to discover services after successful connection.

                RTCreconnect = 0;
                broadcastUpdate("NEAR.ACTION_GATT_SERVICES_CONNECTED");
                dealwithConnected();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Services from the dropped link are forgotten at once so getOadService and
                // getCCService never hand out stale objects.
                mOadService = null;
                mConnControlService = null;
                // Reconnect
                if (Utility.getSharedPreferenceValue(mcontext, "home_is_on", 0) == 0
                        && Utility.getSharedPreferenceValue(mcontext,
                                "setting_is_on", 0) == 0) {
                    // With both preferences at 0, the first three disconnects only count
                    // (0→1→2→3); the fourth and later ones show notification 105 until a connect
                    // or read resets the count.
                    if (RTCreconnect < 3) {
                        RTCreconnect++;

                    } else {
                        Log.d("HomeOn", "Show notify with disconnect");
                        Utility.showNotification(mcontext, getResources()
                                .getString(R.string.pair_warning), "none",
                                105);
                    }
                }
                dealwithDisConnected();

                // Reconnect is scheduled 15 s later unless the adapter is turning off or
                // disconnect() raised mUserFergot; resetting the flag afterwards limits the skip
                // to this one callback.
                if (needScanAgain() && !mUserFergot) {
                    myHandler.sendEmptyMessageDelayed(AUTO_CONNECT_MSG,
                            MSG_DELAY_TIME * 5);
                }
                mUserFergot = false;
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                Log.d(TAG, "GATT server. STATE_CONNECTING");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                Log.d(TAG, "GATT server. STATE_DISCONNECTING");
            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d("BLEService", "onServicesDiscovered");
            // A failed discovery only logs, so no device is saved, the client gets no connect
            // result and no reads start.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("NEAR.ACTION_GATT_SERVICES_DISCOVERED");
                // Stores the GATT from the callback, so later reads and writes use the object
                // whose services were just discovered.
                mBluetoothGatt = gatt;
                mConnectedBD = mBluetoothGatt.getDevice();
                saveConnecttedBLEDevices(mConnectedBD);

                send2Target(new Bundle(), BLEService.MSG_CONNECT_RESULT);

                // With home_is_on non-zero the characteristic walk is skipped; notifications
                // already enabled stay active.
                if (Utility.getSharedPreferenceValue(mcontext, "home_is_on", 0) == 0) {
                    mGattDataThread = new GattDataThread(mcontext,
                            getSupportedGattServices());
                    mGattDataThread.start();
                }
            } else {
                Log.d(TAG, "onServicesDiscovered received: " + status);
            }
        }

        // Clears mBusy as well as broadcasting, so any pending-write mark is dropped on connect
        // and discovery.
        private void broadcastUpdate(String action) {
            mBusy = false;
            final Intent intent = new Intent(action);
            sendBroadcast(intent);
        }

        // Puts the raw bytes read as text, a newline, then each byte as two hex digits and a
        // space; bytes 0x31 0x32 give "12\n31 32 ". Unlike the other overloads with data, it
        // leaves mBusy as it is.
        private void broadcastUpdate(String action,
                BluetoothGattCharacteristic characteristic) {
            final Intent intent = new Intent(action);

            // Writes the data as text followed by its HEX form.
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(
                        data.length);
                for (byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                intent.putExtra(
                        "measureResult",
                        new String(data) + "\n"
                                + stringBuilder.toString());
            }
            sendBroadcast(intent);

        }

        // Used by cutdata for each sensor field; the extras are set only for non-empty data, so
        // receivers must allow for them being absent.
        private void broadcastUpdate(String action, byte[] data,
                int key) {
            mBusy = false;
            final Intent intent = new Intent(action);

            if (data != null && data.length > 0) {
                intent.putExtra("measureResult", data);
                intent.putExtra("keyResult", key);

            }
            sendBroadcast(intent);

        }

        private void broadcastUpdate(String action,
                BluetoothGattCharacteristic characteristic, int key) {
            final Intent intent = new Intent(action);
            byte[] data = characteristic.getValue();

            if (data != null && data.length > 0) {

                intent.putExtra("measureResult", data);
                intent.putExtra("keyResult", key);

            }
            sendBroadcast(intent);

        }

        // Runs on the GATT callback thread for every read; RTCreconnect is reset before the status
        // check, so even a failed read counts as the link being alive.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {

            RTCreconnect = 0;
            if (status == BluetoothGatt.GATT_SUCCESS
                    && characteristic != null) {
                // getdatakey maps a UUID to 7, 8 or 9, or 100 for anything else; only 9 takes the
                // version branch below.
                int datakey = getdatakey(characteristic.getUuid());
                Log.d(TAG, "onCharacteristicRead!!!" + characteristic.getUuid()
                        + "\n" + " key=" + datakey + " uuid ="
                        + characteristic.getUuid());

                // The version bytes are decoded as US-ASCII into the shared VERSION_CODE field; it
                // stays "" if decoding throws.
                if (datakey == 9) {
                    byte[] Versiondata = characteristic.getValue();
                    String STRVersionCode = "";

                    try {
                        STRVersionCode = new String(Versiondata,
                                "US-ASCII");
                        Log.d("OneData", "VerSion code=" + STRVersionCode);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    NearApplication.getInstance().VERSION_CODE = STRVersionCode;
                }

                // Cleared before parsing, so GattDataThread can move on to its next characteristic
                // while Calculatedata runs here.
                myGattSync = false;
                Log.d(TAG,
                        "onCharacteristicRead-->NAME_CHARACTERISTIC_ID");
                byte[] datax = characteristic.getValue();
                // Parsing and alarms happen only while home_is_on is 0; otherwise the value is
                // read but not stored.
                if (Utility.getSharedPreferenceValue(mcontext, "home_is_on", 0) == 0) {
                    Calculatedata(datax, datakey);
                }

                Log.d(TAG, "onCharacteristicRead-->" + "data" + datax.length);

            } else {

                myGattSync = false;
            }

        }

        // Parses a sensor reading, stores it and raises warnings
        private void Calculatedata(byte[] ByteExtra, int key) {
            Log.e("Service_pulling", "calcudata");
            // Null data does nothing; for any other data the last-update time is stamped as
            // "yyyy-MM-dd HH:mm", even for keys with no case below.
            if (ByteExtra != null) {
                int result = 0;
                Timestamp time = new Timestamp(System.currentTimeMillis());
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                NearApplication.getInstance().lasttime = dateFormat.format(time);
                final StringBuilder stringBuilder = new StringBuilder(
                        ByteExtra.length);
                for (byte byteChar : ByteExtra)
                    stringBuilder.append(String.format("%02X ", byteChar));
                Log.e("Service_pulling", stringBuilder.toString());

                switch (key) {

                // Battery is byte 0 read unsigned (0..255); values above 100 clamp to 100, except
                // 213, which is kept. For 0x7F: 127 → 100; for 0x09: 9 is stored and, being below
                // 10, raises notification 0.
                case 0:// Battery

                    result = ByteToInt(ByteExtra, 0, 0, false);
                    if (result > 100 && result != 213) {
                        result = 100;
                    } else if (result < 0) {
                        result = 0;
                    }
                    NearApplication.getInstance().DBadd(0, result,
                            System.currentTimeMillis());
                    NearApplication.getInstance().batt_lv = result
                            + mcontext.getResources().getString(
                                    R.string.persent);
                    if (result < 10) {
                        Utility.showNotification(mcontext, getResources()
                                .getString(R.string.battery)
                                                + ":"
                                                + NearApplication
                                                        .getInstance().batt_lv,
                                "none", 0);
                    }
                    break;
                // Bytes 0 and 1 give tenths of a degree Celsius; integer division truncates, so
                // 0x00 0xFB = 251 becomes 25.
                case 1:// temperature, data unit = 0.1 degree

                    result = ByteToInt(ByteExtra, 0, 1, true) / 10;
                    NearApplication.getInstance().temp = result;
                    // On the first reading, when no unit has been saved yet, the reading is
                    // neither stored nor checked; the key is only created as Celsius (false).
                    boolean unit = Utility.isSharedPreferenceContainKey(
                            mcontext, "key_temp_unit");
                    if (unit) {

                        // The database always gets the Celsius value, before any conversion.
                        NearApplication.getInstance().DBadd(1, result,
                                System.currentTimeMillis());
                        if (Utility.getSharedPreferenceValue(mcontext,
                                "key_temp_unit", false)) {

                            // Integer Fahrenheit conversion: 25 °C → 25*9/5 + 32 = 45 + 32 = 77.
                            // Limits are 90 and 25 in Fahrenheit and 32 and 10 in Celsius, all on
                            // notification id 1.
                            result = (result * 9 / 5) + 32;

                            if (result > 90) {
                                Utility.showNotification(
                                        mcontext,
                                        getResources()
                                                .getString(R.string.too_hight),
                                        "none", 1);
                            } else if (result < 25) {
                                Utility.showNotification(
                                        mcontext,
                                        getResources().getString(
                                                R.string.too_low), "none",
                                        1);
                            }
                        } else {

                            if (result > 32) {
                                Utility.showNotification(mcontext,
                                        getResources().getString(
                                                R.string.too_hight), "none",
                                        1);
                            } else if (result < 10) {
                                Utility.showNotification(mcontext,
                                        getResources().getString(
                                                R.string.too_low), "none",
                                        1);
                            }

                        }
                    } else {

                        Utility.setSharedPreferenceValue(mcontext,
                                "key_temp_unit", false);
                    }

                    // Sends the value after any conversion, so event 524 is in the user's unit,
                    // unlike the database sample.
                    DataCollect.sendEvent(mcontext, (short) 0,
                            (short) 524,
                            String.valueOf(result));

                    // Humidity is bytes 2..3 read unsigned and clamped to 0..100, so this case
                    // needs at least four bytes, which the four-byte slice from cutdata gives.
                    int hum = ByteToInt(ByteExtra, 2, 3, false);
                    if (hum > 100) {
                        hum = 100;
                    } else if (hum < 0) {
                        hum = 0;
                    }
                    NearApplication.getInstance().hum = hum;

                    DataCollect.sendEvent(mcontext, (short) 0,
                            (short) 527, String.valueOf(hum));
                    NearApplication.getInstance().DBadd(5, hum,
                            System.currentTimeMillis());
                    // Limits come from resource arrays at fixed positions (max index 3, min index
                    // 1), so reordering those arrays changes the alarms.
                    if (hum > getResources().getIntArray(R.array.hum_maxint_array)[3]) {
                        Utility.showNotification(mcontext,
                                getResources().getString(R.string.too_hight),
                                "none", 5);
                    } else if (hum < getResources()
                            .getIntArray(R.array.hum_minint_array)[1]) {
                        Utility.showNotification(mcontext, getResources()
                                .getString(R.string.too_low), "none",
                                5);
                    }

                    checkLevel(5, hum);

                    break;

                case 2:// pressure / 16
                    // All four branches read bytes 0 and 1 as one unsigned big-endian value
                    // (0..65535), masking whichever byte is negative; bytes 2 and 3 of the slice
                    // are not used.
                    if (ByteExtra[0] < 0 && ByteExtra[1] < 0) { // Both less
                                                                // than zero
                        result = ((ByteExtra[0] & 0xFF) << 8)
                                + (ByteExtra[1] & 0xFF);
                    } else if (ByteExtra[0] < 0 && ByteExtra[1] >= 0) { // first
                                                                        // less
                                                                        // than
                                                                        // zero
                        result = ((ByteExtra[0] & 0xFF) << 8) + ByteExtra[1];
                    } else if (ByteExtra[0] >= 0 && ByteExtra[1] < 0) { // second
                                                                        // less
                                                                        // than
                                                                        // zero
                        result = (ByteExtra[0] << 8) + (ByteExtra[1] & 0xFF);
                    } else {
                        result = (ByteExtra[0] << 8) + ByteExtra[1];
                    }
                    // Divides by 16 with truncation: 0x3F 0x80 = 16256 → 1016, then the value is
                    // clamped to 0..5000.
                    result = (result) / 16;
                    if (result > 5000) {
                        result = 5000;
                    } else if (result < 0) {
                        result = 0;
                    }

                    NearApplication.getInstance().DBadd(2, result,
                            System.currentTimeMillis());
                    NearApplication.getInstance().baro = result;

                    DataCollect.sendEvent(mcontext, (short) 0,
                            (short) 526, String.valueOf(result));

                    break;

                case 3:// Uv

                    // UV is bytes 0..1 unsigned, clamped to 15; the level band is saved before the
                    // warning check against uv_maxint_array[2], notification id 3.
                    result = ByteToInt(ByteExtra, 0, 1, false);

                    if (result > 15) {
                        result = 15;
                    } else if (result < 0) {
                        result = 0;
                    }
                    NearApplication.getInstance().uv = result;

                    DataCollect.sendEvent(mcontext, (short) 0,
                            (short) 525, String.valueOf(result));

                    NearApplication.getInstance().DBadd(3, result,
                            System.currentTimeMillis());

                    checkLevel(3, result);
                    if (result > getResources().getIntArray(R.array.uv_maxint_array)[2]) {
                        Utility.showNotification(mcontext, getResources()
                                .getString(R.string.exceeded_warning), "none",
                                3);
                    }
                    break;
                case 4:// PM2.5

                    // PM2.5 is bytes 0..1 unsigned, capped at 240, stored as key 4 and warned on
                    // above pm25_maxint_array[2] with notification id 4.
                    result = ByteToInt(ByteExtra, 0, 1, false);
                    if (result > 240) {
                        result = 240;
                    }
                    if (result < 0) {
                        result = 0;
                    }
                    NearApplication.getInstance().pm25 = result;

                    DataCollect.sendEvent(mcontext, (short) 0,
                            (short) 523, String.valueOf(result));

                    NearApplication.getInstance().DBadd(4, result,
                            System.currentTimeMillis());
                    checkLevel(4, result);
                    if (result > getResources().getIntArray(R.array.pm25_maxint_array)[2]) {
                        Utility.showNotification(mcontext, getResources()
                                .getString(R.string.exceeded_warning), "none",
                                4);
                    }
                    break;
                // The hardware version is the bytes read as US-ASCII; if decoding throws, the hex
                // text built above is used instead.
                case 6:// Hardware version
                    try {
                        NearApplication.getInstance().hardware_ver = new String(
                                ByteExtra, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                        NearApplication.getInstance().hardware_ver = stringBuilder
                                .toString();
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;

                }

            }
        }

        // When calculatetemp is false, joins bytes start..end inclusive as an unsigned big-endian
        // number, each byte shifted by 8 × its distance from end: {0x01, 0x2C} with 0..1 gives 256
        // + 44 = 300. Callers pass at most two bytes, so the int can't overflow.
        private int ByteToInt(byte[] ByteExtra, int start, int end,
                boolean calculatetemp) {
            int result = 0;
            int len = end - start;

            if (!calculatetemp) {
                if (ByteExtra[start] < 0) {

                    result = ((ByteExtra[start] & 0xFF) << len * 8) + result;
                    Log.d("TEMP", "temp -=" + result);

                } else {

                    result = result + (ByteExtra[start] << len * 8);
                }

                len--;
                for (int i = start + 1; i <= end; i++) {

                    Log.e("TEMP", "Byte to INT" + ByteExtra[i]);
                    if (ByteExtra[i] < 0) {

                        int shifted = (ByteExtra[i] & 0xFF) << len * 8;
                        result = result + shifted;
                        Log.d("TEMP", "temp2 -=" + shifted);
                    } else {

                        int shifted = ByteExtra[i] << len * 8;
                        result = result + shifted;
                        Log.d("TEMP", "temp2 +=" + shifted);
                    }
                    len--;
                }

            } else {

                // The temperature path ignores start and end and always uses bytes 0 and 1; with a
                // negative high byte the result is negative, e.g. 0xFF 0x10 gives -240.
                if (ByteExtra[0] < 0) {

                    result = (ByteExtra[0] << 8 | ByteExtra[1]);

                } else {

                    result = ByteExtra[0] << 8 | (ByteExtra[1] & 0xff);
                }

                Log.d("TEMP", "tempture =" + result);
            }

            return result;
        }

        // Bands are tried from 1 to 5. Band n runs from getLvData(n, key, false) up to and
        // including getLvData(n, key, true), as on Home, and band 5 has no upper bound. The
        // first match wins, and a value below every band falls back to level 2.
        private void checkLevel(int key, int result) {
            int levelcolor;
            if (result >= Utility.getLvData(1, key, false, mcontext)
                    && result <= Utility.getLvData(1, key, true, mcontext)) {
                levelcolor = 1;
            } else if (result >= Utility.getLvData(2, key, false, mcontext)
                    && result <= Utility.getLvData(2, key, true, mcontext)) {
                levelcolor = 2;
            } else if (result >= Utility.getLvData(3, key, false, mcontext)
                    && result <= Utility.getLvData(3, key, true, mcontext)) {
                levelcolor = 3;
            } else if (result >= Utility.getLvData(4, key, false, mcontext)
                    && result <= Utility.getLvData(4, key, true, mcontext)) {
                levelcolor = 4;
            } else if (result >= Utility.getLvData(5, key, false, mcontext)) {
                levelcolor = 5;
            } else {
                levelcolor = 2;
            }

            saveLevel(key, levelcolor);
        }

        // Only keys 3 (UV), 4 (PM2.5) and 5 (humidity) have a level field; any other key is
        // ignored.
        private void saveLevel(int key, int lv) {

            if (key == 4) {
                NearApplication.getInstance().pm25_lv = lv;
            } else if (key == 3) {

                NearApplication.getInstance().uv_lv = lv;
            } else if (key == 5) {

                NearApplication.getInstance().hum_lv = lv;
            }

        }

        // Keys 7, 8 and 9 belong to the read path only; 100 marks any other UUID.
        private int getdatakey(UUID uuid) {
            int key = 100;
            if (uuid.equals(WMEGattAttributes.UV_REAL_DATA_ID)) {
                key = 7;
            } else if (uuid.equals(WMEGattAttributes.PM25_REAL_DATA_ID)) {
                key = 8;
            } else if (uuid.equals(WMEGattAttributes.VERSION_CODE_ID)) {
                Log.d("OneData", "VerSion code get!");
                key = 9;
            }
            return key;
        }

        // Values from SERVICE_DATA_ID are split by cutdata; values from the OAD service are
        // re-broadcast with their UUID and raw bytes; any other notification is only logged.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            Log.d("OneData", "onCharacteristicChanged gatt=" + gatt
                    + "characteristic=" + characteristic);

            byte[] data = characteristic.getValue();
            Log.d("OneData", "Value=" + Arrays.toString(data));

            UUID changeUUID = characteristic.getUuid();
            Log.d("FUCH", "Changed UUID= " + changeUUID);

            if (WMEGattAttributes.SERVICE_DATA_ID.equals(changeUUID)) {

                cutdata(data);
            }
            // read OAD notification
            else if (WMEGattAttributes.OAD_SERVICE_UUID.equals(characteristic.getService().getUuid())) {
                Intent intent = new Intent(
                        "ti.android.ble.common.ACTION_DATA_NOTIFY");
                intent.putExtra("ti.android.ble.common.EXTRA_UUID", characteristic.getUuid()
                        .toString());
                intent.putExtra("ti.android.ble.common.EXTRA_DATA", characteristic.getValue());
                sendBroadcast(intent);
            }

        }

        // Splits one frame of at least 13 bytes: byte 0 battery, 1–4 temperature and humidity, 5–8
        // pressure, 9–10 UV, 11–12 PM2.5. A field whose bytes are all 0xFF is absent and skipped;
        // a shorter array throws. Each present field is broadcast with its key whatever home_is_on
        // is, and parsed only when it is 0.
        private void cutdata(byte[] data) {

            if (data[0] != (byte) 0xFF) {
                byte[] BattData = new byte[1];
                System.arraycopy(data, 0, BattData, 0, 1);
                broadcastUpdate("NEAR.ACTION_DATA_AVAILABLE", BattData, 0);
                if (Utility.getSharedPreferenceValue(mcontext, "home_is_on", 0) == 0) {
                    Calculatedata(BattData, 0);
                }
            }

            if (data[1] != (byte) 0xFF || data[2] != (byte) 0xFF
                    || data[3] != (byte) 0xFF || data[4] != (byte) 0xFF) {
                // temp
                Log.e("OneData", "Temp data");
                byte[] TempData = new byte[4];
                System.arraycopy(data, 1, TempData, 0, 4);
                broadcastUpdate("NEAR.ACTION_DATA_AVAILABLE", TempData, 1);
                if (Utility.getSharedPreferenceValue(mcontext, "home_is_on", 0) == 0) {
                    Calculatedata(TempData, 1);
                }

            }

            if (data[5] != (byte) 0xFF || data[6] != (byte) 0xFF
                    || data[7] != (byte) 0xFF || data[8] != (byte) 0xFF) {
                // Pres
                byte[] PreData = new byte[4];
                System.arraycopy(data, 5, PreData, 0, 4);
                broadcastUpdate("NEAR.ACTION_DATA_AVAILABLE", PreData, 2);
                if (Utility.getSharedPreferenceValue(mcontext, "home_is_on", 0) == 0) {
                    Calculatedata(PreData, 2);
                }

            }
            if (data[9] != (byte) 0xFF || data[10] != (byte) 0xFF) {
                // Uv
                byte[] UVData = new byte[2];
                System.arraycopy(data, 9, UVData, 0, 2);
                broadcastUpdate("NEAR.ACTION_DATA_AVAILABLE", UVData, 3);
                if (Utility.getSharedPreferenceValue(mcontext, "home_is_on", 0) == 0) {
                    Calculatedata(UVData, 3);
                }

            }

            if (data[11] != (byte) 0xFF || data[12] != (byte) 0xFF) {
                // PM2.5
                byte[] PM25Data = new byte[2];
                System.arraycopy(data, 11, PM25Data, 0, 2);
                broadcastUpdate("NEAR.ACTION_DATA_AVAILABLE", PM25Data, 4);
                if (Utility.getSharedPreferenceValue(mcontext, "home_is_on", 0) == 0) {
                    Calculatedata(PM25Data, 4);
                }

            }
        }

        // Reports each write result by broadcast with UUID, value and status, then clears mBusy so
        // checkGatt lets the next write through.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicWrite");

            final Intent intent = new Intent("ti.android.ble.common.EXTRA_DATA");
            intent.putExtra("ti.android.ble.common.EXTRA_UUID", characteristic.getUuid()
                    .toString());
            intent.putExtra("ti.android.ble.common.EXTRA_DATA", characteristic.getValue());
            intent.putExtra("ti.android.ble.common.EXTRA_STATUS", status);
            sendBroadcast(intent);

            mBusy = false;
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "onDescriptorRead");
            super.onDescriptorRead(gatt, descriptor, status);
        }

        // Ends the descriptor write started by setCharacteristicNotification by clearing mBusy.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "onDescriptorWrite");
            mBusy = false;
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.d(TAG, "onReadRemoteRssi");
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onReliableWriteCompleted");
            super.onReliableWriteCompleted(gatt, status);
        }

    };

    /**
     * Handles one characteristic for GattDataThread. A readable one first settles the previously
     * saved notify characteristic, keeping notifications on for the data and version
     * characteristics and turning them off for any other, then is read. A notifiable one becomes
     * the saved characteristic and is enabled locally.
     */
    private void callNearToGetdata(BluetoothGattCharacteristic gattCharacteristic) {
        if (null != mGattCharacteristics) {
            Log.e(TAG,
                    "Get GattCharacteristic ="
                            + gattCharacteristic.toString() + "/n"
                            + "Properties="
                            + gattCharacteristic.getProperties());
            final int charaProp = gattCharacteristic.getProperties();

            mWriteItemSelected = false;
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
                    || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {

                mWriteItemSelected = true;

            }

            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {

                if (mNotifyCharacteristic != null) {
                    if (!WMEGattAttributes.SERVICE_DATA_ID.equals(mNotifyCharacteristic.getUuid())
                            && !WMEGattAttributes.VERSION_CODE_ID.equals(mNotifyCharacteristic.getUuid())) {
                        setListenerNotification(mNotifyCharacteristic, false);
                        mNotifyCharacteristic = null;

                    } else if (mNotifyCharacteristic != null) {
                        setListenerNotification(mNotifyCharacteristic, true);
                        mNotifyCharacteristic = null;
                    }
                }

                // Each readable characteristic gets one read. GattDataThread then waits for its
                // callback before moving on; the flag is raised before the read, so a quick
                // callback can't be lost.
                myGattSync = true;
                readCharacteristic(gattCharacteristic);
            }
            // Comes after the read, so a characteristic that is both readable and notifiable is
            // read first and then saved; setListenerNotification only changes the local setting
            // and writes no descriptor.
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                mNotifyCharacteristic = gattCharacteristic;
                setListenerNotification(gattCharacteristic, true);
            }

        }

    }

    /**
     * In-process binding: a client that binds gets this service instance and calls its public
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {

        return super.onUnbind(intent);

    }

    /**
     * Runs on each start: handles a reset or reboot command, starts polling, sets up event sending
     * and asks to be restarted if killed; after such a restart the intent is null and
     * handleCommand only logs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "BLEService onStartCommand()" + flags + "startId="
                + startId);

        handleCommand(intent);

        // mBluetoothAdapter is filled lazily by getBluetoothAdapter, so a plain first start with
        // no command leaves it null and no polling thread is started here.
        if (mBluetoothAdapter != null && mPullingThread == null) {
            mPullingThread = new PullingThread(

            Utility.getSharedPreferenceValue(mcontext, "key_notify_period", 30));
            mPullingThread.start();
        }
        DataConfig.setSendStrategy(DataConst.SendStrategy.PERIOD, 1);
        DataConfig.setAppKey(this, 5);

        return START_STICKY;
    };

    /**
     * mcontext must be set before anything that reads preferences; the two receivers registered
     * here are unregistered in onDestroy, so the pairs must stay in step.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "BLEService onCreate()");
        mcontext = this;
        setAsForeground();
        setBluetoothStateChange();
        addCameraStateChange();
        initTimer();
        super.onCreate();
    }

    /**
     * Arms a one-shot RTC_WAKEUP alarm at now + period minutes (5 → 300000 ms) whose broadcast
     * reaches mBTState, which starts a PullingThread that calls this again, forming the polling
     * loop. The int arithmetic overflows for 35792 minutes or more.
     */
    public void setAlarm(int period, Context c) {

        // RTC count start

        if (am != null) {
            // Cancelling first keeps a single alarm pending even though each call creates a
            // PendingIntent with a new request code.
            am.cancel(pi);
        }
        Log.e("Alarm", "Alarm Start");
        alarmIntent = new Intent("NEAR.ACTION_ALREAM_PULLING");
        pi = PendingIntent.getBroadcast(c, AlarmCount++, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        am = (AlarmManager) c.getSystemService(ALARM_SERVICE);
        long timer = System.currentTimeMillis() + period * 60 * 1000;
        am.set(AlarmManager.RTC_WAKEUP, timer, pi);
    }

    /**
     * Undoes onCreate and the polling: stops the timer, clears every queued handler message, ends
     * polling via openPulling, unregisters both receivers and closes the shared database.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "BLEService onDestroy()");
        mTimerChecker.cancel();
        myHandler.removeMessages(FACEBOOK_DELAY);
        myHandler.removeMessages(EMAIL_DELAY);
        myHandler.removeMessages(UPDATE_TIME_DELAY);
        myHandler.removeMessages(GETVERSION_DELAY);
        myHandler.removeMessages(GETNAME_DELAY);
        myHandler.removeMessages(AUTO_CONNECT_MSG);
        myHandler.removeMessages(ECG_START_MSG);
        myHandler.removeMessages(ECG_STOP_MSG);
        myHandler.removeMessages(LNF_LISE_MSG);
        myHandler.removeMessages(CAMERA_ON_MSG);
        myHandler.removeMessages(CAMERA_OFF_MSG);
        myHandler.removeMessages(CAMERA_ON_RESET_MSG);
        openPulling = false;
        if (mPullingThread != null) {
            mPullingThread.interrupt();
        }
        unregisterReceiver(mBTState);
        unregisterReceiver(mCameraState);
        NearApplication.getInstance().closeDB();
        super.onDestroy();
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Sends its broadcast 1 s after creation and then every 15 minutes from the Timer thread until
     * onDestroy cancels it.
     */
    private void initTimer() {
        mTimerChecker = new Timer();
        mTimerChecker.schedule(new TimerTask() {

            @Override
            public void run() {
                Intent intent = new Intent("com.melrolia.near.CheckGmail");
                BLEService.this.sendBroadcast(intent);
            }
        }, 1000, GMAIL_CHECK_INTEVAL);
    }

    /**
     * Runs as a foreground service with id 1000 and an empty, minimum-priority notification, so
     * the system is less likely to stop it.
     */
    private void setAsForeground() {

        Log.e(TAG, "Set to forground");
        final Notification status = new Notification();
        status.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        status.priority = Notification.PRIORITY_MIN;
        startForeground(NEAR_SERVICE_STATUS, status);

    }

    private void setBluetoothStateChange() {

        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentfilter.addAction("NEAR.ACTION_ALREAM_PULLING");
        registerReceiver(mBTState, intentfilter);
    }

    private void addCameraStateChange() {

        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("com.melrolia.WME_CAMERA_ON");
        intentfilter.addAction("com.melrolia.WME_CAMERA_OFF");
        registerReceiver(mCameraState, intentfilter);
    }

    /**
     * Reset clears ECG mode and disconnects; the reboot action tries auto-connect; other actions
     * and a null intent do nothing.
     */
    private void handleCommand(Intent intent) {
        if (intent == null) {
            Log.d(TAG, "handleCommand null == intent");
        } else {
            String action = intent.getAction();
            if ("com.melrolia.near.COMMAND_RESET".equals(action)) {
                Log.d(TAG, "Constants.COMMAND_RESET!!!");
                mECGMode = false;
                disconnect();
            } else if ("com.melrolia.near.COMMAND_REBOOT_ACTION".equals(action)) {
                Log.d(TAG, "COMMAND_REBOOT_ACTION");
                autoConnect();
            }
        }
    }

    /**
     * Takes the message from the client handler's pool, so it is handled on that handler's thread;
     * with no handler set nothing is sent.
     */
    private void send2Target(Bundle boundle, int what) {

        if (null != mCurrenCallbackHandler) {
            Log.d(TAG, "send2Target" + mCurrenCallbackHandler);
            Message msg = Message.obtain(mCurrenCallbackHandler, what);
            msg.setData(boundle);
            msg.sendToTarget();
        }
    }

    /**
     * Called from the STATE_CONNECTED callback and directly from connect() once a connect request
     * is accepted; needs a non-null mBluetoothGatt.
     */
    private void dealwithConnected() {
        mPreStartTime = 0;
        myHandler.removeMessages(AUTO_CONNECT_MSG); // Connect Ok!
        // Attempts to discover services after successful connection.
        boolean disS = mBluetoothGatt.discoverServices();
        Log.d(TAG, "Attempting to start service discovery:" + disS);

    }

    /**
     * Stops find-me, tells the client and broadcasts, forgets the device in memory, reopens
     * polling and ends by clearing both cached services. The saved BLE_ADRESS is kept, so
     * auto-connect can still find the device.
     */
    private void dealwithDisConnected() {
        mECGMode = false;
        stopNotifyEventFromWME();

        Log.d(TAG, "Disconnected from GATT server. STATE_DISCONNECTED");
        send2Target(new Bundle(), BLEService.MSG_DISCONNECT_RESULT);
        mConnectedBD = null;
        saveConnecttedBLEDevices(null);

        final Intent intent = new Intent("NEAR.ACTION_GATT_SERVICES_DISCONNECTED");
        sendBroadcast(intent);

        // Pulling for disconnect state
        openPulling = true;
        // mPullingThread stays non-null once it has been created, even after run() ends, so after
        // the first time no thread is started here.
        if (mPullingThread == null) {
            mPullingThread = new PullingThread(

            Utility.getSharedPreferenceValue(mcontext, "key_notify_period", 30));
            mPullingThread.start();
        }
        mOadService = null;
        mConnControlService = null;
    }

    private void notifyLost() {
        Intent intent = new Intent("com.melrolia.near.COMMAND_CAMARA_LOST");
        sendBroadcast(intent);
    }

    private AudioManager getAudioManager() {
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        return mAudioManager;
    }

    /**
     * With null only logs; the stored address and lastmac are written only for a real device.
     */
    private void saveConnecttedBLEDevices(BluetoothDevice device) {

        String mac = "";
        String name = "";
        if (null != device) {
            mac = device.getAddress();
            name = device.getName();
            Utility.setSharedPreferenceValue(this, "BLE_ADRESS", mac);
            NearApplication.getInstance().lastmac = mac;
        }
        Log.d(TAG, "saveConnecttedBLEDevices mac=" + mac + "+name" + name);
    }

    /**
     * Only an adapter in STATE_TURNING_OFF stops the rescan; every other state, off included,
     * allows it.
     */
    private boolean needScanAgain() {
        boolean isNeed = true;
        int state = getBluetoothManager().getAdapter().getState();
        if (BluetoothAdapter.STATE_TURNING_OFF == state) {
            isNeed = false;
        }

        Log.d(TAG, "needScanAgain isNeed=" + isNeed);
        return isNeed;
    }

    private BluetoothManager getBluetoothManager() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        }
        return mBluetoothManager;
    }

    /**
     * Exceptions are swallowed, so this can return null and callers must allow for that.
     */
    private BluetoothAdapter getBluetoothAdapter() {
        try {
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = getBluetoothManager().getAdapter();
            }
        } catch (Exception e) {

        }
        return mBluetoothAdapter;
    }

    /**
     * Closes the GATT, sends the stop request to the notification service, then stops this
     * service.
     */
    private void stopAllRunning() {

        Log.d(TAG, "stopAllRunningWME!!!@@");

        close();
        NotifyFBNFService(false);
        stopSelf();

    }

    /**
     * Starts the service registered for that action; with connect false it adds the extra asking
     * it to stop.
     */
    private void NotifyFBNFService(boolean connect) {
        Log.d(TAG, "NotifyFBNFService connect=" + connect);
        Intent intent = new Intent();
        intent.setAction("facebook.android.intent.action.NOTIFICATION");
        if (!connect) {
            intent.putExtra("facebook.android.intent.extra.NOTIFICATION",
                    "facebook_service_stop");
        }
        startService(intent);
    }

    private void stopNotifyEventFromWME() {

        devFineMe(false);

    }

    /**
     * Does nothing when the adapter field or GATT is null; exceptions from the read are logged and
     * dropped.
     */
    public void readCharacteristic(
            BluetoothGattCharacteristic characteristic) {

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.d(TAG, "BluetoothAdapter not initialized");
            return;
        }
        try {
            mBluetoothGatt.readCharacteristic(characteristic);
        } catch (Exception ex) {

            Log.d(TAG, "readCharacteristic Exception" + ex.getMessage());
        }
    }

    /**
     * Only toggles local delivery through setCharacteristicNotification; unlike
     * setCharacteristicNotification below, it writes no descriptor. Returns false when the adapter
     * field or GATT is null or the call throws.
     */
    public boolean setListenerNotification(
            BluetoothGattCharacteristic characteristic, boolean enabled) {
        boolean isSetOk = false;
        if (null == mBluetoothAdapter || null == mBluetoothGatt) {

            Log.d(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        try {
            isSetOk = mBluetoothGatt.setCharacteristicNotification(
                    characteristic, enabled);
        } catch (Exception ex) {

            Log.d(TAG,
                    "setCharacteristicNotification Exception" + ex.getMessage());
        }
        return isSetOk;
    }

    /**
     * Returns null with no GATT and otherwise the services the GATT currently holds, which is
     * empty until discovery completes.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        LogApp.Logd("BLEService", "getSupportedGattServices");

        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    /**
     * Null when there is no GATT, no such service, or the lookup throws.
     */
    private BluetoothGattService getDeviceNameService() {
        BluetoothGattService serv = null;
        if (null != mBluetoothGatt) {

            try {
                serv = mBluetoothGatt
                        .getService(WMEGattAttributes.SERVICE_DEVICESNAME_ID);
            } catch (Exception e) {

            }
        }
        return serv;
    }

    private BluetoothGattService getDeviceServiceById(UUID serviceID) {
        BluetoothGattService serv = null;
        if (null == mBluetoothGatt) {
            serv = null;
        } else {
            Log.d(TAG, "Get Service by UUID!! ID=" + serviceID);

            serv = mBluetoothGatt.getService(serviceID);
        }
        return serv;
    }

    /**
     * Needs a non-null mBluetoothGatt; returns null when the name service or its characteristic is
     * missing.
     */
    private BluetoothGattCharacteristic getWeNameReadCharacteristic() {

        BluetoothGattCharacteristic wep = null;
        BluetoothGattService serv = mBluetoothGatt
                .getService(WMEGattAttributes.SERVICE_DEVICESNAME_ID);
        if (serv == null) {
            return null;
        } else {
            wep = serv.getCharacteristic(WMEGattAttributes.NAME_CHARACTERISTIC_ID);
            return wep;
        }
    }

    /**
     * With true, saves the music volume, raises it to the maximum with the volume UI and plays the
     * find-me sound, restoring the volume when it finishes; an error only clears the flag. With
     * false, restores and stops only if a sound is playing.
     */
    private void devFineMe(boolean trig) {
        Log.d(TAG, "devFineMe=" + trig);
        if (trig) {
            mVolumeLevel = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
            getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC,
                    getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                    AudioManager.FLAG_SHOW_UI);
            mMediaPlayer = MediaPlayer.create(this, R.raw.findme);
            if (mMediaPlayer != null) {
                mPlayFindMe = true;
                mMediaPlayer.start();
                mMediaPlayer
                        .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer arg0) {
                                getAudioManager().setStreamVolume(
                                        AudioManager.STREAM_MUSIC,
                                        mVolumeLevel, AudioManager.FLAG_SHOW_UI);
                                mPlayFindMe = false;
                            }
                        });
                mMediaPlayer
                        .setOnErrorListener(new MediaPlayer.OnErrorListener() {

                            @Override
                            public boolean onError(MediaPlayer mp, int what,
                                    int extra) {
                                mPlayFindMe = false;
                                return false;
                            }
                        });
            }
        } else {

            if (mPlayFindMe) {
                getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC,
                        mVolumeLevel, AudioManager.FLAG_SHOW_UI);
                if (mMediaPlayer != null) {
                    mMediaPlayer.pause();
                    mMediaPlayer.stop();
                    mPlayFindMe = false;
                }
            }
        }
    }

    private void devCheckIn() {
        Log.d(TAG, "devCheckIn");
        Intent service = new Intent("facebook.android.intent.action.CHECK_IN");
        startService(service);
    }

    /**
     * When ECG mode turns off and mCmdStopSend is false, the client gets MSG_IT_SHUTDOWN.
     */
    private void devECGStart(boolean start) {
        Log.d(TAG, "devECGStart=" + start);
        mECGMode = start; // Ble update Mode.
        if ((!mCmdStopSend) && (!mECGMode)) {
            Log.d(TAG, "WP1 Unknow STOP!!!");
            send2Target(new Bundle(), BLEService.MSG_IT_SHUTDOWN);
        }
    }

    private void devTrig() {
        Log.d(TAG, "devTrig");
    }

    private void devConnParamChange() {
        LogApp.Logd("devConnParamChange");
    }

    private void devStateNotify(byte[] value) {
        Log.d(TAG, "devStateNotify");
    }

    /**
     * Needs at least three bytes: bytes 1 and 2 become lowercase two-digit hex, so {x, 0x01, 0x0A}
     * gives "010a", which is saved as wme_version and sent to the client.
     */
    private void devGetVersion(byte[] value) {
        Log.d(TAG, "devGetVersion=" + value.length);
        final StringBuilder stringBuilder = new StringBuilder();
        for (int k = 0; k < 2; k++) {
            stringBuilder.append(String.format("%1$02x", value[k + 1]));
        }
        Log.d(TAG, "string=" + stringBuilder.toString());
        Utility.setSharedPreferenceValue(this,
                "wme_version",
                stringBuilder.toString());
        Bundle bd = new Bundle();
        bd.putString(BLE_DEVICE_VERSION, stringBuilder.toString());
        send2Target(bd, BLEService.MSG_VERSION_CHANGE_RESULT);

    }

    /**
     * Needs a connected GATT. Writes at most 14 characters, each cast to a byte (low 8 bits only),
     * padded with zeros; "Kitchen" fills 7 bytes and leaves 7 zeros. The name is read back 500 ms
     * later through GETNAME_DELAY even if the characteristic was missing.
     */
    public void NotifySBupdateFriendlyName(CharSequence mNewName) {
        Log.d(TAG, "NotifySBupdateFriendlyName=" + mNewName);
        BluetoothGattCharacteristic nc;
        int len = 14;
        byte[] val = new byte[14];
        len = mNewName.length() > len ? len : mNewName.length();
        for (int i = 0; i < len; i++)
            val[i] = (byte) mNewName.charAt(i);
        BluetoothGattService serv = mBluetoothGatt
                .getService(WMEGattAttributes.SERVICE_DEVICESNAME_ID);
        if (serv != null) {

            nc = serv.getCharacteristic(WMEGattAttributes.NAME_CHARACTERISTIC_ID);
            if (nc != null && mBluetoothGatt != null) {

                nc.setValue(val);

                mBluetoothGatt.writeCharacteristic(nc);

            }
            myHandler.sendEmptyMessageDelayed(BLEService.GETNAME_DELAY, 500);

        }

    }

    public void geteFriendlyName() {
        readCharacteristic(getWeNameReadCharacteristic());
    }

    /**
     * Later send2Target results go to this handler; passing null stops them.
     */
    public void setCallbackHandler(Handler cbHandler) {
        Log.d(TAG, "set handler " + mCurrenCallbackHandler);
        mCurrenCallbackHandler = cbHandler;
    }

    /**
     * Returns true when a connect request is accepted, not when the link is up; in that case it
     * broadcasts CONNECTED and asks for discovery at once. Returns false for a null address or a
     * missing or disabled adapter.
     */
    public boolean connect(final String address) {
        Log.d(TAG, "connect-->" + address + "& mBluetoothDeviceAddress = "
                + mBluetoothDeviceAddress);
        if (getBluetoothAdapter() == null || address == null) {
            Log.d(TAG,
                    "BluetoothAdapter not initialized or unspecified address.");
            return false;
        } else if (!getBluetoothAdapter().isEnabled()) {
            return false;
        }

        // Previously connected device. Try to reconnect.
        if (mBluetoothDeviceAddress != null
                && address.equalsIgnoreCase(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            Log.d(TAG,
                    "Trying to use an existing mBluetoothGatt for connection.");
            // Reusing the GATT keeps its cached services; if the reconnect is refused, the old
            // GATT is closed and a new one is built below.
            if (mBluetoothGatt.connect()) {
                final Intent intent = new Intent(
                        "NEAR.ACTION_GATT_SERVICES_CONNECTED");
                sendBroadcast(intent);
                dealwithConnected();
                return true;
            } else {
                mBluetoothGatt.close();
                LogApp.Logd("BLEService", "Closed and will connected new link");
            }

        }

        BluetoothDevice device;
        try {
            device = getBluetoothAdapter().getRemoteDevice(address);
            if (device == null) {
                LogApp.Logd("BLEService",
                        "Device not found.  Unable to connect.");
                return false;
            }
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
            }
            // autoConnect false asks for a direct connection; refreshing right after creation
            // clears cached services, so discovery reads them from the device again.
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
            // Refresh the cached services of the device.
            refreshDeviceCache(mBluetoothGatt);

            LogApp.Logd("BLEService",
                    "Trying to create a new connection.");
            mBluetoothDeviceAddress = address;

            boolean cok = mBluetoothGatt.connect();
            if (cok) {
                final Intent intent = new Intent(
                        "NEAR.ACTION_GATT_SERVICES_CONNECTED");
                sendBroadcast(intent);
                dealwithConnected();
                return true;
            }

        } catch (Exception exception) {
            LogApp.Logd("BLEService",
                    "BT device search by address not found.  Unable to connect.");
            return false;
        }

        return false;
    }

    /* clear the cache in case being updated the services */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method refresh = gatt.getClass().getMethod(
                    "refresh");
            if (refresh != null) {
                return (Boolean) refresh.invoke(gatt);
            }
        } catch (Exception e) {
            Log.e(TAG, "An exception occured while refreshing device");
        }
        return false;
    }

    public boolean refreshDeviceCache() {
        return refreshDeviceCache(mBluetoothGatt);
    }

    /**
     * Order matters: the flag is raised before disconnect so no auto-reconnect is queued, the
     * address is cleared so the next connect builds a new GATT, and dealwithDisConnected is called
     * directly because close() stops further callbacks.
     */
    public void disconnect() {
        LogApp.Logd("BLEService", "disconnect");
        if (getBluetoothAdapter() == null || mBluetoothGatt == null) {
            LogApp.Logd("BLEService",
                    "BluetoothAdapter not initialized");
            return;
        }

        mUserFergot = true;
        mBluetoothGatt.disconnect();
        mBluetoothDeviceAddress = "";// Must reset for re connect ELSE not
                                     // connect
        mBluetoothGatt.close();
        // close() drops the disconnect callback that would reset the flag
        mUserFergot = false;

        dealwithDisConnected();

    }

    /**
     * True only when both the manager and the adapter can be obtained; a disabled adapter still
     * counts as initialized.
     */
    public boolean initialize() {
        LogApp.Logd("BLEService", "initialize");
        // For API level 18 and above, get a reference to BluetoothAdapter
        // through
        // BluetoothManager.
        if (getBluetoothManager() == null) {
            LogApp.Loge(TAG,
                    "Unable to initialize BluetoothManager.");
            return false;

        } else if (getBluetoothAdapter() == null) {

            LogApp.Loge(TAG,
                    "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Removes any queued auto-connect first so repeated triggers don't pile up. Returns true when
     * a device is already connected, or when connecting to the saved address is accepted and the
     * GATT already lists the device-name service; otherwise false, with no retry made here.
     */
    public boolean autoConnect() {
        boolean rst = false;
        myHandler.removeMessages(AUTO_CONNECT_MSG);
        LogApp.Logd("BLEService", "autoConnect");
        if (!getBluetoothAdapter().isEnabled()) {
            NearApplication.getInstance().hasBTLinkBackground = false;
        } else {
            // Connect to the saved BLE address if there is one.
            if (isBTConnected()) {
                LogApp.Logd("autoConnect dismiss because bt is connected!");
                BluetoothGattService serv = getDeviceNameService();
                NearApplication.getInstance().hasBTLinkBackground = true;
                return true;
            } else {
                rst = false;
                String mBLEMacAddress = Utility.getSharedPreferenceValue(this,
                        "BLE_ADRESS", "");
                if (TextUtils.isEmpty(mBLEMacAddress)) {
                    LogApp.Logd("Utility Mac=null  stop auto connect");
                } else {
                    // Auto Connect
                    boolean bleStatus = connect(mBLEMacAddress);
                    if (bleStatus) {
                        rst = true;
                        LogApp.Logd("Auto Connecting,waiting Success");
                        BluetoothGattService serv = getDeviceNameService();
                        if (serv != null) {
                            NearApplication.getInstance().hasBTLinkBackground = true;
                        } else {
                            rst = false;
                        }

                    } else {
                        LogApp.Logd("Auto Connected Fail");
                    }
                }

            }
        }
        return rst;
    }

    /**
     * Based on mConnectedBD, so it is true only after a successful service discovery and before
     * the next disconnect.
     */
    public boolean isBTConnected() {
        return getConnectedBLEdevices() != null;
    }

    /**
     * Clears the address, then, if Bluetooth is off or no device is connected, stops everything
     * and ends the whole process.
     */
    public void UserLeaveAction() {
        mBluetoothDeviceAddress = "";
        if (!getBluetoothAdapter().isEnabled()
                || getConnectedBLEdevices() == null) {
            stopAllRunning();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Nulls the GATT after closing it, so checkGatt, readCharacteristic and the other guards treat
     * the service as unconnected.
     */
    public void close() {
        LogApp.Logd("BLEService", "close");
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Null while mBluetoothManager is still null, even if a device is recorded.
     */
    public BluetoothDevice getConnectedBLEdevices() {
        LogApp.Logd("BLEService",
                "getConnectedBLEdevices mConnectedBD=" + mConnectedBD);
        return (null == mBluetoothManager) ? null : mConnectedBD;
    }

    /**
     * Works on its own thread because it sleeps 2 s. It turns an enabled adapter off and, when
     * isTimeOut is set and the adapter reports off, turns it back on and queues auto-connect after
     * 3 s; an adapter already off is left alone.
     */
    public void reSetWMEState(final boolean isTimeOut) {

        Thread myThread = new Thread(new Runnable() {

            @Override
            public void run() {

                LogApp.Logd("BLEService", "reSetWMEState disable");
                if (getBluetoothAdapter().isEnabled()) {
                    getBluetoothAdapter().disable();

                    // Wait BT to really close
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }

                    // If timed out and BT is off, enable it again
                    if (isTimeOut) {

                        if (!getBluetoothAdapter().isEnabled()) {
                            LogApp.Logd("BLEService",
                                    "reSetWMEState enabled and auto connect1");
                            getBluetoothAdapter().enable();

                            myHandler.sendEmptyMessageDelayed(
                                    BLEService.AUTO_CONNECT_MSG, MSG_DELAY_TIME);

                        }
                    }
                }

            }
        });
        myThread.start();
    }

    /**
     * Leaves camera mode and, when command is true, posts two camera-off messages, at 3 s and at 5
     * s.
     */
    public void reSetCameraState(boolean command) {
        mIsCameraMode = false;
        if (command) {
            myHandler.sendEmptyMessageDelayed(BLEService.CAMERA_OFF_MSG,
                    MSG_DELAY_TIME * 1);
            myHandler.sendEmptyMessageDelayed(BLEService.CAMERA_OFF_MSG,
                    5000);
        }
    }

    public BluetoothGattService getOadService() {
        return mOadService;
    }

    public BluetoothGattService getCCService() {
        return mConnControlService;
    }

    /**
     * Refused while checkGatt fails or a write is pending; otherwise mBusy is raised before the
     * one-byte write and cleared in onCharacteristicWrite.
     */
    public boolean writeCharacteristic(
            BluetoothGattCharacteristic characteristic, byte value) {
        boolean success = false;

        if (checkGatt()) {
            mBusy = true;
            byte[] val = new byte[1];
            val[0] = value;
            characteristic.setValue(val);
            success = mBluetoothGatt.writeCharacteristic(characteristic);
        }
        return success;
    }

    public boolean writeCharacteristic(
            BluetoothGattCharacteristic characteristic, boolean value) {
        boolean success = false;

        if (checkGatt()) {
            mBusy = true;
            byte[] val = new byte[1];
            // true is written as byte 1 and false as byte 0.
            val[0] = (byte) (value ? 1 : 0);
            characteristic.setValue(val);
            success = mBluetoothGatt.writeCharacteristic(characteristic);
        }
        return success;
    }

    /**
     * Writes whatever value the caller set on the characteristic, under the same busy rule.
     */
    public boolean writeCharacteristic(
            BluetoothGattCharacteristic characteristic) {
        boolean success = false;

        if (checkGatt()) {
            mBusy = true;
            success = mBluetoothGatt.writeCharacteristic(characteristic);
        }
        return success;
    }

    /**
     * Changes local delivery and then writes the client configuration descriptor; returns true
     * only when that descriptor write is accepted, and false when the characteristic has no such
     * descriptor.
     */
    public boolean setCharacteristicNotification(
            BluetoothGattCharacteristic characteristic, boolean enable) {
        boolean success = false;

        BluetoothGattCharacteristic nc;

        if (checkGatt()) {
            if (!mBluetoothGatt.setCharacteristicNotification(characteristic,
                    enable)) {
                Log.w(TAG, "setCharacteristicNotification failed");
            } else {
                nc = characteristic;
                BluetoothGattDescriptor clientConfig = nc
                        .getDescriptor(WMEGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);
                if (clientConfig != null) {
                    if (enable) {
                        Log.i(TAG, "enable notification");
                        clientConfig
                                .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else {
                        Log.i(TAG, "disable notification");
                        clientConfig
                                .setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }
                    success = mBluetoothGatt.writeDescriptor(clientConfig);
                }
            }
        }
        return success;
    }

    /**
     * Polls mBusy every 10 ms with i in milliseconds: i=100 gives at most 9 waits, and the result
     * is true if mBusy cleared before they ran out. Below 20 ms the loop never runs and false is
     * returned even when idle.
     */
    public boolean waitIdle(int i) {
        i /= 10;
        while (--i > 0) {
            if (mBusy)
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            else
                break;
        }
        return i > 0;
    }

    /**
     * Uses the adapter field, not getBluetoothAdapter, so it stays false until some other call has
     * filled that field.
     */
    public boolean checkGatt() {
        if (mBluetoothAdapter == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        } else if (mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothGatt not initialized");
            return false;
        } else if (mBusy) {
            Log.w(TAG, "LeService busy");
            return false;
        }
        return true;
    }

    public BluetoothGatt getBtGatt() {
        return mBluetoothGatt;
    }

    /**
     * Writes the fixed two-byte value to the OAD mode characteristic of the notify service; it
     * skips checkGatt, doesn't raise mBusy and needs a non-null GATT. Returns false when the
     * service is missing or the write is refused.
     */
    public boolean ActiveOAD() {
        Log.d("OAD", "Active OAD");
        boolean success = false;
        byte[] value = new byte[] { (byte) 0x99, (byte) 0x98 };
        BluetoothGattService serv = mBluetoothGatt
                .getService(WMEGattAttributes.NOTIFY_ID);
        if (serv == null) {
            Log.d("OAD", "Notify service not found");
            return false;
        }
        BluetoothGattCharacteristic c = serv
                .getCharacteristic(WMEGattAttributes.OAD_MODE_ID);

        if (c != null) {
            c.setValue(value);
            success = mBluetoothGatt.writeCharacteristic(c);
            Log.d("OAD", "Write characteristic " + c.getUuid().toString());
        }
        return success;
    }

    /**
     * Non-null after the first start, so onStartCommand and dealwithDisConnected start no further
     * thread; only the alarm receiver replaces it.
     */
    public PullingThread mPullingThread;
    public GattDataThread mGattDataThread;

    /**
     * Makes one polling pass and ends: waits 1 s, tries to reconnect, then arms the next alarm,
     * which starts the following pass.
     */
    private class PullingThread extends Thread {
        public int period;

        public PullingThread(int mperiod) {
            period = mperiod;
        }

        @Override
        public void run() {
            if (true == openPulling) {
                Log.e("Service_pulling", "start");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // After a good last result it calls autoConnect again; on failure it queues the
                // re-init message, and on success it also calls connect on the saved address,
                // whose result replaces connectresult.
                if (connectresult) {
                    Log.e("Service_pulling", "auto connect");

                    Log.d(TAG, "service Connect request result 1="
                            + connectresult);

                    connectresult = autoConnect();
                    if (connectresult == false) {
                        Log.e("Service_pulling", "reconnect");
                        Message msg = new Message();
                        msg.what = 99;// 99 re_init
                        myHandler.sendMessage(msg);
                    } else {

                        connectresult = connect(
                                Utility.getSharedPreferenceValue(mcontext,
                                        "BLE_ADRESS", null));
                        Log.e("Service_pulling", "connect");

                    }

                } else {

                    // After a failed last result it connects only when an address is saved; with
                    // none, connectresult stays false and only the alarm is re-armed.
                    if (!Utility.getSharedPreferenceValue(mcontext,
                            "BLE_ADRESS", "").equalsIgnoreCase("")) {
                        connectresult = connect(
                                Utility.getSharedPreferenceValue(mcontext,
                                        "BLE_ADRESS", null));
                        Log.e("Service_pulling",
                                "connect "
                                        + Utility.getSharedPreferenceValue(
                                                mcontext, "BLE_ADRESS", ""));

                        Log.d(TAG, "service Connect request result 2="
                                + connectresult);
                    }

                }

                // The period is reread from preferences, with a default of 5 minutes here while
                // the thread constructors default to 30; the reread value sets the next alarm.
                period = Utility.getSharedPreferenceValue(mcontext,
                        "key_notify_period", 5);

                Log.e("Alarm", "Call RTC:" + period);
                setAlarm(period, mcontext);
                homeon = Utility.getSharedPreferenceValue(mcontext, "home_is_on",
                        0);
                period = Utility.getSharedPreferenceValue(mcontext,
                        "key_notify_period", 5);

            }

        }

    }

    /**
     * Walks the discovered services on its own thread, so its sleep-wait doesn't block the GATT
     * callbacks that end each read. It records the OAD service, broadcasting that it is ready, and
     * the CC service, then handles each characteristic of known services one at a time; any
     * exception silently ends the walk.
     */
    private class GattDataThread extends Thread {

        public Context mcontext;
        public List<BluetoothGattService> mNearservices;

        public GattDataThread(Context c,
                List<BluetoothGattService> gattServices) {
            mcontext = c;
            mNearservices = gattServices;
        }

        @Override
        public void run() {

            if (mNearservices != null) {
                try {
                    String uuid = null;
                    String unknownCharaString = "Unknow Character";
                    // Starts each walk with a new empty list.
                    mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

                    if (mNearservices.size() > 0) {
                        for (BluetoothGattService gattService : mNearservices) {
                            Log.e(TAG,
                                    "Get service :" + gattService.getUuid());
                            uuid = gattService.getUuid().toString();
                            if (WMEGattAttributes.OAD_SERVICE_UUID
                                    .equals(gattService.getUuid())) {
                                mOadService = gattService;
                                final Intent intent = new Intent(
                                        "ti.android.ble.common.OADREADY");
                                sendBroadcast(intent);
                                Log.e("OAD", "Get OAD service :" + uuid);
                            }

                            if (WMEGattAttributes.CC_SERVICE_UUID.equals(gattService
                                    .getUuid())) {
                                mConnControlService = gattService;
                                Log.e("OAD", "Get CC service :" + uuid);
                            }

                            String currentServiceName = WMEGattAttributes
                                    .lookup(uuid, null);

                            // Only known services are read
                            if (currentServiceName == null) {
                                continue;
                            }

                            List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                                    .getCharacteristics();

                            if (gattCharacteristics.size() > 0) {
                                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                                    Log.e(TAG, "Get Characteristic :"
                                            + gattCharacteristic.getUuid());
                                    currentServiceName = WMEGattAttributes
                                            .lookup(gattCharacteristic.getUuid()
                                                    .toString(),
                                                    unknownCharaString);

                                    // Wait until the read callback clears the flag, which
                                    // callNearToGetdata raises only when it issues a read.
                                    callNearToGetdata(gattCharacteristic);
                                    // There is no time limit; the loop ends only when
                                    // onCharacteristicRead clears the flag, in 30 ms steps.
                                    while (true == myGattSync) {

                                        try {
                                            Thread.sleep(30);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                        }
                    }

                } catch (Exception ex) {
                }

            }
        }

    }

}
