/*
 * Runs the settings screen: it hosts the preference fragment, builds the reset, export and
 * firmware-update dialogs, binds to BLEService, and uploads a firmware image over the air to the
 * paired device. When the service connects with the device already linked and an OAD service
 * present, message 901 reads that service's two characteristics and asks the device for its image
 * header. Confirming the update dialog either starts OADTask at once or waits for the device to
 * drop, rescans and reconnects it in update mode. Then the OADREADY broadcast starts OADTask.
 * OADTask loads the asset image and starts a 20 ms timer that writes one 16-byte block per tick
 * until stopProgramming finishes, retries or fails. Flags such as ConnectToDevice,
 * Waiting_for_OADmode, wait_for_reconnect, mProgramming, mState and retryCount are shared between
 * the UI thread, mHandler, the Timer thread and the helper threads.
 */
package com.melrolia.near.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.melrolia.near.NearApplication;
import com.melrolia.near.R;
import com.melrolia.near.fragment.SettingsFragment;
import com.melrolia.near.server.BLEService;
import com.melrolia.near.util.Constants;
import com.melrolia.near.util.Conversion;
import com.melrolia.near.util.LogApp;
import com.melrolia.near.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SettingsActivity extends Activity {

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Device matched by the scan callback; also passed to the pair screen when no device is
	 * connected.
	 */
	private BluetoothDevice mBluetoothDevice;
	private BLEService mBluetoothLeService;
	/**
	 * Notified by doCancelAction whenever a dialog is cancelled or declined.
	 */
	private OnCancelResetListener mListener = null;
	private Context mContext = null;
	private boolean result;
	// FW image file A
	private final static String FW_FILE_A         = "mnt/sdcard/Download/SensorTagImgA.bin";
	// FW image file B
	private final static String FW_FILE_B         = "mnt/sdcard/Download/SensorTagImgB.bin";
	// Intent request codes
	private static final int REQUEST_OPEN_BLUETOOTH_CODE = 102;
	// Firmware version reported by the device
	double firmwareVersion=0.0;
	/**
	 * Handler message posted 20 s after an upload retry; its case decides whether to restart the
	 * upload or show the failure dialog.
	 */
	private static final int IN810 =810;
	/**
	 * True when a saved BLE name exists (set in onResume); onServiceConnected only sets up the
	 * link when this is true.
	 */
	private boolean mIsPairOK ;

	/**
	 * Identify characteristic: the first characteristic of the OAD service, used for the image
	 * header exchange.
	 */
	private BluetoothGattCharacteristic mCharIdentify = null;
	/**
	 * Block characteristic: the second characteristic of the OAD service, which receives every
	 * data packet.
	 */
	private BluetoothGattCharacteristic mCharBlock    = null;
	private BluetoothGattCharacteristic mCharConnReq  = null;

	// Image file directory
	private final static String FW_CUSTOM_DIRECTORY   =  Environment.DIRECTORY_DOWNLOADS;
	// Default file size
	private final static int    FILE_BUFFER_SIZE      = 0x40000;
	// Number of bytes on each block
	private final static int    OAD_BLOCK_SIZE        = 16;
	// Number of bytes in OAD packet
	private final static int    OAD_BUFFER_SIZE       = OAD_BLOCK_SIZE + 2;
	// Size of the programmable flash word
	private final static int    HAL_FLASH_WORD_SIZE   = 4;
	// Default file buffer
	private final byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];
	// OAD packet buffer
	private final byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];
	// Interval between each OAD block being sent
	private final static int PKT_INTERVAL = 20;
	// IMG HDR size
	private final static int OAD_IMG_HDR_SIZE = 8;
	// GATT write Timeout
	private static final int GATT_WRITE_TIMEOUT = 100;
	/**
	 * Header parsed from the loaded image file by loadFile.
	 */
	private ImgHdr mFileImgHdr = new ImgHdr();
	/**
	 * Header reported by the device, filled from identify notifications in mGattUpdateReceiver.
	 */
	private ImgHdr mTargImgHdr = new ImgHdr();
	/**
	 * Drives ProgTimerTask at PKT_INTERVAL; created in startProgramming and cancelled in
	 * stopProgramming and onDestroy.
	 */
	private Timer mTimer = null;
	private ProgInfo mProgInfo = new ProgInfo();
	private TimerTask mTimerTask = null;
	/**
	 * Handler message posted 1 s after the service connects while no link exists; its case calls
	 * autoConnect.
	 */
	public static final int 	RECONNECTTED = 99;
	public double percentage= 0 ;
	private BluetoothGattService mConnControlService;
	private BluetoothGattService mOadService;
	private List<BluetoothGattCharacteristic> mCharListCc;
	private List<BluetoothGattCharacteristic> mCharListOad;
	/**
	 * True only when the identify and block characteristics have been taken from the OAD service.
	 */
	private boolean mServiceOk    = false;
	/**
	 * Set while blocks are being sent; read by the timer task and by onBackPressed, which keeps
	 * the screen during an upload.
	 */
	private boolean mProgramming  = false;
	/**
	 * Estimated upload time in seconds, computed in loadFile and shown by displayStats.
	 */
	private int     mEstDuration = 0;
	private String TAG="SettingActivity";
	private IntentFilter mIntentFilter;
	public boolean openBT=false;
	/**
	 * Set when the mode-switch progress dialog is shown; while set, a disconnect is treated as the
	 * expected mode switch and OADREADY starts the upload.
	 */
	public boolean Waiting_for_OADmode=false;
	boolean wait_for_reconnect=false;
	/**
	 * Progress dialog shown while the device switches into update mode; dismissed on OADREADY or
	 * on a timeout.
	 */
	public ProgressDialog oadProcess_longclick;

	private static final int 	ENABLEING = 0x0001;
	private static final int 	SCANEDING = 0x0002;
	private static final int CONNECTING = 0x0003;
	private static final int IDLE = 0x0000;
	/**
	 * 100 s: the connect timeout; each scan window lasts a third of it, 33333 ms.
	 */
	private static final long SCAN_PERIOD = 100000L; 
	private static final int MSG_FINISH = 0x52f1;
	private static final int MSG_STOP_SCAN = 0x52fc;
	/**
	 * Scan state: ENABLEING lets mReceiver start a scan when the adapter turns on, SCANEDING marks
	 * an active scan, CONNECTING blocks a second connect from the scan callback.
	 */
	private int mState = IDLE;
	private int mPosition = -1;
	/**
	 * True once a link to the device is known; most update paths check it before acting.
	 */
	private boolean ConnectToDevice=false;
	private boolean getOADDevice=false;
	/**
	 * Shared by scan restarts (MSG_STOP_SCAN, up to 3) and upload retries (stopProgramming, up to
	 * 2); reset to 0 when the scan callback's connect call succeeds.
	 */
	private int retryCount=0;
	/**
	 * Horizontal upload progress dialog; displayStats and onBlockTimer write to it, so it must
	 * exist before OADTask runs.
	 */
	public ProgressDialog progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Adds the fragment, requests Bluetooth, builds the update filter and binds BLEService;
		// the bound service arrives later through mServiceConnection.
		super.onCreate(savedInstanceState);
		mContext=this;

		Fragment frag = Fragment.instantiate(this, SettingsFragment.class.getName());
		getFragmentManager().beginTransaction().add(android.R.id.content, frag).commit();

		initView();
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		// Marks the settings screen as open; onPause sets the value back to 0.
		Utility.setSharedPreferenceValue(mContext, "setting_is_on", 1);
		initBTAdapter();
		initIntentFilter();
		Intent gattServiceIntent = new Intent(this, BLEService.class);
		bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The saved name is cleared by disconnect(), so after a rescan or reset this reports the
		// pair as missing.
		String bt_name = Utility.getSharedPreferenceValue(this, "BLE_NAME", "");
		if(TextUtils.isEmpty(bt_name)){
			Log.e(TAG, "Pair is not OK");
			mIsPairOK=false;
		}else{
			Log.e(TAG, "Pair is OK");
			mIsPairOK=true;
		}
	}

	/**
	 * Load Bin File from disk or assets
	 * @param filepath path to the OAD file
	 * @param isAsset true to read the file from the assets
	 * @return always false
	 */
	private boolean loadFile(String filepath, boolean isAsset) {
		// The image is read into the fixed 262144-byte mFileBuffer, and its header fields are then
		// taken from fixed offsets.
		InputStream stream;
		Log.d(TAG,"load file start");
		try {
			if (isAsset) {
				stream = this.getAssets().open(filepath);
			} else {
				File f = new File(filepath);
				stream = new FileInputStream(f);
			}
			stream.read(mFileBuffer, 0, mFileBuffer.length);
			stream.close();
			Log.d(TAG,"load file success");
		}
		catch (IOException e) {
			Log.e(TAG, "File open failed: " + filepath + "\n");
			Log.d(TAG,"load file fail: "+e);
			return false;
		}
		// Header fields from fixed file offsets: version from bytes 5 and 4, length from bytes 7
		// and 6, and uid from bytes 8 to 11.
		mFileImgHdr.ver  = Conversion.buildToInt(mFileBuffer[5], mFileBuffer[4]);
		mFileImgHdr.len  = Conversion.buildToInt(mFileBuffer[7], mFileBuffer[6]);
		// The lowest version bit picks the image slot: a version of 3 is odd and gives 'B', a
		// version of 2 gives 'A'.
		mFileImgHdr.imgType = ((mFileImgHdr.ver & 0x01) == 0x01) ? 'B':'A';
		Log.d(TAG,"image type= "+((mFileImgHdr.ver & 0x01)));
		System.arraycopy(mFileBuffer, 8, mFileImgHdr.uid, 0, 4);
		if (mFileImgHdr.imgType != mTargImgHdr.imgType) {
		}
		// len counts 4-byte flash words and one 16-byte block leaves every 20 ms. For len 31744:
		// 31744*20*4/16 = 158720 ms, and integer division gives 158 s.
		mEstDuration = ((mFileImgHdr.len * PKT_INTERVAL * HAL_FLASH_WORD_SIZE) / OAD_BLOCK_SIZE) / 1000;
		// displayStats writes to progress, so the progress dialog must already exist when an image
		// is loaded.
		displayStats();
		Log.e(TAG,"Image "+mFileImgHdr.imgType+" selected.\n");
		Log.e(TAG,"Ready to program device! Incompatible image, select alternative!\n");
		updateGui();
		return false;
	}

	private void updateGui() {
		if (!mProgramming && (mFileImgHdr.imgType != 'A')) {
			mFileImgHdr.imgType.charValue();
		}
	}

	/**
	 * Update the progress bar from the programming statistics
	 */
	private void displayStats() {
		// Elapsed time is the sum of PKT_INTERVAL ticks, not clock time. Until it reaches 1000 ms,
		// both rate and percentage stay 0.
		int sec = (mProgInfo.iTimeElapsed / 1000);
		int bps;
		String txt;
		if (sec > 0) {
			bps = mProgInfo.iBytes / sec;
			// Example: 992 of 1984 blocks sent gives 50.0 percent.
			percentage = 100.0 * ((double)mProgInfo.iBlocks / (double)mProgInfo.nBlocks);
		} else {
			bps = 0;
			percentage = 0.0;
		}

		progress.setProgress((int)percentage);
		txt = String.format("Time: %d / %d sec", sec, mEstDuration);
		txt += String.format("    Bytes: %d (%d/sec)", mProgInfo.iBytes, bps);
	}

	/**
	 * Read current version of the firmware in Peripheral
	 */
	private void getTargetImageInfo() {
		// Notifications are turned on first so that the device's reply to the identify writes
		// arrives as an ACTION_DATA_NOTIFY broadcast, which fills mTargImgHdr. Each step runs only
		// if the previous one succeeded, and any failure shows the "version unsure" toast.
		boolean ok = enableNotification(mCharIdentify, true);
		// Force reading written image data notification
		if (ok)
			ok = writeCharacteristic(mCharIdentify, (byte)0);
		// Write Image Identify to peer
		if (ok)
			ok = writeCharacteristic(mCharIdentify, (byte)1);
		if (!ok)
			Toast.makeText(SettingsActivity.this, this.getResources().getString(R.string.new_version_unsure), Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns true only when the service accepted the write and then reported idle within
	 * GATT_WRITE_TIMEOUT (100 ms).
	 */
	private boolean writeCharacteristic(BluetoothGattCharacteristic c,
			byte v) {
		boolean ok = mBluetoothLeService.writeCharacteristic(c, v);
		// Wait for completion
		if (ok)
			ok = mBluetoothLeService.waitIdle(
					GATT_WRITE_TIMEOUT);
		return ok;
	}

	/**
	 * Same pattern as writeCharacteristic: the notification request must be accepted and the
	 * service must go idle within 100 ms.
	 */
	private boolean enableNotification(
			BluetoothGattCharacteristic c, boolean enable) {
		boolean ok = mBluetoothLeService.setCharacteristicNotification(c, enable);
		// Wait for completion
		if (ok)
			ok = mBluetoothLeService.waitIdle(
					GATT_WRITE_TIMEOUT);

		return ok;
	}

	@Override
	protected void onPause() {
		Utility.setSharedPreferenceValue(mContext, "setting_is_on", 0);
		super.onPause();
	}

	public void setOnCancelResetListener(OnCancelResetListener o) {
		mListener = o;
	}

	public interface OnCancelResetListener {
		public void notifyCancelAction();
	}

	// initial view
	private void initView() {

	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Called through showDialog for the reset, export and update dialogs. OAD_PROCESSING and
		// OAD_ACTIVE_ONE_CLICK show their own progress dialog and return null; the update dialog's
		// OK handler calls them directly.
		switch (id) {
		case SettingsFragment.SHOW_RESET_ALL_SETTINGS_DIALOG:
			return new AlertDialog.Builder(this)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setMessage(R.string.reset)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog,
						int whichButton) {
					// A full reset clears preferences, deletes the app's files, drops the link and
					// the background-link flag, then opens the home screen in a fresh task.
					Utility.clearSharedPreferenceValue(mContext);
					Utility.delAllFile(Constants.APP_SDCARD_PATH);
					if(mBluetoothLeService!=null){
						mBluetoothLeService.disconnect();
					}
					NearApplication.getInstance().hasBTLinkBackground=false;
					startWelcomeActivity();
				}
			})
			.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					doCancelAction();
				}
			}).setCancelable(true)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					doCancelAction();
				}

			}).create();
			
		case SettingsFragment.SHOW_OUT_PUT_DATA_DIALOG:
			return new AlertDialog.Builder(this)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setMessage(R.string.outputString)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog,
						int whichButton) {
					// The export runs on its own thread so that SaveDBData does not block the UI
					// thread.
					ExportThread exportThread = new ExportThread(mContext);
					exportThread.start();
				}
				})
				.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						doCancelAction();
					}
				}).setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						doCancelAction();
					}
				}).create();
		case SettingsFragment.OAD_DIALOG:
			//OAD Function~~

			try{
				// The device version comes from the application's VERSION_CODE text; null or
				// unparsable text gives 0.0.
				if(NearApplication.getInstance().VERSION_CODE!=null)
					firmwareVersion=Double.valueOf(NearApplication.getInstance().VERSION_CODE.trim());
				else
					firmwareVersion=0.0;
			}catch(Exception e){
				firmwareVersion=0.0;
			}
			Log.e("OAD", "Now version="+firmwareVersion);
			// With no link, the pair screen opens with the last scanned device and this screen
			// finishes; no dialog is shown.
			if(ConnectToDevice==false){
				Log.e("OAD", "No Connect device");
				Toast.makeText(mContext, getResources().getString(R.string.pair_warning), Toast.LENGTH_SHORT).show();
				Intent mtent = new Intent();
				mtent.setClass(mContext, PairActivity.class);
				mtent.putExtra("ble_device", mBluetoothDevice);
				setResult(Activity.RESULT_OK, mtent);
				startActivity(mtent);
				finish();
				return null;
			}

			// The update dialog is built only for a negative version; any other value, including
			// 0.0 from a parse failure, gets the "already new" dialog.
			if( 0 > firmwareVersion){
				Log.e("OAD", "OAD newer");
				return new AlertDialog.Builder(this)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setMessage(R.string.OAD_hint)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog,
							int whichButton) {
						Log.e("OAD", " service ok="+mServiceOk+" connect to device"+ConnectToDevice);
						// The OK handler picks a path. A ready OAD service starts the upload at
						// once. Otherwise, with a link and a battery level of at least 25, the
						// device is moved into update mode and OADThread waits for it to return.
						if(mOadService!=null&&mServiceOk){

							Log.e("OAD", "Already in OAD mode");
							progress = new ProgressDialog(mContext);
					        progress.setTitle(getResources().getString(R.string.update));
					        progress.setMessage(getResources().getString(R.string.OAD_processing));
					        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					        progress.setCancelable(false);
					        progress.setMax(100);
					        progress.setProgress(0);
					        progress.show();
							new OADTask().execute();
						}else if(firmwareVersion<0.12&&ConnectToDevice&&NearApplication.getInstance().int_batt_lv>=25){
							Log.e("OAD", "Need to Active OAD mode "+firmwareVersion);
							// Keeps OADThread sleeping until the disconnect caused by the mode
							// switch clears this flag (handler cases 105/MSG_DISCONNECT_RESULT), or
							// until MSG_CONNECT_TIMEOUT clears it.
							wait_for_reconnect=true;
							// Called directly so that Waiting_for_OADmode is already set when
							// OADThread starts and checks it.
							onCreateDialog(SettingsFragment.OAD_PROCESSING);
							OADThread oadThread = new OADThread(mContext);
							oadThread.start();
						}else if(ConnectToDevice&&NearApplication.getInstance().int_batt_lv>=25){
							Log.e("OAD", "One Click OAD mode "+firmwareVersion);
							wait_for_reconnect=true;
							// Shows the progress dialog, sets Waiting_for_OADmode and asks the
							// service to activate update mode before the thread starts.
							onCreateDialog(SettingsFragment.OAD_ACTIVE_ONE_CLICK);
							OADThread oadThread = new OADThread(mContext);
							oadThread.start();
						}else {
							// Remaining cases: with a link the battery is too low, so its level is
							// shown; without a link the pair screen opens.
							if(ConnectToDevice==true){
								Toast.makeText(mContext, getResources().getString(R.string.battery)+NearApplication.getInstance().int_batt_lv+"%", Toast.LENGTH_SHORT).show();
							}else{
								Log.e("OAD", "No Connect device");
								Toast.makeText(mContext, getResources().getString(R.string.pair_warning), Toast.LENGTH_SHORT).show();
								Intent mtent = new Intent();
								mtent.setClass(mContext, PairActivity.class);
								mtent.putExtra("ble_device", mBluetoothDevice);
								setResult(Activity.RESULT_OK, mtent);
								startActivity(mtent);
								finish();
							}
						}
					}
				})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						doCancelAction();
					}
				}).setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						doCancelAction();
					}
				}).create();
			}else{
				return new AlertDialog.Builder(this)
				.setTitle(R.string.update)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setMessage(R.string.new_version_already)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						doCancelAction();
					}
				})
				.setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						doCancelAction();
					}
				}).create();
			}
		case SettingsFragment.OAD_PROCESSING:
			// Progress dialog for the mode switch; Waiting_for_OADmode changes how disconnects
			// (case 105, MSG_DISCONNECT_RESULT) are handled and lets OADREADY start the upload.
			oadProcess_longclick= new ProgressDialog(mContext);
			oadProcess_longclick.setTitle(getResources().getString(R.string.update));
			oadProcess_longclick.setMessage(getResources().getString(R.string.active_OAD));
			oadProcess_longclick.setCancelable(false);
			oadProcess_longclick.show();
			Waiting_for_OADmode=true;
			break;
		case SettingsFragment.OAD_ACTIVE_ONE_CLICK:
			oadProcess_longclick= new ProgressDialog(mContext);
			oadProcess_longclick.setTitle(getResources().getString(R.string.update));
			oadProcess_longclick.setMessage(getResources().getString(R.string.OAD_processing));
			oadProcess_longclick.setCancelable(false);
			oadProcess_longclick.show();
			Waiting_for_OADmode=true;
			// Asks the service to switch the device into update mode; the result is only logged.
			if(mBluetoothLeService.ActiveOAD())
				Log.e("OAD", "One click OAD success");
			else
				Log.e("OAD", "One click OAD fail");
			break;
		default:
			break;
		}
		return null;
	}

	private void initIntentFilter() {
		// Actions handled by mGattUpdateReceiver. The receiver is registered with this filter in
		// handler case 901, and in MSG_DISCONNECT_RESULT while a mode switch is awaited.
		mIntentFilter = new IntentFilter();
    	mIntentFilter.addAction("ti.android.ble.common.ACTION_DATA_NOTIFY");
    	mIntentFilter.addAction("ti.android.ble.common.EXTRA_DATA");
    	mIntentFilter.addAction("ti.android.ble.common.OADREADY");
    	mIntentFilter.addAction("NEAR.ACTION_GATT_SERVICES_DISCONNECTED");
    	mIntentFilter.addAction("NEAR.ACTION_GATT_SERVICES_DISCOVERED");
	
	}

	/**
	 * Image header: version, length in 4-byte flash words, 4-byte uid, and slot 'A' or 'B' from
	 * the version's low bit.
	 */
	private class ImgHdr {
		int     ver;
		int     len;
		byte[]  uid = new byte[4];
		Character imgType;
	}

	/**
	 * Upload progress: bytes and blocks sent, total blocks, nominal elapsed ms, and the timer tick
	 * count.
	 */
	private class ProgInfo {
		int   iBytes      = 0;
		short iBlocks     = 0;
		short nBlocks     = 0;
		int   iTimeElapsed    = 0;
		int mTick = 0;
		void reset() {
			iBytes        = 0;
			iBlocks       = 0;
			iTimeElapsed  = 0;
			mTick         = 0;
			// Each 16-byte block holds 4 flash words, so nBlocks = len / 4. For len 31744 that is
			// 7936 blocks, or 126976 bytes. A two-byte len is at most 65535, giving at most 16383
			// blocks, which fits a short.
			nBlocks       = (short)(mFileImgHdr.len / (OAD_BLOCK_SIZE / HAL_FLASH_WORD_SIZE));
		}
	}
	
	private class ProgTimerTask extends TimerTask{

		@Override
		public void run() {
			// Runs on the Timer thread every PKT_INTERVAL ms and sends one block per tick. Every
			// 20th tick (about 400 ms) the stats are redrawn on the UI thread.
			mProgInfo.mTick++;
			if (mProgramming == true) {
				onBlockTimer();
				if ((mProgInfo.mTick%20) == 0) { // Refresh stats every 20 ticks
					/* Invoked from Timer thread, use UI thread
                       to manipulate GUI components */
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							displayStats();
						}
					});
				}
			}
		}}

	/**
	 * Sends the next block or ends the upload, and is called once per timer tick.
	 */
	private void onBlockTimer() {
		boolean success;
		if (mProgInfo.iBlocks < mProgInfo.nBlocks) {
			mProgramming = true;
			// Packet layout: the block index through Conversion.loInt and hiInt in bytes 0 and 1,
			// then 16 image bytes from offset iBytes. Block 300 copies from offset 4800.
			mOadBuffer[0] = Conversion.loInt(mProgInfo.iBlocks);
			mOadBuffer[1] = Conversion.hiInt(mProgInfo.iBlocks);
			System.arraycopy(mFileBuffer,mProgInfo.iBytes, mOadBuffer, 2, OAD_BLOCK_SIZE);
			mCharBlock.setValue(mOadBuffer);
			success = mBluetoothLeService.writeCharacteristic(mCharBlock);
			// Counters advance only on an accepted write, so a rejected write resends the same
			// block on the next tick. The upload stops only if the GATT handle is gone.
			if (success) {
				mProgInfo.iBlocks++;
				mProgInfo.iBytes += OAD_BLOCK_SIZE ;
				// Integer percentage: 3968 of 7936 blocks gives 50.
				progress.setProgress(100*mProgInfo.iBlocks/mProgInfo.nBlocks);
			} else {
				if (mBluetoothLeService.getBtGatt()==null)
					mProgramming = false;
			}
		} else {
			mProgramming = false;
		}
		// Elapsed time grows by the nominal 20 ms per tick, whether or not a block went out.
		mProgInfo.iTimeElapsed += PKT_INTERVAL;
		// The timer keeps running until stopProgramming cancels it, which happens after the last
		// block or when the link flag drops; it runs on the UI thread because it touches dialogs
		// and activities.
		if ((mProgramming == false)||(ConnectToDevice==false)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayStats();
					stopProgramming();
				}
			});
		}
	}

	/**
	 * Needs loadFile to have filled mFileImgHdr, since the header write and ProgInfo.reset both
	 * use its version, length and uid.
	 */
	private void startProgramming() {

			Log.e("OAD","Programming started\n");
			mProgramming = true;
			updateGui();
			// 12-byte identify value: version and length through loInt/hiInt in bytes 0 to 3, uid
			// in bytes 4 to 7, and 4 bytes left at zero.
			byte[] buf = new byte[OAD_IMG_HDR_SIZE+4];
			buf[0] = Conversion.loInt(mFileImgHdr.ver);
			buf[1] = Conversion.hiInt(mFileImgHdr.ver);
			buf[2] = Conversion.loInt(mFileImgHdr.len);
			buf[3] = Conversion.hiInt(mFileImgHdr.len);
			System.arraycopy(mFileImgHdr.uid, 0, buf, 4, 4);
			mCharIdentify.setValue(buf);
			mBluetoothLeService.writeCharacteristic(mCharIdentify);
			// Reset after the header write so that nBlocks comes from the new image length and
			// sending restarts at block 0.
			mProgInfo.reset();
			mTimer = null;
			mTimer = new Timer();
			mTimerTask = new ProgTimerTask();
			// No initial delay: the first block goes out immediately, then one every 20 ms.
			mTimer.scheduleAtFixedRate(mTimerTask, 0, PKT_INTERVAL);
	}

	/**
	 * Ends an upload on the UI thread and decides between success, retry and failure.
	 */
	private void stopProgramming() {
		mTimer.cancel();
		mTimer.purge();
		if(mTimerTask != null){
			mTimerTask.cancel();
			mTimerTask = null;
		}
		mProgramming = false;
		updateGui();
		// Success only when every block was accepted; the pair screen then opens in a fresh task
		// with PAIR_FROM_SETTINGS set.
		if(mProgInfo.iBlocks==mProgInfo.nBlocks){
			Log.e("OAD","Programming complete!\n");
			progress.dismiss();
			finish();
			Intent intent = new Intent();
			intent.setClass(this, PairActivity.class);
			intent.putExtra("PAIR_FROM_SETTINGS", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}else if(retryCount<2){
			mBluetoothLeService.autoConnect();
			retryCount++;
			Message msg = new Message();
			msg.what = IN810;
			mHandler.removeMessages(msg.what);
			mHandler.sendMessageDelayed(msg, 20000L);
		}else{
			Log.e("OAD","Programming cancelled\n");
			progress.dismiss();
			new AlertDialog.Builder(this)
			.setTitle(R.string.update)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setMessage(R.string.OAD_fail)

			.setPositiveButton(android.R.string.ok, 
					new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, 
						int whichButton) { 
					doCancelAction();
					Intent intent = new Intent();
					intent.setClass(mContext, HomeActivity.class);
					startActivity(intent);
					finish();
				}
			})
			.setCancelable(false)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					doCancelAction();
					Intent intent = new Intent();
					intent.setClass(mContext, HomeActivity.class);
					startActivity(intent);
					finish();
				}
			}).show();	
		}
	}

	/**
	 * Toggles the upload: a running upload stops; otherwise the device cache is refreshed and
	 * programming starts. OADTask calls it from a background thread.
	 */
	public void StartOAD()
	{
		if (mProgramming) {
			Log.d(TAG, "OAD start click : Programming");
			stopProgramming();
		} else {
			Log.d(TAG, "OAD start click : waiting");
			mBluetoothLeService.refreshDeviceCache();
			startProgramming();
		}
	}

	/**
	 * Handles the update broadcasts from BLEService and keeps the OAD characteristics, the connect
	 * flag and the timeout messages in step.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.d(TAG, "action: "+action);
			if ("ti.android.ble.common.ACTION_DATA_NOTIFY".equals(action)) {
				byte[] 	data = intent.getByteArrayExtra("ti.android.ble.common.EXTRA_DATA");
				String  uuidStr = intent.getStringExtra("ti.android.ble.common.EXTRA_UUID");
				if (uuidStr.equals(mCharIdentify.getUuid().toString())) {
					// An identify notification carries the device's header: version from bytes 1
					// and 0, length from bytes 3 and 2, and the slot from the version's low bit.
					mTargImgHdr.ver = Conversion.buildToInt(data[1], data[0]);
					mTargImgHdr.imgType = ((mTargImgHdr.ver & 0x01) == 0x01) ? 'B':'A';
					mTargImgHdr.len = Conversion.buildToInt(data[3], data[2]);
				}
			} else if ("ti.android.ble.common.EXTRA_DATA".equals(action)) {
				int status = intent.getIntExtra("ti.android.ble.common.EXTRA_STATUS",
						BluetoothGatt.GATT_SUCCESS);
				// A failed write status is passed on as message 105, the same message as a
				// disconnect broadcast.
				if (status != BluetoothGatt.GATT_SUCCESS) {
					Log.e("OAD","Write failed: "+status);
					Toast.makeText(context, "GATT error: status="+status, Toast.LENGTH_SHORT).show();

					Message msg = new Message();
					msg.what = 105;
					mHandler.sendMessage(msg);		  
				}} else if("ti.android.ble.common.OADREADY".equals(action)){
					Log.e(TAG, "OAD mode Ready!!!?");
					// Once update mode is reported, the characteristics are taken again from the
					// new OAD service, but only for a device whose name has the expected prefix.
					if(mBluetoothLeService.getBtGatt().getDevice().getName().startsWith("InFocus"))
					{
						try{
						mOadService = mBluetoothLeService.getOadService();
						mCharListOad = mOadService.getCharacteristics();
						mCharIdentify = mCharListOad.get(0);
						mCharBlock    = mCharListOad.get(1);
						Log.d(TAG,"OAD data ID try 2="+
								String.valueOf(mCharIdentify)+" Block="+String.valueOf(mCharBlock));
						
							mServiceOk = true;
						}catch(Exception e){
							mServiceOk = false;
							Log.e(TAG, "OAD data ID try 2 Error happened"+e);
						}
					}
					// Starts the upload only when a mode switch was being awaited and the OAD
					// service exists; the flag is cleared first so a repeated broadcast does not
					// start a second upload.
					if(Waiting_for_OADmode&&mOadService!=null){
						Waiting_for_OADmode=false;
						try{
							oadProcess_longclick.dismiss();
						}catch(Exception e){}

						Log.e("OAD", "Already in OAD mode");
						{
						progress = new ProgressDialog(mContext);
				        progress.setTitle(getResources().getString(R.string.update));
				        progress.setMessage(getResources().getString(R.string.OAD_processing));
				        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				        progress.setCancelable(false);
				        progress.setMax(100);
				        progress.setProgress(0);
				        progress.show();
						new OADTask().execute();
						}
						
					}
				}else if ("NEAR.ACTION_GATT_SERVICES_DISCONNECTED".equals(action)) {
					Message msg = new Message();
					msg.what =105;
					mHandler.sendMessage(msg);
				}else if ("NEAR.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mBluetoothLeService != null) {
								ConnectToDevice=true;
								Log.d(TAG,"OAD : Connect to service");
								// Connected, so the pending connect timeout (MSG_CONNECT_TIMEOUT) is
								// cancelled.
								mHandler.removeMessages(BLEService.MSG_CONNECT_TIMEOUT);
							}
							if (mState == CONNECTING) {
								mState = IDLE;
							}
						}
					});
				}
		}
	};

	/**
	 * Requests Bluetooth through Utility and listens for adapter state changes; any exception is
	 * ignored, leaving the adapter fields as far as they were set.
	 */
	private void initBTAdapter(){
		try {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			Utility.startBTEnable(this, mBluetoothAdapter, REQUEST_OPEN_BLUETOOTH_CODE);
			final BluetoothManager bluetoothManager =
					(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			registerReceiver(mReceiver, filter);
		} catch (Exception e) {
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Acts only while mState is ENABLEING, which OADThread and OADActiveThread set when
			// they turn the adapter on: turning on starts the scan, turning off stops it.
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// A missing state extra defaults to STATE_ON.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
				if (BluetoothAdapter.STATE_ON == state) {
					if (mState == ENABLEING) {
						scanLeDevice(true);
					}
				} else if (BluetoothAdapter.STATE_OFF == state)  {
					if (mState == ENABLEING) {
						scanLeDevice(false);
					}
				}
			}
		}
	};

	/**
	 * Starting a scan first calls disconnect(), which also clears the saved address and name. It
	 * then schedules MSG_STOP_SCAN after 33333 ms and starts the LE scan; stopping the scan
	 * returns mState to IDLE.
	 */
	private void scanLeDevice(final boolean enable) {
		Log.e(TAG, "scanLeDevice="+enable);
		try{if (enable) {
			disconnect();

			mHandler.removeMessages(MSG_STOP_SCAN);

			mHandler.sendEmptyMessageDelayed(MSG_STOP_SCAN,SCAN_PERIOD/3);

			mState = SCANEDING;

			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			mState = IDLE;
		}}catch (Exception e) {
		}
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {
			// Scan results are handled on the UI thread so that mState and the handler messages
			// are changed from one thread.
			SettingsActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					String address = null;
					try{
						// getName can return null, so this log line is wrapped to catch the
						// resulting exception.
						Log.e(TAG, "device.type+"+device.getType()+" device.name="+device.getName()+" equal?="+device.getName().startsWith("InFocus"));	
					}catch(Exception e){
						Log.e(TAG, "null device scand");
					}
					// Only LE devices with the expected name prefix and the last known MAC are
					// used. A device with a null name is skipped by this condition.
					if(device != null && device.getType() == BluetoothDevice.DEVICE_TYPE_LE&&device.getName() != null&&device.getName().startsWith("InFocus")){

						{
							address = device.getAddress();
							Log.e(TAG, "device.address= " + address);
							// Only the address saved as lastmac in the application is accepted, so
							// other devices with the same name prefix are ignored.
							if (address != null && address.equals(NearApplication.getInstance().lastmac)) {
								Log.e(TAG, "Get OAD Devices!!!");
								// The CONNECTING check stops repeated scan results from issuing a
								// second connect.
								if (mState != CONNECTING){
									mHandler.removeMessages(MSG_STOP_SCAN);
									mBluetoothDevice = device;
									if (mBluetoothDevice != null) {
										if (SCANEDING == mState) {
											mBluetoothAdapter.stopLeScan(mLeScanCallback);
											mState = IDLE;
										}
										Log.e(TAG, "onListItemClick" + mBluetoothDevice.getName());
										Log.e(TAG, "Device Address = " + mBluetoothDevice.getAddress());
										Log.e(TAG, "BLESERVICE name = " + mBluetoothDevice.getName());
										boolean result = mBluetoothLeService.connect(mBluetoothDevice.getAddress());
										if (result) {
											// A started connect resets the retry count and
											// releases the OADThread wait loop.
											retryCount=0;
											wait_for_reconnect=false;
											LogApp.Logd("connecting!!!");
											mState = CONNECTING;
											mHandler.removeMessages(BLEService.MSG_CONNECT_TIMEOUT);
											// Connect timeout: MSG_CONNECT_TIMEOUT fires after SCAN_PERIOD
											// (100 s) unless a services-discovered event cancels
											// it.
											mHandler.sendEmptyMessageDelayed(BLEService.MSG_CONNECT_TIMEOUT, SCAN_PERIOD);
										}else{
											mState = IDLE;
										}
									}
								}
							}
						}
					}
				}
			});
		}		
	};

	/**
	 * Called on the main thread once BLEService is bound; nothing is set up unless onResume found
	 * a saved pairing.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			Log.e(TAG,"get mBluetoothLeService");
			mBluetoothLeService = ((BLEService.LocalBinder) service).getService();
			if(mIsPairOK){
				try{
					if(mBluetoothLeService!=null){
						// The service posts its connect, disconnect and timeout results to
						// mHandler.
						mBluetoothLeService.setCallbackHandler(mHandler);
						if(mBluetoothLeService.isBTConnected()==false&&mBluetoothAdapter.isEnabled()){
							// Not linked while the adapter is on: a reconnect is tried 1 s later
							// through RECONNECTTED.
							mHandler.sendEmptyMessageDelayed(RECONNECTTED, 1000);
							Log.e(TAG, "try to connect");
						}else if(mBluetoothLeService.isBTConnected()){
							ConnectToDevice=true;
			    			if (ConnectToDevice) {
					    		if(mBluetoothLeService.getBtGatt().getDevice().getName().startsWith("InFocus"))
					    		{
					    			mOadService = mBluetoothLeService.getOadService();
					    			mConnControlService = mBluetoothLeService.getCCService();
									Log.d(TAG, "OAD Mode !!!!");
					    		}
								if (mOadService != null) {
									mCharListOad = mOadService.getCharacteristics();
									// The service counts as usable only with exactly two
									// characteristics, identify and block.
									mServiceOk = (mCharListOad.size() == 2);
									Log.d(TAG, "OAD Ready on service connect");
									Message msg = new Message();
									// Message 901 registers the update receiver and asks the
									// device for its image header.
									msg.what = 901;
									mHandler.sendMessage(msg);
	        			            } else {
	            				mServiceOk = false;
									Log.d(TAG, "OAD service not found");
	            			}
							if (mServiceOk) {
								mCharIdentify = mCharListOad.get(0);
								mCharBlock    = mCharListOad.get(1);
								Log.d(TAG,"OAD data ID try 3="+String.valueOf(mCharIdentify)+" Block="+String.valueOf(mCharBlock));
							}
						}else if(Utility.getSharedPreferenceValue(mContext, "BLE_ADRESS", null) == null){
								Toast.makeText(mContext, getResources().getString(R.string.device_not_connect), Toast.LENGTH_SHORT).show();
								invalidateOptionsMenu();
							}else{

								Toast.makeText(mContext, getResources().getString(R.string.pair_warning), Toast.LENGTH_SHORT).show();
								invalidateOptionsMenu();
							}
							Log.e(TAG,"has Connect device");
						}else{
							Log.e(TAG,"has no BT connected");
						}
					} else{
						Log.e(TAG, "mBluetoothLeService = null");
					}


				}catch(Exception e){
					Log.e(TAG,"Try to connect with exception "+e);
				}
			}
		}
			// Later calls into the service must tolerate a null service after this.
			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				mBluetoothLeService = null;
			}
		};

		@Override
		protected void onDestroy() {
			// Unbinds and stops an active scan before the receivers are removed.
			unbindService(mServiceConnection);
			wait_for_reconnect=false;
			if (SCANEDING == mState) {
				scanLeDevice(false);
			}
			unregisterReceiver(mReceiver);
			// The update broadcasts are received while this screen is away too (the screen may
			// turn off during an update). Unregistering a receiver that is not registered
			// throws, and this receiver is only registered in some handler paths, so the
			// exception is ignored.
			try {
				unregisterReceiver(mGattUpdateReceiver);
			} catch (Exception e) {
			}
			// Messages still queued keep reaching handleMessage, which returns early once the
			// activity is finishing or destroyed.
			mHandler = null;
			if(mTimerTask != null)
				mTimerTask.cancel();
			if(mTimer != null)
				mTimer.cancel();
			mTimer=null;
    	    super.onDestroy();
		}
		
		/**
		 * Created on the main thread, so every case runs on the UI thread. It receives messages
		 * from this class and, through setCallbackHandler, from BLEService.
		 */
		private Handler mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Log.d(TAG, "msg="+msg.what);
				// Drops late messages such as delayed timeouts once the screen is going away.
				if(isFinishing() || isDestroyed()) {
					return;
				}
				switch (msg.what) {

				// Same handling as the services-discovered broadcast: mark the link and cancel the
				// pending connect timeout.
				case BLEService.MSG_CONNECT_RESULT:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mBluetoothLeService != null) {
								ConnectToDevice=true;
								Log.d(TAG,"OAD : Connect to service");
								mHandler.removeMessages(BLEService.MSG_CONNECT_TIMEOUT);
							}
							if (mState == CONNECTING) {
								mState = IDLE;
							}
						}
					});
					break;
				case BLEService.MSG_BTINIT_TIMEOUT:
					// Clears openBT and interrupts bthread.
					openBT=false;
					bthread.interrupt();
					break;
				// Retries the link only when none exists and the adapter is on; a successful
				// autoConnect call marks the device as connected.
				case RECONNECTTED:
					if (mBluetoothLeService != null) {
						removeMessages(RECONNECTTED);
							try {
								if(mBluetoothLeService.isBTConnected()==false
										&&mBluetoothAdapter.isEnabled()){
									if (mBluetoothLeService.autoConnect())
										ConnectToDevice = true;
								}
							}catch(Exception e){
							}
						}
					break;
				// Sent on a failed write or a disconnect broadcast. During a mode switch the drop
				// is expected, so only the OADThread wait is released; otherwise the link is
				// marked lost.
				case 105:
					mOadService = null;
					mConnControlService = null;
					try{
						if(Waiting_for_OADmode){
							Log.e(TAG, "msg=1(disconnect) But i am waiting for OAD mode ready");
							wait_for_reconnect=false;
						}else{
							ConnectToDevice = false;
						}
					}catch(Exception e){
					}
					break;
				case 900:
					getOADDevice=true;
					ConnectToDevice=true;
					break;
				case MSG_FINISH:
					break;
				// Ends a scan window. From a retryCount of 0 the scan restarts three times, so up
				// to four windows of 33333 ms run. After that, a pending mode switch is reported
				// as a Bluetooth timeout.
				case MSG_STOP_SCAN:
					try {
						if (mBluetoothAdapter != null) {
							mBluetoothAdapter.stopLeScan(mLeScanCallback);
						}
					} catch (Exception e) {
					}
					if(retryCount<3){
						mBluetoothAdapter.startLeScan(mLeScanCallback);
						retryCount++;
						sendEmptyMessageDelayed(MSG_STOP_SCAN, SCAN_PERIOD/3);
					}else{
						try {
							if (Waiting_for_OADmode) {
								LogApp.Logd("TimeOut!!!");
								oadProcess_longclick.dismiss();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mState = IDLE;
										Toast.makeText(SettingsActivity.this, getString(R.string.timeout_bluetooth), Toast.LENGTH_SHORT).show();
									}
								});
							}
						}catch (Exception e) {
						}
						mState = IDLE;
					}
					break;
				// While a mode switch is awaited, the update receiver is registered so that
				// OADREADY is heard after reconnecting, and the OADThread wait is released.
				case BLEService.MSG_DISCONNECT_RESULT:
					mOadService = null;
					mConnControlService = null;
					Log.d(TAG,"Disconnect");
					try{
						if(Waiting_for_OADmode){
							registerReceiver(mGattUpdateReceiver, mIntentFilter);
							wait_for_reconnect=false;
						}else{
							ConnectToDevice = false;	    			
						}
					}catch(Exception e){
					}

					break;
				// Needs a connected service whose OAD service has at least two characteristics; it
				// then registers the receiver and asks the device for its header.
				case 901:
					Log.d(TAG, "OAD Ready from handler");
					registerReceiver(mGattUpdateReceiver, mIntentFilter);
					mOadService = mBluetoothLeService.getOadService();
					mCharListOad = mOadService.getCharacteristics();
					mCharIdentify = mCharListOad.get(0);
					mCharBlock    = mCharListOad.get(1);
					Log.d(TAG,"OAD data ID try 1="+
							String.valueOf(mCharIdentify)+" Block="+String.valueOf(mCharBlock));
					getTargetImageInfo();
					mServiceOk = true;
					ConnectToDevice = true;
					break;
				// Fires 100 s after a connect or mode switch starts unless a connect result
				// cancels it. Clearing both wait flags ends the OADThread loop, and the thread
				// then skips scanning.
				case BLEService.MSG_CONNECT_TIMEOUT:
					LogApp.Logd("TimeOut!!!");
					try{
						if(Waiting_for_OADmode){
							oadProcess_longclick.dismiss();
							Waiting_for_OADmode=false;
							wait_for_reconnect=false;
						}
					}catch(Exception e){}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mState = IDLE;
							Toast.makeText(SettingsActivity.this, getString(R.string.timeout_bluetooth), Toast.LENGTH_SHORT).show();
						}
					});
					break;
				// Runs 20 s after an upload retry: with a link the image is reloaded and sent
				// again, otherwise the failure dialog leads back to home.
				case IN810:
					if (ConnectToDevice){
						Log.e("OAD","Try "+retryCount+" reconnect Success");
						new OADTask().execute();
					}else{
						Log.e("OAD","Try "+retryCount+" reconnect fail"+"Connect="+ConnectToDevice);
						progress.dismiss();
						new AlertDialog.Builder(mContext)
						.setTitle(R.string.update)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setMessage(R.string.OAD_fail)

						.setPositiveButton(android.R.string.ok, 
								new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, 
									int whichButton) { 
								doCancelAction();
								Intent intent = new Intent();
								intent.setClass(mContext, HomeActivity.class);
								startActivity(intent);
								finish();
							}
						})
						.setCancelable(false)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								doCancelAction();
								Intent intent = new Intent();
								intent.setClass(mContext, HomeActivity.class);
								startActivity(intent);
								finish();
							}
						}).show();	
					}
					break;
				default:
					super.handleMessage(msg);
					break;
		}
	}
};

			@Override
			public boolean onOptionsItemSelected(MenuItem item) {
				boolean result = false;
				switch (item.getItemId()) {
				// The home button returns to the home screen with a fade rather than plain up
				// navigation.
				case android.R.id.home:
					Intent intent = new Intent();
					intent.setClass(this, HomeActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.fadein,R.anim.fadeout);
					finish();
					result = true;
					break;
				default:
					result = super.onOptionsItemSelected(item);
					break;
				}
				return result;
			}

			/**
			 * Lets the fragment react when a dialog is cancelled or declined.
			 */
			private void doCancelAction() {
				if (mListener != null) {
					mListener.notifyCancelAction();
				}
			}

			@Override
			public void onBackPressed() {
				// An upload under way keeps this screen
				if (mProgramming) {
					return;
				}
				Log.d(TAG, "onBackPressed");
				super.onBackPressed();
				// Back opens the home screen instead of only leaving this one.
				Intent intent = new Intent();
				intent.setClass(this, HomeActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fadein,R.anim.fadeout);
				finish();
			}

			/**
			 * Clears the task so that the reset screen and its history cannot be returned to.
			 */
			private void startWelcomeActivity() {
				finish();
				Intent intent = new Intent();
				intent.setClass(this, HomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
			private void disconnect(){
				// Clearing the saved address and name makes the next onResume treat the device as
				// unpaired; VERSION_CODE is cleared too, so the version check reads 0.0 until it
				// is set again.
				Utility.setSharedPreferenceValue(SettingsActivity.this, "BLE_ADRESS", "");
				Utility.setSharedPreferenceValue(this, "BLE_NAME", "");
				if(mBluetoothLeService != null){
				mBluetoothLeService.disconnect();
				}
				NearApplication.getInstance().hasBTLinkBackground=false;
				NearApplication.getInstance().VERSION_CODE=null;
			}
			
			private void startSeriviceToDisconnectBT() {
				// Asks the service to reset with the COMMAND_RESET action.
				Intent aIntent = new Intent("com.melrolia.near.COMMAND_RESET");
				startService(aIntent);
			}

			// Loads the firmware image from the assets and starts programming
			private class OADTask extends AsyncTask<Void, Void, Void> {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected Void doInBackground(Void... arg0) {
					// Runs off the UI thread: the image comes from the app assets, then StartOAD
					// sends the header and starts the block timer.
					loadFile("SensorTag.bin", true);
					StartOAD();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
				}
			}
			/**
			 * Waits for the device to drop and return in update mode, then scans for it.
			 */
			private class OADThread extends Thread {
				public Context context;
				public OADThread(Context mContext) {
					context = mContext;
				}

				@Override
				public void run() {
					openBT=true;

					Message msg = new Message();
					// Arms the 100 s timeout before waiting, so a device that never reconnects
					// still ends the wait.
					msg.what = BLEService.MSG_CONNECT_TIMEOUT;
					mHandler.removeMessages(msg.what);
					mHandler.sendMessageDelayed(msg, SCAN_PERIOD);

					if (mBluetoothAdapter != null) {
						// With the adapter off, it is turned on and mState is set to ENABLEING, so
						// mReceiver starts the scan on STATE_ON.
						if (!mBluetoothAdapter.isEnabled()) {
							mState = ENABLEING;
							mBluetoothAdapter.enable();
						} else {

							// Polls once a second until a disconnect, a started connect or the
							// timeout clears wait_for_reconnect.
							while(wait_for_reconnect){
								try {
									Log.d(TAG, "Sleep and wait for reconnect");
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							// Scans only if no timeout has cleared the mode-switch wait in the
							// meantime.
							if(Waiting_for_OADmode){
								scanLeDevice(true);
							}
						}
					}

				}
			}

			/**
			 * Like OADThread but without the connect timeout or the reconnect wait: it turns the
			 * adapter on or scans at once, and assigns bthread.
			 */
			private class OADActiveThread extends Thread {
				public Context context;

				public OADActiveThread(Context mContext) {
					context = mContext;
				}

				@Override
				public void run() {
					openBT=true;
			 		bthread=new BTThread(10000);
					if (mBluetoothAdapter != null) {
						if (!mBluetoothAdapter.isEnabled()) {
							mState = ENABLEING;
							mBluetoothAdapter.enable();
						} else {

							scanLeDevice(true);
						}
					}

				}
			}

			private class BTThread extends Thread {
				public int timeout=0;
				public BTThread(int mTimeout) {
					timeout = mTimeout;
				}


				/**
				 * MSG_BTINIT_TIMEOUT, after timeout ms, clears openBT and interrupts this thread.
				 */
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = BLEService.MSG_BTINIT_TIMEOUT;
					mHandler.sendMessageDelayed(msg, timeout);
					// The adapter setup runs only while openBT is still set when the thread
					// starts.
					if(openBT){
						initBTAdapter();
					}
				}
			}
			public BTThread bthread;
			private class ExportThread extends Thread {
				public Context context;
				public ExportThread(Context mContext) {
					context = mContext;
				}

				@Override
				public void run() {
					// Writes the database export before the toast shows the destination folder.
					NearApplication.getInstance().SaveDBData();
					// A Looper is needed to show a Toast from a background thread. loop() keeps
					// this thread running until the Toast has been shown, then it quits.
					Looper.prepare();
					Toast.makeText(context, getResources().getString(R.string.output)+" "+Environment.getExternalStorageDirectory()+"/airPro" , Toast.LENGTH_SHORT).show();
					new Handler().postDelayed(new Runnable() {
						public void run() {
							Looper.myLooper().quit();
						}
					}, 3000);
					Looper.loop();
				}}
			}
