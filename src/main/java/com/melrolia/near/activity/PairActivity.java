/*
 * Runs the screen that finds, pairs and renames a Bluetooth LE device through a bound BLEService.
 * onCreate registers a broadcast receiver and binds the service. A search scans for LE devices
 * whose names start with fixed prefixes and lists them. A tap connects to the chosen device, and
 * service discovery then hands it to HomeActivity. One main-thread Handler carries the timers and
 * deferred UI updates. mState and the stored "BLE_NAME" preference decide which events act and
 * which layout refresh() shows.
 */
package com.melrolia.near.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.near.NearApplication;
import com.melrolia.near.R;
import com.melrolia.near.server.BLEService;
import com.melrolia.near.util.LeDeviceListAdapter;
import com.melrolia.near.util.LogApp;
import com.melrolia.near.util.Utility;

public class PairActivity extends Activity implements TextView.OnEditorActionListener,
		View.OnClickListener {
	/**
	 * Handler code that asks the service to auto-connect when it is not connected and the adapter
	 * is on; it is queued 1000 ms after binding and on resume.
	 */
	public static final int RECONNECTTED = 99;
	public static final int REQUEST_PAIR_CODE = 101;
	/**
	 * Set true by startSearchDialog and false when MSG_BTINIT_TIMEOUT arrives; BTThread repeats
	 * the adapter setup only while it is true.
	 */
	public boolean openBT = false;
	/**
	 * A RESULT_OK answer for this request code must carry a "ble_device" extra; onActivityResult
	 * then marks the screen paired.
	 */
	private static final int REQ_CODE = 100;
	/**
	 * Handler code whose obj is a full device name, shown by setUIname MESSAGE_DELAY_TIME ms after
	 * posting.
	 */
	private static final int NAME_MESSAGE = 98;
	/**
	 * Passed to Utility.startBTEnable; a RESULT_CANCELED answer for it closes this screen.
	 */
	private static final int REQUEST_OPEN_BLUETOOTH_CODE = 102;
	private static final int MESSAGE_DELAY_TIME = 250;
	/**
	 * A scan is ended by MSG_STOP_SCAN this many milliseconds (30 s) after it starts.
	 */
	private static final long SCAN_PERIOD = 30000;
	private String TAG = PairActivity.class.getSimpleName();
	/**
	 * Name prefix: the scan filter accepts it, stored names are this prefix plus the editable
	 * part, and setUIname strips that many characters for display.
	 */
	private static final String NAME_TITLE = "airPro";
	private Context mcontext;
	private EditText mPaireName;
	private TextView paired;
	private TextView mStatus;
	private Button mScan;
	private ImageButton mForget;
	private TextView mTop; 
	private ListView mListView;
	private ProgressBar mProgressBar;
	/**
	 * True when a pairing is stored (non-empty BLE_NAME); refresh() picks the paired or unpaired
	 * layout from it.
	 */
	private boolean mIsPairOK;
	private LeDeviceListAdapter mLeDeviceListAdapter;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * From the "fromWelcome" extra; when true, refresh() calls haveConnected() once more at its
	 * end.
	 */
	private boolean mIsFromWelcome;
	/**
	 * Set by refresh(): true only when paired but autoConnect reported no connection.
	 */
	private boolean mNeedReconnected = false;
	private BLEService mBluetoothLeService;
	private IntentFilter mIntentFilter;
	/**
	 * Name part last shown by setUIname; changeDevicesName does not resend a name equal to it,
	 * ignoring case.
	 */
	private String mShowName = "";
	/**
	 * Device tapped in the list; MSG_FINISH passes it to HomeActivity as "ble_device".
	 */
	private BluetoothDevice mBluetoothDevice;

	private Toast mToast;

	private static final int MSG_STOP_SCAN = 21244;
	private static final int MSG_FINISH = 21233;
	private static final int IDLE = 0;
	private static final int ENABLEING = 1;
	private static final int SCANEDING = 2;
	private static final int CONNECTING = 3;
	/**
	 * One of IDLE, ENABLEING, SCANEDING or CONNECTING. It decides whether adapter-on starts a
	 * scan, whether list taps are taken and whether service discovery finishes the screen.
	 */
	private int mState = IDLE;
	/**
	 * List row being connected, -1 when none; marked as connected once services are discovered.
	 */
	private int mPosition = -1;
	
	private static final int MSG_HIDE_VIEW = 21255;
	/**
	 * From the "PAIR_FROM_SETTINGS" extra; when true, the service connection wipes the stored
	 * pairing before anything else.
	 */
	public boolean mIsFromOAD = false;
	/**
	 * Bound to the main looper, so BTThread can post to it. The check below drops any message that
	 * arrives after the activity is finishing or destroyed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "msg=" + msg.what);
			if (isFinishing() || isDestroyed()) {
				return;
			}
			switch (msg.what) {
			case RECONNECTTED:
				if (mBluetoothLeService != null) {
					// Removes other queued reconnects, so a burst of triggers leads to a single
					// autoConnect attempt.
					removeMessages(RECONNECTTED);
					try{
						if (!mBluetoothLeService.isBTConnected() && mBluetoothAdapter.isEnabled()) {
							mBluetoothLeService.autoConnect();
						}
					} catch(Exception e){}
				}
				break;

			case NAME_MESSAGE:
				setUIname((String) msg.obj);
				break;
			// The connection timeout, posted 30000 ms after connect() returns true and removed
			// when services are discovered. Reaching here means the device never got that
			// far, so the link is dropped, the list goes back to idle and Scan shows again.
			case BLEService.MSG_CONNECT_TIMEOUT:
				LogApp.Logd("TimeOut!!!");
				mBluetoothLeService.disconnect();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mScan.setEnabled(true);
						mScan.setVisibility(View.VISIBLE);
						mState = IDLE;
						mLeDeviceListAdapter.setConnectingPosition(-1, false);
						mLeDeviceListAdapter.notifyDataSetChanged();
						Toast.makeText(PairActivity.this, getString(R.string.timeout_bluetooth), Toast.LENGTH_SHORT).show();
					}
				});
				break;
			// Posted SCAN_PERIOD after scanLeDevice(true). It ends the scan and hides the spinner;
			// devices already found stay listed.
			case MSG_STOP_SCAN:
				try {
					if (mBluetoothAdapter != null) {
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
					}
				} catch (Exception e) {
				}
				mState = IDLE;
				mProgressBar.setVisibility(View.GONE);
				break;
			// Posted by BTThread once its timeout has run out.
			case BLEService.MSG_BTINIT_TIMEOUT:
				openBT = false;
				// Stops the BTThread made by the most recent startSearchDialog call.
				bthread.interrupt();
				break;
			// Sent 1000 ms after services are discovered. It hands the chosen device to
			// HomeActivity under "ble_device" with RESULT_OK, then closes this screen.
			case MSG_FINISH:
				Intent data = new Intent();
				data.setClass(mcontext, HomeActivity.class);
				data.putExtra("ble_device", mBluetoothDevice);
				setResult(RESULT_OK, data);
				startActivity(data);
				finish();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Scan results arrive off the main thread, so each is moved to the UI thread before the list
	 * adapter is touched. Only LE-type devices whose name starts with "InFocus", NAME_TITLE or
	 * "SensorTag" are added. The first match swaps the spinner for the list.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		public void onLeScan(final BluetoothDevice device, final int Rssi,
				byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (device != null && device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
						String name = device.getName();
						Log.e(TAG, "device.name= " + name + "rssi " + Rssi);
						if (name != null && (name.startsWith("InFocus") || name.startsWith(NAME_TITLE) ||name.startsWith("SensorTag"))) {
							mLeDeviceListAdapter.addDevice(device);
							mLeDeviceListAdapter.notifyDataSetChanged();
							showListView();
						}
					}
				}
			});
		}

	};
	/**
	 * Registered in initBTAdapter for the three actions set up in initIntentFilter.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// A missing EXTRA_STATE reads as STATE_ON. Adapter changes matter only while
				// ENABLEING, that is after startSearchDialog called enable(): on starts the scan,
				// and off sets the state back to IDLE.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.STATE_ON);
				if (BluetoothAdapter.STATE_ON == state) {
					if (mState == ENABLEING) {
						scanLeDevice(true);
					}
				} else if (BluetoothAdapter.STATE_OFF == state) {
					if (mState == ENABLEING) {
						scanLeDevice(false);
					}
				}
			}
			if ("NEAR.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

				// Cancels the 30 s connection timeout before it can fire.
				mHandler.removeMessages(BLEService.MSG_CONNECT_TIMEOUT);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only a connection begun from a list tap finishes the screen; discovery
						// seen in any other state changes nothing here.
						if(mState == CONNECTING) {
							mState = IDLE;
							mLeDeviceListAdapter.setConnectingPosition(mPosition,true);
							mLeDeviceListAdapter.notifyDataSetChanged();
							// The row stays marked as connected for 1000 ms before MSG_FINISH
							// leaves the screen.
							mHandler.sendEmptyMessageDelayed(MSG_FINISH, 1000);
						}
					}
				});
			} else if ("NEAR.ACTION_GATT_SERVICES_DISCONNECTED"
					.equals(action)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

					}
				});
			}
		}
	};

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			Log.d(TAG, "Call Service connection from PairActivity: " + componentName + " service: " + service);
			// The cast requires the binder to be BLEService.LocalBinder.
			mBluetoothLeService = ((BLEService.LocalBinder) service)
					.getService();
			mBluetoothLeService.initialize();
			// Gives the service this activity's handler so it can post messages here.
			mBluetoothLeService.setCallbackHandler(mHandler);
			
			// When opened from settings, the stored pairing is wiped and the unpaired layout
			// drawn.
			if (mIsFromOAD) {
				disconnect();
				mIsPairOK = false;
				refresh();
			}
			// A connected device reported by the service restores the paired state, even right
			// after the settings reset above.
			if (mBluetoothLeService.getConnectedBLEdevices() != null) {
				mIsPairOK = true;
				mBluetoothLeService.autoConnect();
				refresh();
			}
			try{
				if (mBluetoothAdapter.isEnabled()) {
					// Queues a reconnect check; the handler repeats the isBTConnected test before
					// acting.
					mHandler.sendEmptyMessageDelayed(RECONNECTTED, 1000);
				}
			} catch(Exception e){}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
			mHandler = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pair);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		initViews();
		Intent it = getIntent();
		// "home_is_on" is 1 while this screen is up and is set back to 0 in onPause.
		Utility.setSharedPreferenceValue(mcontext, "home_is_on", 1);
		if (it != null) {
			mIsFromWelcome = it.getBooleanExtra("fromWelcome", false);
			mIsFromOAD = it.getBooleanExtra("PAIR_FROM_SETTINGS", false);
		}
		
		initBTAdapter();
		
		Intent gattServiceIntent = new Intent(this, BLEService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

	}
	
	/**
	 * Gets the default adapter, asks Utility to enable it, and registers mReceiver. Any exception
	 * is swallowed, so the steps after a failing one are skipped.
	 */
	private void initBTAdapter(){
		try{
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			
			Utility.startBTEnable(this, mBluetoothAdapter, REQUEST_OPEN_BLUETOOTH_CODE);
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			initIntentFilter();
			registerReceiver(mReceiver, mIntentFilter);
		} catch(Exception e){
		}
	}

	private void initViews() {
		paired = (TextView) findViewById(R.id.paired);
		mStatus = (TextView) findViewById(R.id.status);
		mPaireName = (EditText) findViewById(R.id.name);
		mScan = (Button) findViewById(R.id.scanButton);
		mForget = (ImageButton) findViewById(R.id.forgetButton);
		mPaireName.setOnEditorActionListener(this);
		mTop = (TextView) findViewById(R.id.top);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_scan);
		mListView = (ListView) findViewById(R.id.list);
		// mcontext is set only here, so initViews must run before any use of mcontext; onCreate
		// keeps that order.
		mcontext = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// On every resume the service gets mHandler again, and a reconnect is queued when the
			// link is down and the adapter is on.
			if (mBluetoothLeService != null) {
				mBluetoothLeService.setCallbackHandler(mHandler);
				if (!mBluetoothLeService.isBTConnected() && mBluetoothAdapter.isEnabled()) {
					mHandler.sendEmptyMessageDelayed(RECONNECTTED, 1000);
				}
			}
		} catch (Exception e) {

		}
		
		// The paired state is worked out from storage again on each resume; an empty or missing
		// BLE_NAME means unpaired.
		if (TextUtils.isEmpty(Utility.getSharedPreferenceValue(this, "BLE_NAME",
				""))) {
			mIsPairOK = false;
		} else {
			mIsPairOK = true;
		}
		refresh();
		// An unpaired screen starts a search at once if the adapter is on; otherwise only the
		// spinner shows.
		if (!mIsPairOK) {
			try {
				mProgressBar.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
				if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
					startSearchDialog();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Starting a scan restarts the 30 s stop timer, so only one MSG_STOP_SCAN is pending. Stopping
	 * leaves that message queued; when it fires, it stops the scan again and hides the spinner.
	 */
	private void scanLeDevice(final boolean enable) {
		Log.e(TAG, "scanLeDevice=" + enable);
		try {
			if (enable) {
				mHandler.removeMessages(MSG_STOP_SCAN);
				mHandler.sendEmptyMessageDelayed(MSG_STOP_SCAN, SCAN_PERIOD);
				mState = SCANEDING;
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			} else {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				mState = IDLE;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Acts only while the list is hidden, so later results leave the views alone.
	 */
	private void showListView() {
		if (!mListView.isShown()){
			mProgressBar.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mScan.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Calls autoConnect and returns its result; returns false when the service is not bound.
	 */
	private boolean haveConnected() {
		return mBluetoothLeService != null
				&& mBluetoothLeService.autoConnect();
				
	}

	@Override
	protected void onPause() {
		Utility.setSharedPreferenceValue(mcontext, "home_is_on", 0);
		// An edited name is saved only while the name field is shown, which refresh() does only
		// when paired.
		if (mPaireName.isShown()) {
			changeDevicesName(mPaireName);
		}
		if (mToast != null) {
			mToast.cancel();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {

		// Stops an active scan so its callback no longer reaches this activity.
		if(mState == SCANEDING) {
			scanLeDevice(false);
		}
		unbindService(mServiceConnection);
		unregisterReceiver(mReceiver);
		mHandler = null;		
		super.onDestroy();
	}

	/**
	 * Redraws the status area from mIsPairOK. When paired, it calls autoConnect through
	 * haveConnected, shows connected or not connected and enables the name field only when
	 * connected. An empty field gets the stored BLE_NAME 250 ms later. When unpaired, it shows
	 * Scan and hides Forget and the name field.
	 */
	private void refresh() {
		if (mIsPairOK) {
			if (haveConnected()) {
				mStatus.setText(R.string.device_connect);
				paired.setText(R.string.device_connect);
				mStatus.setTextColor(0xFFFFFFFF);
				mPaireName.setEnabled(true);
				mNeedReconnected = false;
			} else {
				paired.setText(R.string.device_not_connect);
				mStatus.setText(R.string.device_not_connect);
				mStatus.setTextColor(0xFF696969);
				mPaireName.setEnabled(false);
				mNeedReconnected = true;
			}
			mPaireName.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(getPaireName())) {
				String bleName = Utility.getSharedPreferenceValue(this,
						"BLE_NAME", "");
				mHandler.removeMessages(NAME_MESSAGE);
				mHandler.sendMessageDelayed(
						Message.obtain(mHandler, NAME_MESSAGE, bleName),
						MESSAGE_DELAY_TIME);
			}
			mForget.setVisibility(View.VISIBLE);
			mTop.setText(NAME_TITLE);
		} else {
			mNeedReconnected = false;
			mStatus.setText(R.string.device_not_connect);
			mStatus.setTextColor(0xFF696969);
			mScan.setVisibility(View.VISIBLE);
			mForget.setVisibility(View.GONE);
			mTop.setText(R.string.no_pair_device_hit);
			mPaireName.setVisibility(View.INVISIBLE);
		}
		// With fromWelcome set, autoConnect is called once more, even when unpaired.
		if (mIsFromWelcome) {
			haveConnected();
		}
	}

	/**
	 * Returns an empty string if reading the field throws.
	 */
	private String getPaireName() {
		String name = "";
		try {
			name = mPaireName.getText().toString();
		} catch (Exception e) {
		}
		return name;
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forgetButton:
			try {
				// Forget acts only while the adapter is on: it clears the stored pairing and
				// disconnects, then shows the unpaired layout.
				if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
					disconnect();
					mIsPairOK = false;
					refresh();
				}
			} catch (Exception e) {
			}
			break;

		case R.id.scanButton:
			try {
				// The spinner replaces the list even when the adapter is off, in which case no
				// search starts.
				mProgressBar.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
				if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
					startSearchDialog();
				}
			} catch (Exception e) {
			}
			break;
		case R.id.useMEButton:
			Intent it = new Intent();
			it.setClass(this, HomeActivity.class);
			startActivity(it);
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

	/**
	 * Begins a search. It sets openBT, makes a BTThread with a 10000 ms timeout and binds the
	 * service. It then either turns the adapter on, so the scan starts from the STATE_ON
	 * broadcast, or scans at once. A new list adapter drops any earlier results.
	 */
	private void startSearchDialog() {
		openBT = true;
		bthread = new BTThread(10000);
		Intent gattServiceIntent = new Intent(this, BLEService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		if (mBluetoothAdapter != null) {
			if (!mBluetoothAdapter.isEnabled()) {
				mState = ENABLEING;
				mBluetoothAdapter.enable();
			} else {
				scanLeDevice(true);
			}
			mLeDeviceListAdapter = new LeDeviceListAdapter(this);
			mListView.setAdapter(mLeDeviceListAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// A click while a connection is in progress is ignored. Otherwise the old
					// pairing and stored name are cleared first.
					if (mState != CONNECTING) {
						disconnect();
						mIsPairOK = false;
						mScan.setEnabled(false);

						mScan.setVisibility(View.GONE);
						// The pending stop message is removed because a running scan is stopped
						// directly below.
						mHandler.removeMessages(MSG_STOP_SCAN);
						mPosition = position;
						mBluetoothDevice = mLeDeviceListAdapter.getDevice(mPosition);
						if (mBluetoothDevice != null) {
							mLeDeviceListAdapter.setConnectingPosition(mPosition,false);
							mLeDeviceListAdapter.notifyDataSetChanged();
							if (SCANEDING == mState) {
								mBluetoothAdapter.stopLeScan(mLeScanCallback);
								mState = IDLE;
							}
							Log.e(TAG, "onListItemClick" + mBluetoothDevice.getName());
							Log.e(TAG, "Device Address = "+ mBluetoothDevice.getAddress());
							Log.e(TAG, "BLESERVICE name = "+ mBluetoothDevice.getName());
							// BLE_NAME is stored only when connect accepts the address; the 30 s
							// timeout then guards the wait for service discovery.
							boolean ret = mBluetoothLeService.connect(mBluetoothDevice.getAddress());
							if(ret) {
								LogApp.Logd("connecting!!!");
								mState = CONNECTING;
								Utility.setSharedPreferenceValue(mcontext, "BLE_NAME", mBluetoothDevice.getName());
								mHandler.removeMessages(BLEService.MSG_CONNECT_TIMEOUT);
								// Connection time out: 30s
								mHandler.sendEmptyMessageDelayed(BLEService.MSG_CONNECT_TIMEOUT, 30000);
							}
							else
								mState = IDLE;
						}
						
					}
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The flag is set again after setConnectBLEName and showToast, and refresh() draws the
		// paired layout.
		if (REQ_CODE == requestCode && RESULT_OK == resultCode) {
			mIsPairOK = true;
			BluetoothDevice extra = (BluetoothDevice) data
					.getParcelableExtra("ble_device");
			setConnectBLEName(extra);
			showToast();
			mIsPairOK = true;
			refresh();
		} else if(REQUEST_OPEN_BLUETOOTH_CODE == requestCode && resultCode == RESULT_CANCELED) {
			finish();
		} else {
			mIsPairOK = false;
		}

	}

	/**
	 * Custom toast at the top, offset by scaned_toast_offset_y; it is kept in mToast so onPause
	 * can cancel it.
	 */
	private void showToast() {
		mToast = new Toast(PairActivity.this);
		View view = View.inflate(PairActivity.this, R.layout.toastview, null);
		mToast.setView(view);
		mToast.setGravity(Gravity.TOP, 0,
				(int) getResources().getDimension(R.dimen.scaned_toast_offset_y));
		mToast.show();
	}

	/**
	 * Shows the device's name after 250 ms and replaces any pending name update; a null device
	 * does nothing.
	 */
	private void setConnectBLEName(BluetoothDevice extra) {
		if (extra != null) {
			mHandler.removeMessages(NAME_MESSAGE);
			mHandler.sendMessageDelayed(
					Message.obtain(mHandler, NAME_MESSAGE, extra.getName()),
					MESSAGE_DELAY_TIME);
		}
	}

	/**
	 * Shows the name minus its first NAME_TITLE.length() characters and puts the cursor at the
	 * end. Example: "airProKitchen" has 13 characters, more than 6, so the field shows "Kitchen"
	 * with the cursor at 7. Names of 6 characters or fewer leave the field as it is.
	 */
	private void setUIname(String bleName) {
		if (bleName != null) {
			String devicesName = bleName.trim();
			Log.d(TAG, "devicesName=" + devicesName + "length="
					+ devicesName.length());
			if (devicesName != null
					&& devicesName.length() > NAME_TITLE.length()) {
				mPaireName.setText(devicesName.substring(NAME_TITLE.length(),
						devicesName.length()));
				mPaireName.setSelection(devicesName.length()
						- NAME_TITLE.length());
				mShowName = mPaireName.getText().toString();
			}
		}

	}

	/**
	 * Clears the stored address and name, disconnects if bound and resets two NearApplication
	 * fields; after it, onResume reads the screen as unpaired.
	 */
	private void disconnect() {
		Utility.setSharedPreferenceValue(this, "BLE_ADRESS", "");
		Utility.setSharedPreferenceValue(this, "BLE_NAME", "");
		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect();
		}
		NearApplication.getInstance().hasBTLinkBackground = false;
		NearApplication.getInstance().VERSION_CODE = null;
	}

	/**
	 * For a non-null device, marks the screen paired and shows the stored name, or the device's
	 * own name when none is stored; then it reconnects and redraws.
	 */
	private void setRefreshUI(BluetoothDevice bd) {
		Log.d(TAG, "setRefreshUI" + bd);
		if (bd != null) {
			mIsPairOK = true;
			String bdName = Utility.getSharedPreferenceValue(this, "BLE_NAME",
					"");
			if (TextUtils.isEmpty(bdName)) {
				setConnectBLEName(bd);
			} else {
				mHandler.removeMessages(NAME_MESSAGE);
				mHandler.sendMessageDelayed(
						Message.obtain(mHandler, NAME_MESSAGE, bdName),
						MESSAGE_DELAY_TIME);
			}
		}
		mBluetoothLeService.autoConnect();
		refresh();
	}

	/**
	 * Returning true consumes every editor action; only DONE saves the name and hides the
	 * keyboard.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		Log.d(TAG, "onEditorAction actionId=" + actionId);
		if (EditorInfo.IME_ACTION_DONE == actionId) {
			Log.d(TAG, "EditorInfo.IME_ACTION_DONE");
			changeDevicesName(v);
			hideIME();
		}
		return true;
	}

	public void hideIME() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard's visibility rather than only hiding it.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Sends a name only when the service is bound and the name is non-empty and differs from
	 * mShowName. Storage keeps NAME_TITLE plus the name, while the service gets the bare name; for
	 * example, "Desk" is stored as "airProDesk".
	 */
	private void changeDevicesName(TextView nameView) {
		if (mBluetoothLeService != null) {
			String name = nameView.getText().toString();
			if (!TextUtils.isEmpty(name) && !name.equalsIgnoreCase(mShowName)) {
				Log.d(TAG, "Set frindly name!! name=" + name);
				Utility.setSharedPreferenceValue(this, "BLE_NAME", NAME_TITLE
						+ name);
				mBluetoothLeService.NotifySBupdateFriendlyName(name);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up closes this screen and opens HomeActivity with a fade.
		case android.R.id.home:
			Intent it = new Intent();
			it.setClass(this, HomeActivity.class);
			finish();
			startActivity(it);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// After the default back handling, HomeActivity is opened with the same fade as Up.
		super.onBackPressed();
		Intent it = new Intent();
		it.setClass(this, HomeActivity.class);
		finish();
		startActivity(it);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	/**
	 * The two NEAR actions are plain strings and must match what the service broadcasts.
	 */
	private void initIntentFilter() {
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		mIntentFilter.addAction("NEAR.ACTION_GATT_SERVICES_DISCOVERED");
		mIntentFilter.addAction("NEAR.ACTION_GATT_SERVICES_DISCONNECTED");
	}
	
	/**
	 * Replaced on each startSearchDialog call and interrupted when MSG_BTINIT_TIMEOUT is handled.
	 */
	public BTThread bthread;
	
	 /**
	  * When run, this posts MSG_BTINIT_TIMEOUT after timeout ms. While openBT is still true, it also
	  * repeats the adapter setup.
	  */
	 private class BTThread extends Thread {
			/**
			 * Delay in milliseconds before MSG_BTINIT_TIMEOUT; startSearchDialog uses 10000.
			 */
			public int timeout; 
			public BTThread(int  mTimeout) {
				timeout = mTimeout;
			}
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = BLEService.MSG_BTINIT_TIMEOUT;
				// The message is queued first, so the timeout is posted even if initBTAdapter
				// fails.
				mHandler.sendMessageDelayed(msg, timeout);
				if (openBT) {
					initBTAdapter();
				}
			}
	}
}
