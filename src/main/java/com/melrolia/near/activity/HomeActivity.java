/*
 * Shows live readings from a paired Bluetooth LE sensor, keeps trying to hold the link, and lets
 * the user share a screenshot of the screen. The activity binds to BLEService and listens for its
 * broadcasts. displayData decodes each characteristic payload into the NearApplication fields, the
 * database, notifications and the on-screen texts, and checkLevel grades the values. Worker
 * threads for polling, the connect spinner and the characteristic walk mostly report through codes
 * posted to mHandler on the main thread. Those codes redraw the action-bar menu, whose icon and
 * status text follow result, b_freshing and hasBTLinkBackground. A location lookup fills city for
 * the share overlay, and the cursor loader triggers a background database reload and pruning.
 */
package com.melrolia.near.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.LoaderManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.DataCollect.DataCollect;
import com.melrolia.near.NearApplication;
import com.melrolia.near.R;
import com.melrolia.near.database.MyCursorLoader;
import com.melrolia.near.server.BLEService;
import com.melrolia.near.server.WMEGattAttributes;
import com.melrolia.near.util.Utility;
import com.melrolia.near.view.RefreshBT;
import com.melrolia.near.view.ScrollUpBT;
import com.melrolia.near.view.ScrollUpLL;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own loader callback for the sensor cursor and its own location listener, so
 * it passes itself to initLoader and requestLocationUpdates.
 */
public class HomeActivity extends Activity implements OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor>, LocationListener {
	public Context mcontext;

	public LinearLayout home_info_layout;
	public LinearLayout home_index_layout;
	private TextView Text_value;
	private ImageView Image_uv;
	private TextView Text_uv;
	private ImageView Image_humidity;
	private TextView Text_humidity;
	private ImageView Image_temp;
	private TextView Text_temp;
	private ImageView Image_pressure;
	private TextView Text_pressure;
	private TextView Text_pm25;
	private TextView home_temperature_unit;
	private Menu mainMenu;
	public LinearLayout UV_home;
	public LinearLayout hum_home;
	public LinearLayout pm25_home;
	public AlertDialog.Builder attachbuilder;
	public TextView home_pm25_sug;
	public TextView home_pm25_status;
	public ProgressBar progressBar;
	public String picturePath;
	public LinearLayout home_ll;
	public LinearLayout pm25_title_background;
	public LinearLayout scroll_layout;
	public ScrollUpBT home_scroll;
	public RefreshBT home_refresh;
	public ScrollUpLL scroll_layout_big;
	public LinearLayout pm25_home_text;
	private TextView home_pm25_title;
	private TextView home_cityname;
	private ImageView home_logo_a;
	private ImageView home_logo_b;
	private LinearLayout share_facebook;
	private LinearLayout share_other;
	public DisplayMetrics metrics;
	/**
	 * Set once a city lookup has finished; while it is false, each location update starts another
	 * background lookup in onLocationChanged.
	 */
	public boolean getLocationed = false;

	/**
	 * Starting heights for the drag handling in SyncView and initScroll. Refresh_OriginY is read
	 * in initview before any layout pass, when views still report a height of 0.
	 */
	public int Refresh_OriginY;
	public int Scroll_OriginY;
	public int Text_OriginY;

	/**
	 * Ids given to the views built in code, so SyncView can tell which of them is being dragged.
	 */
	public class Const {
		public static final int ScrollUP_LL_ID = 200;
		public static final int Refresh_BT_ID = 201;
		public static final int ScrollUP_BT_ID = 202;
	}

	/**
	 * Codes for the two-step share flow: a SHOW code sets up the overlay, then posts the matching
	 * START code, which captures and sends the screen.
	 */
	private static final int SHOW_LOCATION_SHARE_FB = 222;
	private static final int SHOW_LOCATION_SHARE = 223;
	private static final int START_LOCATION_SHARE_FB = 224;
	private static final int START_LOCATION_SHARE = 225;

	/**
	 * Last resolved locality, written by the geocoding task on a background thread and read by the
	 * share overlay; null until a lookup succeeds.
	 */
	public String city = null;
	private LocationManager locationManager = null;
	private String provider = null;

	/**
	 * Loop flag of PullingThread; getSensorData reloads it from preferences and onPause clears it
	 * to end the loop.
	 */
	public boolean openPulling = true;
	/**
	 * Lets BTThread ask for Bluetooth to be enabled; BT_HOME_STOP clears it once the timeout ends.
	 */
	public boolean openBT = false;

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * b_freshing is true while a connect attempt shows the spinner, and it is cleared by a decoded
	 * payload or by the freshThread timeout. b_freshing_mode only flips on each spinner tick.
	 */
	public boolean b_freshing_mode = false;
	public boolean b_freshing = false;
	public freshThread mfreshThread;
	private GattDataThread nearGattdataThread;
	public PullingThread pthread;
	public BTThread bthread;
	private AlertDialog builderalert;
	private AlertDialog attachbuilderalert;

	public MenuItem action_btlink;

	private static HomeActivity Activity_instance = null;
	/**
	 * Outcome of the last autoConnect or connect call. Together with b_freshing it picks the menu
	 * icon and status text in onPrepareOptionsMenu.
	 */
	public boolean result;

	private String TAG = "Home";
	private BLEService mBluetoothLeService;
	private boolean mWriteItemSelected = false;

	/**
	 * Set by callNearToGetdata: the last characteristic seen that supports notify, and the last
	 * one that accepts writes.
	 */
	private BluetoothGattCharacteristic mNotifyCharacteristic;
	private BluetoothGattCharacteristic mWriteCharacteristic;

	/**
	 * Replaced by an empty list at the start of each characteristic walk and not filled here;
	 * callNearToGetdata only proceeds while it is non-null.
	 */
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

	/**
	 * Every code handled by mHandler must stay distinct, because they share one switch. This
	 * includes 222..225 and BLEService.MSG_DISCONNECT_RESULT.
	 */
	private final static int GATT_UPDATE = 100;
	/**
	 * Asks the handler to re-check the link and retry autoConnect. It is posted on disconnect, by
	 * PullingThread, and with a 1 s delay from onResume.
	 */
	private final static int GATT_RELEASE = 99;
	/**
	 * Posted on each spinner tick and at the spinner's end, only to redraw the menu.
	 */
	private final static int BT_REFRESH = 103;
	/**
	 * Posted when the characteristic walk ends; the handler does nothing with it.
	 */
	private final static int GATT_OVER = 200;
	/**
	 * Posted by BTThread to itself, timeout ms after it runs.
	 */
	private final static int BT_HOME_STOP = 16;

	private final String LIST_NAME = "NAME";
	private final String LIST_UUID = "UUID";
	private final String LIST_DATA = "DATA";

	/**
	 * Hand-off flag between GattDataThread, which raises it and spins, and the main thread, which
	 * lowers it on GATT_UPDATE. It is volatile so the spinning thread sees the change.
	 */
	public volatile boolean GattSync = true;

	/**
	 * Request code compared in onActivityResult, which does no more than log the result.
	 */
	public int FBLoginResult = 64206;
	/**
	 * Records the most recently constructed instance for getInstance; a later instance replaces
	 * it.
	 */
	public HomeActivity() {
		Activity_instance = this;
	}

	/**
	 * Returns the recorded instance, or null before any HomeActivity has been constructed.
	 */
	public static HomeActivity getInstance() {
		return Activity_instance;
	}

	/**
	 * metrics is filled before initview, because initview sizes views from metrics.xdpi.
	 * Bluetooth, loader and location work starts in onResume, not here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mcontext = this;
		setContentView(R.layout.activity_home);
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		setFirstStart();
		initview();
		// Shows the up arrow; onOptionsItemSelected handles it by setting NewHome and finishing.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
	}

	/**
	 * Any loader id gets the same MyCursorLoader; onResume asks for id 10.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		return new MyCursorLoader(getApplicationContext());
	}

	/**
	 * Publishes the cursor on NearApplication and starts DataSyncTask, so each completed load also
	 * reloads and prunes the data on a background thread.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		NearApplication.getInstance().mcursor = cursor;
		new DataSyncTask().execute("Sync");
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	}

	/**
	 * Logs a Base64 SHA digest of each signing certificate of the package, once per onResume.
	 * Lookup or digest failures are ignored and nothing is returned.
	 */
	private void initFBkey() {
		PackageInfo info;
		try {
			info = getPackageManager().getPackageInfo("com.melrolia.near",
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash: ",
						Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}
	}

	private void setFirstStart() {
		Utility.setSharedPreferenceValue(this, "FIRST_USE_KEY", false);
	}

	/**
	 * Binds the layout views and hides the share-only overlay (city name, logos) and the spinner.
	 * It inserts the refresh button and pull-up handle built in code, then shows the cached
	 * readings. The battery text starts as the no-device hint until a battery payload replaces it.
	 */
	private void initview() {
		home_pm25_title = (TextView) findViewById(R.id.home_pm25_title);
		home_cityname = (TextView) findViewById(R.id.home_cityname);
		home_cityname.setVisibility(View.GONE);
		home_logo_a = (ImageView) findViewById(R.id.home_logo_a);
		home_logo_a.setVisibility(View.GONE);
		home_logo_b = (ImageView) findViewById(R.id.home_logo_b);
		home_logo_b.setVisibility(View.GONE);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);
		pm25_home = (LinearLayout) findViewById(R.id.pm25_home);
		pm25_home.setOnClickListener(this);
		UV_home = (LinearLayout) findViewById(R.id.UV_home);
		hum_home = (LinearLayout) findViewById(R.id.humidity_home);
		NearApplication.getInstance().batt_lv = getResources().getString(
				R.string.no_pair_device_hit);
		home_ll = (LinearLayout) findViewById(R.id.home_layout);
		pm25_title_background = (LinearLayout) findViewById(R.id.pm25_title_background);
		home_info_layout = (LinearLayout) findViewById(R.id.home_info_layout);
		pm25_home_text = (LinearLayout) findViewById(R.id.pm25_home_text);
		home_refresh = new RefreshBT(this);
		home_refresh.setText(getResources().getString(R.string.scroll_refresh));
		home_refresh.setTextColor(getResources().getColor(R.color.gray_line));
		home_refresh.getBackground().setAlpha(0);
		home_refresh.setId(Const.Refresh_BT_ID);
		pm25_home_text.addView(home_refresh, 0,
				new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));
		// The button has not been laid out yet, so this reads 0; the real sizes are taken in the
		// layout listener below.
		Refresh_OriginY = home_refresh.getHeight();
		home_refresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		scroll_layout = (LinearLayout) findViewById(R.id.scroll_layout);
		home_scroll = new ScrollUpBT(this);
		// The height is 25 units scaled by xdpi / 160; at 320 dpi that is 25 * 320 / 160 = 50 px.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, (int) (25 * metrics.xdpi / 160));
		home_scroll.setLayoutParams(lp);
		home_scroll.setImageDrawable(getResources().getDrawable(
				R.drawable.pullup_icon));
		home_scroll.setScaleType(ImageView.ScaleType.CENTER);
		home_scroll.getBackground().setAlpha(0);
		home_scroll.setId(Const.ScrollUP_BT_ID);
		scroll_layout.addView(home_scroll, 0, lp);
		// Takes the laid-out heights after the first layout pass, as the origins for SyncView and
		// initScroll.
		ViewTreeObserver vto = scroll_layout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Text_OriginY = pm25_home_text.getHeight();
				Scroll_OriginY = home_info_layout.getHeight();
				ViewTreeObserver obs = scroll_layout.getViewTreeObserver();

				// Removing the listener keeps later layouts, including those caused by dragging,
				// from overwriting the origins.
				obs.removeGlobalOnLayoutListener(this);

			}

		});
		home_scroll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		home_pm25_sug = (TextView) findViewById(R.id.home_pm25_sug);
		scroll_layout_big = (ScrollUpLL) findViewById(R.id.scrollUP_layout_big);
		scroll_layout_big.setOnClickListener(this);
		home_pm25_status = (TextView) findViewById(R.id.home_pm25_status);
		// Initial status, kept until onPrepareOptionsMenu changes it for the link state.
		home_pm25_status.setText(getResources().getString(R.string.Find_Near)
				+ "\n" + getResources().getString(R.string.pair_warning));
		Text_value = (TextView) findViewById(R.id.data_value);
		Image_uv = (ImageView) findViewById(R.id.UV_image);
		Text_uv = (TextView) findViewById(R.id.home_uv_text);
		Image_humidity = (ImageView) findViewById(R.id.humidity_image);
		Text_humidity = (TextView) findViewById(R.id.home_humidity_text);
		Image_temp = (ImageView) findViewById(R.id.temperature_image);
		Text_temp = (TextView) findViewById(R.id.home_temperature_text);
		Image_pressure = (ImageView) findViewById(R.id.barometer_image);
		Text_pressure = (TextView) findViewById(R.id.home_barometer_text);
		Text_pm25 = (TextView) findViewById(R.id.home_pm25_text);
		home_temperature_unit = (TextView) findViewById(R.id.home_temperature_unit);
		setDefaultData();
	}

	/**
	 * Fills the screen from the readings cached on NearApplication before the sensor sends
	 * anything. key_temp_unit true means Fahrenheit; false or missing means Celsius. The
	 * temperature is stored as whole degrees plus a separate tenth digit: temp 23 and tempfloat 5
	 * show 23.5.
	 */
	private void setDefaultData() {
		if (Utility.getSharedPreferenceValue(mcontext, "key_temp_unit",
				false)) {
			// getFahrenheitText receives the Celsius whole and tenth parts and does the conversion
			// itself.
			Text_temp.setText(Utility.getFahrenheitText(NearApplication.getInstance().temp,
					NearApplication.getInstance().tempfloat));
			home_temperature_unit.setText(getResources().getString(
					R.string.temp_do)
					+ "F");
		} else {
			Text_temp.setText(NearApplication.getInstance().temp + "."
					+ NearApplication.getInstance().tempfloat);
			home_temperature_unit.setText(getResources().getString(
					R.string.temp_do)
					+ "C");
		}
		Text_humidity.setText(NearApplication.getInstance().hum + "");
		// checkLevel also stores the levels for humidity (5), UV (3) and PM2.5 (4). For PM2.5 it
		// also sets the background and the advice text.
		checkLevel(5, NearApplication.getInstance().hum);
		Text_pressure.setText(NearApplication.getInstance().baro + "");
		Text_uv.setText(NearApplication.getInstance().uv + "");
		checkLevel(3, NearApplication.getInstance().uv);
		checkLevel(4, NearApplication.getInstance().pm25);
	}

	/**
	 * Decodes one characteristic payload, where key names the sensor: 0 battery, 1 temperature
	 * plus humidity, 2 pressure, 3 UV, 4 PM2.5, 6 hardware version text; any other key is shown as
	 * hex. Each numeric case clamps its value, stores it with DBadd under a sensor number
	 * (humidity uses 5), caches it on NearApplication and may post a notification. A null payload
	 * is ignored and leaves b_freshing unchanged.
	 */
	private void displayData(byte[] ByteExtra, int key) {
		if (ByteExtra != null) {
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// Each non-null payload stamps lasttime to the minute, whatever its key.
			NearApplication.getInstance().lasttime = df.format(timestamp);
			// The hex dump is used for logging, for the default case and as the fallback hardware
			// version; bytes 0x1A 0xFF become "1A FF ".
			StringBuilder stringBuilder = new StringBuilder(ByteExtra.length);
			for (byte byteChar : ByteExtra) {
				stringBuilder.append(String.format("%02X ", byteChar));
			}
			Log.e(TAG, "BYTE=" + stringBuilder.toString());
			int value;
			switch (key) {
			case 0:
				// A single byte read as unsigned: start and end of 0 give a shift of 0 and a
				// negative byte is masked, so 0xFA reads as 250 and is capped to 100.
				value = ByteToInt(ByteExtra, 0, 0, false);
				// 0xd5 (213) passes through unclamped; onPrepareOptionsMenu shows act_battery_0
				// for it.
				if (value > 100 && value != 0xd5)
					value = 100;
				else if (value < 0)
					value = 0;
				NearApplication.getInstance().DBadd(0, value,
						System.currentTimeMillis());
				// batt_lv is the percent text shown on other screens; int_batt_lv is the number
				// the menu icon is chosen from.
				NearApplication.getInstance().batt_lv = value
						+ mcontext.getResources().getString(R.string.persent);
				NearApplication.getInstance().int_batt_lv = value;
				// Redraws the action-bar battery icon from int_batt_lv.
				invalidateOptionsMenu();
				// Below 10 percent, for example at 9, each battery payload posts notification id
				// 0.
				if (value < 10) {
					Utility.showNotification(
							mcontext,
							getResources().getString(R.string.battery) + ":"
									+ NearApplication.getInstance().batt_lv, "DATA",0);
				}

				// The update prompt appears only when VERSION_CODE is set, its trimmed value
				// parses to a negative number, and the snooze time in later has passed.
				if (NearApplication.getInstance().VERSION_CODE != null
						&& NearApplication.getInstance().later < System
								.currentTimeMillis()
						&& Double.valueOf(NearApplication.getInstance().VERSION_CODE
								.trim()) < 0) {		
					Log.d("OneData", "Newer Version get!");
					AlertDialog.Builder alertDialog;
					alertDialog = new AlertDialog.Builder(mcontext);
					alertDialog.setTitle(getResources().getString(
							R.string.update));
					alertDialog.setMessage(getResources().getString(
							R.string.OAD_NEW));
					alertDialog.setPositiveButton(
							getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int arg1) {
									dialog.dismiss();
									Intent intent = new Intent();
									intent.setClass(mcontext,
											SettingsActivity.class);
									startActivity(intent);
								}
							});
					alertDialog.setNeutralButton(
							getResources().getString(R.string.later),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int arg1) {
									// Later snoozes the prompt for a day: 1000 * 3600 * 24 =
									// 86,400,000 ms is added to the current time.
									NearApplication.getInstance().later = System
											.currentTimeMillis()
											+ 1000 * 3600 * 24;
									dialog.dismiss();
								}
							});
					alertDialog.create();
					alertDialog.show();
				}

										
				break;
			case 1:
				// Bytes 0-1 are a signed temperature in tenths of a degree Celsius; bytes 2-3 are
				// humidity.
				Log.e("TEMP", "Temperture=" + ByteExtra[0] + " " + ByteExtra[1]);
				value = ByteToInt(ByteExtra, 0, 1, true);
				Log.e("TEMP", "Temperture INT=" + value);
				// Java's remainder keeps the sign of the dividend, so its absolute value is taken.
				// -105 gives tempfloat 5 and -105 / 10 = -10, shown as -10.5; 235 gives 23 and 5.
				int tempfloat = Math.abs(value % 10);
				NearApplication.getInstance().tempfloat = tempfloat;
				value = value / 10;
				NearApplication.getInstance().temp = value;
				// Each decoded reading is also sent to DataCollect as text, under an event code
				// per sensor.
				DataCollect.sendEvent(mcontext, (short) 0, (short) (0x20c),
						value + "");
				// The reading is stored and checked against limits only once key_temp_unit exists.
				// The first reading just creates the key as Celsius and shows the value.
				boolean flag = Utility.isSharedPreferenceContainKey(mcontext,
						"key_temp_unit");
				if (flag) {
					// Stored in whole degrees Celsius, before the Fahrenheit conversion below.
					NearApplication.getInstance().DBadd(1, value,
							System.currentTimeMillis());
					if (Utility
							.getSharedPreferenceValue(
									mcontext,
									"key_temp_unit", false)) {
						// The whole °F for the limits drops the remainder: 23 °C gives 23 * 9 =
						// 207, 207 / 5 = 41, and 41 + 32 = 73. The text keeps the tenth.
						value = (value * 9) / 5 + 32;
						Text_temp.setText(Utility.getFahrenheitText(
								NearApplication.getInstance().temp, tempfloat));
						// Fahrenheit limits: above 90 or below 25 posts notification id 1.
						if (value > 90) {
							Utility.showNotification(mcontext,
									getResources().getString(R.string.too_hight),
									"DATA",1);
						} 
						else if (value < 25) {
							Utility.showNotification(mcontext, 
									getResources().getString(R.string.too_low),
											"DATA",1);
						}

						Log.d("FUCK", System.currentTimeMillis() + " ");					
					}
					else {
						Text_temp.setText(value + "." + tempfloat);
						// Celsius limits: above 32 or below 10 posts notification id 1, so 33
						// counts as too high.
						if(value > 32){
							Utility.showNotification(mcontext,
									getResources().getString(R.string.too_hight),
											"DATA", 1);
						} 
						else if (value < 10) {
							Utility.showNotification(mcontext,
									getResources().getString(R.string.too_low),
											"DATA",1);
						}
					}
				} else {
					Utility.setSharedPreferenceValue(mcontext,
							"key_temp_unit", false);
					Text_temp.setText(value + "." + tempfloat);
				}

				// Humidity is bytes 2-3 read big-endian and unsigned, clamped to 0..100; 0x00 0x37
				// gives 55.
				int humidity = ByteToInt(ByteExtra, 2, 3, false);
				if (humidity > 100)
					humidity = 100;
				else if (humidity < 0)
					humidity = 0;
				// Cached on NearApplication for setDefaultData and for other screens.
				NearApplication.getInstance().hum = humidity;
				Text_humidity.setText(humidity + "");
				DataCollect.sendEvent(mcontext, (short) 0, (short) (0x20f),
						humidity + "");
				// The limits are entry 3 of hum_maxint_array and entry 1 of hum_minint_array; both
				// post notification id 5.
				if (humidity > getResources().getIntArray(
						R.array.hum_maxint_array)[3]) {
					Utility.showNotification(
							mcontext,
							getResources().getString(R.string.too_hight),
							"DATA",5);
				} else if (humidity < getResources().getIntArray(
						R.array.hum_minint_array)[1]) {
					Utility.showNotification(mcontext,
							getResources().getString(R.string.too_low),
							"DATA", 5);
				}

				checkLevel(5, humidity);
				NearApplication.getInstance().DBadd(5, humidity,
						System.currentTimeMillis());
				break;
			case 2:
				// The four branches build bytes 0-1 as an unsigned big-endian number by masking
				// whichever byte is negative; 0x3F 0x40 gives 16192.
				if (ByteExtra[0] < 0 && ByteExtra[1] < 0) {
					value = ((ByteExtra[0] & 0xff) << 8)
							+ (ByteExtra[1] & 0xff);
				} else if (ByteExtra[0] < 0 && ByteExtra[1] >= 0) {
					value = ((ByteExtra[0] & 0xff) << 8) + ByteExtra[1];
				} else if (ByteExtra[0] >= 0 && ByteExtra[1] < 0) {
					value = (ByteExtra[0] << 8) + (ByteExtra[1] & 0xff);
				} else {
					value = (ByteExtra[0] << 8) + ByteExtra[1];
				}
				// The raw value is divided by 16, so 16192 becomes 1012, then clamped to 0..5000.
				value = value / 16;
				if (value > 5000)
					value = 5000;
				else if (value < 0)
					value = 0;

				NearApplication.getInstance().DBadd(2, value,
						System.currentTimeMillis());
				NearApplication.getInstance().baro = value;
				Text_pressure.setText(value + "");
				DataCollect.sendEvent(mcontext, (short) 0, (short) (0x20e),
						value + "");
				break;
			case 3:
				// UV is bytes 0-1 read big-endian, clamped to 0..15. A value above entry 2 of
				// uv_maxint_array posts notification id 3.
				value = ByteToInt(ByteExtra, 0, 1, false);
				if (value > 15)
					value = 15;
				else if (value < 0)
					value = 0;
				NearApplication.getInstance().uv = value;
				NearApplication.getInstance().DBadd(3, value,
						System.currentTimeMillis());
				Text_uv.setText(value + "");
				DataCollect.sendEvent(mcontext, (short) 0, (short) (0x20d),
						value + "");
				checkLevel(3, value);
				if (value > getResources().getIntArray(R.array.uv_maxint_array)[2]) {
					Utility.showNotification(
							mcontext,
							getResources().getString(R.string.exceeded_warning),
							"DATA",3);
				}
				break;
			case 4:
				// PM2.5 is bytes 0-1 read big-endian, clamped to 0..240, and checked against entry
				// 2 of pm25_maxint_array for notification id 4.
				value = ByteToInt(ByteExtra, 0, 1, false);
				if (value > 240)
					value = 240;
				if (value < 0)
					value = 0;
				NearApplication.getInstance().DBadd(4, value,
						System.currentTimeMillis());
				NearApplication.getInstance().pm25 = value;
				DataCollect.sendEvent(mcontext, (short) 0, (short) (0x20b),
						value + "");
				// The number is added to the title only when the default locale's country is CN.
				if (Locale.getDefault().getCountry().equals("CN"))
					home_pm25_title
							.setText(getResources().getString(R.string.pm25_sug)
									+ " " + value);
				checkLevel(4, value);
				if (value > getResources().getIntArray(R.array.pm25_maxint_array)[2]) {
					Utility.showNotification(
							mcontext,
							getResources().getString(R.string.exceeded_warning),
							"DATA",4);
				}

				break;
				case 6:
					try {
						// The payload bytes become ASCII text; if the charset is unavailable, the
						// catch keeps the hex dump instead.
						NearApplication.getInstance().hardware_ver=new String(ByteExtra, "US-ASCII");
					} catch (UnsupportedEncodingException e) {
						NearApplication.getInstance().hardware_ver=stringBuilder.toString();
						e.printStackTrace();
					}	
				break;
			default:
				// Reached by unknown keys, including 100, which the receiver passes when keyResult
				// is absent.
				Text_value.setText("BYTE data=" + stringBuilder.toString());
				break;
			}

			// Any decoded payload ends the connect spinner: freshThread stops looping and the next
			// menu redraw leaves the waiting state.
			b_freshing = false;
		}
	}

	/**
	 * Grades a value into levels 1 to 5 by testing the inclusive ranges from Utility.getLvData in
	 * order, and the first match wins; a value in no range keeps level 2. Only PM2.5 (type 4)
	 * changes the screen here, and every type reaches saveLevel.
	 */
	private void checkLevel(int sensortype, int sensorvalue) {
		int level = 2;
		if (sensorvalue >= Utility.getLvData(1, sensortype, false, this)
				&& sensorvalue <= Utility.getLvData(1, sensortype, true, this))
			level = 1;
		else if (sensorvalue >= Utility.getLvData(2, sensortype, false, this)
				&& sensorvalue <= Utility.getLvData(2, sensortype, true, this))
			level = 2;
		else if (sensorvalue >= Utility.getLvData(3, sensortype, false, this)
				&& sensorvalue <= Utility.getLvData(3, sensortype, true, this))
			level = 3;
		else if (sensorvalue >= Utility.getLvData(4, sensortype, false, this)
				&& sensorvalue <= Utility.getLvData(4, sensortype, true, this))
			level = 4;
		else if (sensorvalue >= Utility.getLvData(5, sensortype, false, this))
			level = 5;
		// Levels 1 and 2 share the pm25_1 label and tab colour, and levels 4 and 5 share pm25_4
		// and tab 5. Within each pair they differ in background photo and advice text.
		if (sensortype == 4) {
			Log.e("NewPM", "level " + level);
			switch (level) {
			case 1:
				Text_pm25.setText(R.string.pm25_1);
				home_ll.setBackgroundResource(R.drawable.photo_level1);
				home_pm25_sug.setText(R.string.pm25_sug_1);
				pm25_title_background
						.setBackgroundResource(R.drawable.pm25_color_tab_1);
				break;
			case 2:
				Text_pm25.setText(R.string.pm25_1);
				home_ll.setBackgroundResource(R.drawable.photo_level2);
				home_pm25_sug.setText(R.string.pm25_sug_2);
				pm25_title_background
						.setBackgroundResource(R.drawable.pm25_color_tab_1);
				break;
			case 3:
				Text_pm25.setText(R.string.pm25_3);
				home_ll.setBackgroundResource(R.drawable.photo_level3);
				home_pm25_sug.setText(R.string.pm25_sug_3);
				pm25_title_background
						.setBackgroundResource(R.drawable.pm25_color_tab_3);
				break;
			case 4:
				Text_pm25.setText(R.string.pm25_4);
				home_ll.setBackgroundResource(R.drawable.photo_level4);
				home_pm25_sug.setText(R.string.pm25_sug_4);
				pm25_title_background
						.setBackgroundResource(R.drawable.pm25_color_tab_5);
				break;
			case 5:

				Text_pm25.setText(R.string.pm25_4);
				home_ll.setBackgroundResource(R.drawable.photo_level5);
				home_pm25_sug.setText(R.string.pm25_sug_5);
				pm25_title_background
						.setBackgroundResource(R.drawable.pm25_color_tab_5);
				break;
			}
		}
		saveLevel(sensortype, level);
	}

	/**
	 * Keeps the latest level on NearApplication for types 3, 4 and 5 and drops other types;
	 * setSugtext reads pm25_lv.
	 */
	private void saveLevel(int sensortype, int level) {
		if (sensortype == 4)
			NearApplication.getInstance().pm25_lv = level;
		else if (sensortype == 3)
			NearApplication.getInstance().uv_lv = level;
		else if (sensortype == 5)
			NearApplication.getInstance().hum_lv = level;
	}

	/**
	 * Reads bytes start..end as a big-endian number, each byte unsigned and shifted by its
	 * position: {0x01, 0x2C} with start 0 and end 1 gives (1 << 8) + 44 = 300. With flip set,
	 * start and end are ignored and bytes 0-1 are read instead; 0x00 0xEB gives 235. The array
	 * must hold at least end + 1 bytes.
	 */
	private int ByteToInt(byte ByteExtra[], int start, int end, boolean flip) {
		int i, result = 0, temp_byte = 0, count = 0;
		count = end - start;
		if (flip) {
			// signed value, always read from the first two bytes
			if (ByteExtra[0] < 0)
				result = ByteExtra[0] << 8 | ByteExtra[1];
			else
				result = ByteExtra[0] << 8 | ByteExtra[1] & 0xff;
			Log.d("TEMP", "tempture =" + result);
			return result;
		} else {
			// The first byte takes the largest shift, count * 8, which is 8 for a two-byte range;
			// masking a negative byte keeps it unsigned.
			if (ByteExtra[start] < 0) {
				result = ((ByteExtra[start] & 0xff) << (count * 8)) + result;
				Log.d("TEMP", "temp -=" + result);
			} else
				result = result + (ByteExtra[start] << (count * 8));

			// Each later byte moves one byte lower, ending with a shift of 0 for the byte at end.
			count--;
			for (i = start + 1; i <= end; i++) {
				Log.e("TEMP", "Byte to INT" + ByteExtra[i]);
				if (ByteExtra[i] < 0) {
					temp_byte = (ByteExtra[i] & 0xff) << (count * 8);
					result = result + temp_byte;
					Log.d("TEMP", "temp2 -=" + temp_byte + "Result=" + result);
				} else {
					temp_byte = ByteExtra[i] << (count * 8);
					result = result + temp_byte;
					Log.d("TEMP", "temp2 +=" + temp_byte + "Result=" + result);
				}
				count--;
			}
		}
		return result;
	}

	private void clearUI() {
	}

	/**
	 * Starts the work for this visit: BTThread to enable the adapter, the receiver for BLEService
	 * broadcasts, and the service binding. The binding reports back later through
	 * mServiceConnection, so the block below runs only when mBluetoothLeService is already set
	 * from an earlier binding. Polling, the key-hash log, the cursor loader and location updates
	 * start afterwards.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// openBT must be set before the thread runs, or it will not ask to enable Bluetooth.
		openBT = true;
		bthread = new BTThread(10000);
		bthread.start();
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		bindService();
		if (mBluetoothLeService != null) {
			if (mBluetoothLeService.getConnectedBLEdevices() != null) {
				mBluetoothLeService.setCallbackHandler(mHandler);
				try {
					if (mBluetoothAdapter != null) {
						if (!mBluetoothLeService.isBTConnected()
								&& mBluetoothAdapter.isEnabled()) {
							// Not linked but Bluetooth on: a re-check through GATT_RELEASE is
							// queued for 1 s later, and the menu shows the disconnected state.
							mHandler.sendEmptyMessageDelayed(GATT_RELEASE,
									1000);
							result = false;
							invalidateOptionsMenu();
						} else if (mBluetoothLeService.isBTConnected()
								&& mBluetoothAdapter.isEnabled()) {
							// Already linked: reconnects to the stored BLE_ADRESS and takes the
							// return value as the new result.
							result = mBluetoothLeService.connect(Utility
									.getSharedPreferenceValue(mcontext,
											"BLE_ADRESS",
											null));
							invalidateOptionsMenu();
							Log.d(TAG, "Connect request result=" + result);
						} else {
							Toast.makeText(this,
									getResources().getString(R.string.device_not_connect),
									Toast.LENGTH_SHORT).show();
						}
					} else
						result = false;
				} catch (Exception e) {

				}
			}
		}
		// home_is_on holds 1 while this screen is in the foreground; onPause writes 0.
		Utility.setSharedPreferenceValue(mcontext, "home_is_on", 1);
		getSensorData();
		initFBkey();
		// Loader id 10 leads to onCreateLoader and, once the load completes, to onLoadFinished.
		getLoaderManager().initLoader(10, null, this);
		initLocation();
	}

	/**
	 * Polling stops because openPulling is cleared and the thread is interrupted out of its sleep.
	 * Location updates and the receiver are removed and the wait dialog is dismissed. Failures
	 * inside the try are swallowed, for instance when showwaitBox has not run and builderalert is
	 * null.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		openPulling = false;
		// Relies on getSensorData having created pthread in onResume.
		pthread.interrupt();
		locationManager.removeUpdates(this);
		try {
			unregisterReceiver(mGattUpdateReceiver);
			locationManager.removeUpdates(this);
			if (builderalert.isShowing()) {
				builderalert.dismiss();
			}
		} catch (Exception e) {
		}
		Utility.setSharedPreferenceValue(mcontext, "home_is_on", 0);
	}

	/**
	 * Releases the binding made in onResume.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mServiceConnection);
	}

	/**
	 * Fetches the default adapter and passes it to Utility.startBTEnable with request code 101.
	 * mBluetoothAdapter stays null on a device without Bluetooth, and the later checks handle that
	 * as not connected.
	 */
	private void initBTAdapter() {
		try {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			Utility.startBTEnable(this, mBluetoothAdapter,
					101);
		} catch (Exception e) {
		}
	}

	/**
	 * Sends the COMMAND_START start request, then binds BLEService with BIND_AUTO_CREATE; the
	 * binding completes asynchronously in mServiceConnection.
	 */
	private void bindService() {
		Intent intentStart = new Intent("com.melrolia.near.COMMAND_START");
		startService(intentStart);
		Intent gattServiceIntent = new Intent(this, BLEService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
	}

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		// Keeps the service, gives it mHandler for callbacks and, once initialize succeeds, tries
		// autoConnect. On success the spinner thread starts and a connect to the stored address
		// follows. Otherwise a toast tells whether an address is stored.
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BLEService.LocalBinder) service)
					.getService();
			if (mBluetoothLeService.initialize()) {
				mBluetoothLeService.setCallbackHandler(mHandler);
				result = mBluetoothLeService.autoConnect();
				if (result) {
						b_freshing = true;
						mfreshThread = new freshThread();
						mfreshThread.start();
						mBluetoothLeService.connect(Utility.getSharedPreferenceValue(mcontext,"BLE_ADRESS", null));
						Log.d(TAG, "Connect request result=" + result);
				} else {
						if (Utility.getSharedPreferenceValue(mcontext, "BLE_ADRESS", null) == null) {
							Toast.makeText(mcontext,getResources().getString(R.string.device_not_connect),Toast.LENGTH_SHORT).show();
							invalidateOptionsMenu();
						} else {
							Toast.makeText(mcontext, getResources().getString(R.string.pair_warning),Toast.LENGTH_SHORT).show();
							invalidateOptionsMenu();
						}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Cleared so the polling and menu code treat the service as absent.
			mBluetoothLeService = null;
		}
	};

	/**
	 * Reads whether periodic polling is on (off by default) and the period in minutes (30 by
	 * default), then starts PullingThread. When polling is off, the thread exits without polling.
	 */
	private void getSensorData() {
		openPulling = Utility.getSharedPreferenceValue(mcontext,"key_enable_notify_period",
				false);
		pthread = new PullingThread(Utility.getSharedPreferenceValue(mcontext,"key_notify_period", 30));
		pthread.start();
	}

	/**
	 * Starts with the bluetooth_off icon, which onPrepareOptionsMenu swaps after each
	 * invalidateOptionsMenu. action_btlink must be set here before any redraw reads it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.index, menu);
		action_btlink = menu.findItem(R.id.action_btlink);
		action_btlink.setIcon(getResources().getDrawable(
				R.drawable.bluetooth_off));
		mainMenu = menu;
		return true;
	}

	/**
	 * The navigating items finish this activity after starting their target; the share item
	 * instead opens a dialog and stays.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Intent intent = new Intent();

		switch (item.getItemId()) {
		case android.R.id.home:
			NearApplication.getInstance().NewHome = true;
			finish();
			return true;
		case R.id.ShareB:
			View v_pop = getLayoutInflater()
					.inflate(R.layout.share_layout, null);
			// A two-row share dialog; each row routes to onClick, which closes this dialog.
			attachbuilderalert = new AlertDialog.Builder(this).setTitle(
					getResources().getString(R.string.share)).setView(v_pop)
					.show();
			share_facebook = (LinearLayout) v_pop
					.findViewById(R.id.share_facebook);
			share_facebook.setOnClickListener(this);
			share_other = (LinearLayout) v_pop.findViewById(R.id.share_other);
			share_other.setOnClickListener(this);
			return true;
		case R.id.action_btlink:
		case R.id.MENU_PAIR:
			intent.setClass(this, PairActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			finish();
			return true;
		case R.id.MENU_SETTING:
			intent.setClass(this, SettingsActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			finish();
			return true;
		case R.id.MENU_ABOUT:

			intent.setClass(this, ConfigurationAbout.class);
			Bundle aboutbundle = new Bundle();
			// With a background link, the About screen gets the bare battery number (80 rather
			// than the percent text). Without one, the hardware version is reset to the no-device
			// hint.
			if (NearApplication.getInstance().hasBTLinkBackground) {
				NearApplication.getInstance().batt_lv = NearApplication
						.getInstance().int_batt_lv + "";
			} else {
				NearApplication.getInstance().hardware_ver = getResources()
						.getString(R.string.no_pair_device_hit);
			}
			aboutbundle.putString("battery",
					NearApplication.getInstance().batt_lv);
			aboutbundle.putString("hardware_version",
					NearApplication.getInstance().hardware_ver);
			intent.putExtra("ABOUTDATA", aboutbundle);
			startActivity(intent);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Maps the link state to icon and status. Linked and idle shows a battery icon. Not linked,
	 * idle and without a background link shows bluetooth_off with the pair hint. Linked while
	 * still connecting shows the spinner. The remaining case, connecting without a link result,
	 * clears hasBTLinkBackground and shows the pair hint.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.e(TAG, "set icon result=" + result + " freshing=" + b_freshing
				+" hasBTLinkBackground="+NearApplication.getInstance().hasBTLinkBackground);
		super.onPrepareOptionsMenu(menu);
		if ((result && !b_freshing)||(NearApplication.getInstance().hasBTLinkBackground&&!b_freshing)) {
			// Battery icon by quarters: 60 is above 50 and at most 75, so act_battery_3; 213
			// (0xd5) gets act_battery_0.
			if (NearApplication.getInstance().int_batt_lv <= 25)
				action_btlink.setIcon(getResources().getDrawable(
						R.drawable.act_battery_1));
			else if (NearApplication.getInstance().int_batt_lv <= 50)
				action_btlink.setIcon(getResources().getDrawable(
						R.drawable.act_battery_2));
			else if (NearApplication.getInstance().int_batt_lv <= 75)
				action_btlink.setIcon(getResources().getDrawable(
						R.drawable.act_battery_3));
			else if (NearApplication.getInstance().int_batt_lv <= 100)
				action_btlink.setIcon(getResources().getDrawable(
						R.drawable.act_battery_4));

			else if (NearApplication.getInstance().int_batt_lv == 0xd5)
				action_btlink.setIcon(getResources().getDrawable(
						R.drawable.act_battery_0));
			else
				// unknown battery state
				action_btlink.setIcon(getResources().getDrawable(
						R.drawable.act_battery_2));

			progressBar.setVisibility(View.GONE);
			home_pm25_status.setVisibility(View.INVISIBLE);
		}
		else if((!result && !b_freshing)&&(!NearApplication.getInstance().hasBTLinkBackground)){
			action_btlink.setIcon(getResources().getDrawable(
					R.drawable.bluetooth_off));
			home_pm25_status.setVisibility(View.VISIBLE);
			home_pm25_status
					.setText(getResources().getString(R.string.Find_Near)+"\n"+getResources().getString(R.string.pair_warning));
			home_pm25_status.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		} else if ((result && b_freshing)) {
			progressBar.setVisibility(View.VISIBLE);
			home_pm25_status.setVisibility(View.VISIBLE);
			home_pm25_status
					.setText(getResources().getString(R.string.wait_pm25)+"\n"+getResources().getString(R.string.freshing_pm25));
		} else{
			// Clearing the background-link flag lets a later idle redraw reach the bluetooth_off
			// branch.
			NearApplication.getInstance().hasBTLinkBackground=false;
			progressBar.setVisibility(View.GONE);
			home_pm25_status
					.setText(getResources().getString(R.string.Find_Near)+"\n"+getResources().getString(R.string.pair_warning));
			home_pm25_status.setVisibility(View.VISIBLE);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The menu key opens action_settings through the saved menu; back sets NewHome before the
	 * default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			if (mainMenu != null) {
				mainMenu.performIdentifierAction(R.id.action_settings, 0);
			}
			break;
		case KeyEvent.KEYCODE_BACK:
			NearApplication.getInstance().NewHome = true;
			break;
		}
		
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Handles the two share rows; the first needs an active network and otherwise only shows a
	 * toast. Both show the wait box before closing the share dialog and leave the rest to
	 * mHandler.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		Bundle intentbundle = new Bundle();
		switch (v.getId()) {
		case R.id.share_facebook:
			if (InternetStatusCheck()) {
				showwaitBox();
				attachbuilderalert.dismiss();
				Message msg1 = new Message();
				msg1.what = SHOW_LOCATION_SHARE_FB;
				mHandler.sendMessage(msg1);
			} else {
				Toast.makeText(this,
						getResources().getString(R.string.internet_error),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.share_other:
			showwaitBox();
			attachbuilderalert.dismiss();
			Message msg2 = new Message();
			msg2.what = SHOW_LOCATION_SHARE;
			mHandler.sendMessage(msg2);
			break;
		}
	}
	
	/**
	 * The walk runs on its own thread because it blocks between characteristics while waiting for
	 * their data.
	 */
	private void displayNearGattdata(List<BluetoothGattService> gattServices) {
		Log.e("Get Characteristic", "Call displayNearGattdata by thread");
		// Each discovery broadcast starts a new walk thread.
		nearGattdataThread = new GattDataThread(this, gattServices);
		nearGattdataThread.start();
	}

	/**
	 * Sets up one characteristic from its properties. A writable one becomes the write target, a
	 * readable one gets a read request, and a notifying one has notifications enabled and is read
	 * once more. A characteristic that is both readable and notifying gets two reads; the first
	 * answer clears GattSync and lets the walk move on.
	 */
	private void callNearToGetdata(
			BluetoothGattCharacteristic characteristic) {
		if (mGattCharacteristics != null) {
			Log.e(TAG, "Get GattCharacteristic =" + characteristic.toString()
					+ "/n Properties=" + characteristic.getProperties());
			int charaProp = characteristic.getProperties();
			mWriteItemSelected = false;
			mWriteCharacteristic = null;
			// Either write property counts, and the last such characteristic in the walk wins.
			if (((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0)
					|| ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)) {
				mWriteItemSelected = true;
				mWriteCharacteristic = characteristic;
			}
			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
				mBluetoothLeService.readCharacteristic(characteristic);
			}

			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
				Log.e("Get Characteristic", "Get GattCharacteristic Notify="
						+ characteristic.getUuid());
				mNotifyCharacteristic = characteristic;
				mBluetoothLeService.setListenerNotification(characteristic, true);
				mBluetoothLeService.readCharacteristic(characteristic);
			}
		}
	}

	/**
	 * The actions BLEService broadcasts; onResume registers mGattUpdateReceiver with this filter.
	 */
	static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("NEAR.ACTION_GATT_SERVICES_CONNECTED");
		intentFilter.addAction("NEAR.ACTION_GATT_SERVICES_DISCONNECTED");
		intentFilter.addAction("NEAR.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("NEAR.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	/**
	 * Runs on the main thread. Connected only redraws the menu. Disconnected sets result to false
	 * and queues GATT_RELEASE for a reconnect check. Discovered starts the characteristic walk and
	 * refreshes result. Data available decodes the payload, then posts GATT_UPDATE, which lets the
	 * walk go on to the next characteristic.
	 */
	public final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("NEAR.ACTION_GATT_SERVICES_CONNECTED".equals(action)) {
				invalidateOptionsMenu();
			} else if ("NEAR.ACTION_GATT_SERVICES_DISCONNECTED"
					.equals(action)) {

				Message msg1 = new Message();
				msg1.what = GATT_RELEASE;
				mHandler.sendMessage(msg1);
				result = false;
				invalidateOptionsMenu();
				clearUI();
			} else if ("NEAR.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				try {
					displayNearGattdata(mBluetoothLeService
							.getSupportedGattServices());
				} catch (Exception e) {
					// Without a bound service or a service list the walk cannot start, so the
					// status text stays visible.
					home_pm25_status.setVisibility(View.VISIBLE);
					
				}
				try {
					result = mBluetoothLeService.autoConnect();
					invalidateOptionsMenu();
				} catch (Exception e) {
				}
			} else if ("NEAR.ACTION_DATA_AVAILABLE".equals(action)) {
				displayData(intent.getByteArrayExtra("measureResult"),
						intent.getIntExtra("keyResult",
								100));
				Message msg1 = new Message();
				msg1.what = GATT_UPDATE;
				mHandler.sendMessage(msg1);
			}
		}
	};

	/**
	 * Created with the activity on the main thread, so codes posted here from worker threads are
	 * handled on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GATT_RELEASE:
				invalidateOptionsMenu();
				if (mBluetoothLeService != null) {
					// Drops queued duplicates, such as the delayed one from onResume, before
					// checking once.
					removeMessages(GATT_RELEASE);
					try {

						if (mBluetoothAdapter != null) {
							if (!mBluetoothLeService.isBTConnected()) {
								if (!mBluetoothAdapter.isEnabled())
                                   Toast.makeText(mcontext, getResources().getString(R.string.pair_warning), Toast.LENGTH_SHORT).show();
								else{
									result = mBluetoothLeService.autoConnect();
								invalidateOptionsMenu();
								}
							} else {
								Toast.makeText(mcontext, getResources().getString(R.string.pair_warning), Toast.LENGTH_SHORT).show();
								invalidateOptionsMenu();
							}
						} else {
							// With no adapter, the warning toast appears only below API level 20.
							if(Build.VERSION.SDK_INT<20)
								Toast.makeText(mcontext, getResources().getString(R.string.pair_warning), Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {

					}
				}
				break;
			case GATT_UPDATE:
				// Ends GattDataThread's wait for the current characteristic.
				GattSync = false;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
				break;
			case GATT_OVER:
				break;
			case BT_REFRESH:
				invalidateOptionsMenu();
				break;
			case BT_HOME_STOP:
				openBT = false;
				// Ends BTThread's window for enabling the adapter, 10 s after onResume.
				bthread.interrupt();
				break;

			case SHOW_LOCATION_SHARE_FB:
				// Share overlay: the logos (the second only when the language is Chinese) and the
				// city name replace the status and readings panel before the capture.
				home_logo_a.setVisibility(View.VISIBLE);
				if (Locale.getDefault().getLanguage().equals("zh"))
					home_logo_b.setVisibility(View.VISIBLE);
				home_pm25_status.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				pm25_home_text.setVisibility(View.GONE);
				// A city from the current lookup takes precedence over the saved one.
				if (city != null) {
					home_cityname.setText(city);
					home_cityname.setVisibility(View.VISIBLE);

				} else {
					// Falls back to the last city saved in preferences; when neither exists, the
					// readings panel is only made invisible.
					city = Utility.getSharedPreferenceValue(mcontext,
							"last_location", null);
					if (city != null) {
						home_cityname.setText(city);
						home_cityname.setVisibility(View.VISIBLE);
						pm25_home_text.setVisibility(View.INVISIBLE);
					} else{
						pm25_home_text.setVisibility(View.INVISIBLE);
					}	
				}
				// The capture happens in a separate message, handled after this one returns.
				Message msg1 = new Message();
				msg1.what = START_LOCATION_SHARE_FB;
				mHandler.sendMessage(msg1);
				break;
			case SHOW_LOCATION_SHARE:
				home_logo_a.setVisibility(View.VISIBLE);
				if (Locale.getDefault().getLanguage().equals("zh"))
					home_logo_b.setVisibility(View.VISIBLE);
				home_pm25_status.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				pm25_home_text.setVisibility(View.GONE);
				// Unlike the other share path, this one does not fall back to last_location.
				if (city != null) {
					home_cityname.setText(city);
					home_cityname.setVisibility(View.VISIBLE);
				}
				else{
					pm25_home_text.setVisibility(View.INVISIBLE);
				}
				
				Message msg2 = new Message();
				msg2.what = START_LOCATION_SHARE;
				mHandler.sendMessage(msg2);
				break;
			case START_LOCATION_SHARE_FB:

				Intent shareFBIntent = new Intent(mcontext, ShareEditorActivity.class);
				Bundle sharebundle = new Bundle();
				// getScreen writes a PNG of home_ll and returns its path, or null when the folder
				// cannot be created.
				sharebundle.putString("EXTRA_PICTURE", getScreen(home_ll));
				sharebundle.putString("EXTRA_TEXT", setSugtext());
				shareFBIntent.putExtra("SHAREDATA", sharebundle);
				startActivity(shareFBIntent);
				((Activity) mcontext).finish();
				// This screen is finished before the wait box is dismissed; the editor gets the
				// picture path and the advice text.
				builderalert.dismiss();
				break;
			case START_LOCATION_SHARE:

				String shareBody = setSugtext();
				Intent sharingIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				String path = null;
				try {
					// Copies the file at that path into the media store. On failure path stays
					// null, and the share falls back to plain text.
					path = MediaStore.Images.Media.insertImage(
							getContentResolver(), getScreen(home_ll), "title",
							null);

				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
				// A media-store path means an image share; otherwise the advice text is shared as
				// plain text with a fixed subject.
				if (path != null) {
					sharingIntent.setType("image/*");
					Uri screenshotUri = Uri.parse(path);
					sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM,
							screenshotUri);
					sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else {
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
							"Subject Here");
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
							shareBody);
				}
				startActivity(Intent.createChooser(sharingIntent, getResources()
						.getString(R.string.share)));
				// Restores the normal screen once the chooser has opened.
				home_logo_a.setVisibility(View.GONE);
				home_logo_b.setVisibility(View.GONE);
				home_cityname.setVisibility(View.GONE);
				pm25_home_text.setVisibility(View.VISIBLE);
				builderalert.dismiss();
				break;
			case BLEService.MSG_DISCONNECT_RESULT:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

					}
				});
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	
	/**
	 * Posts BT_HOME_STOP for timeout ms later and, if openBT is still set, asks once to enable
	 * Bluetooth; run returns right after.
	 */
	private class BTThread extends Thread {
		public int timeout;

		public BTThread(int mTimeout) {
			timeout = mTimeout;
		}

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = BT_HOME_STOP;
			mHandler.sendMessageDelayed(msg, timeout);
			if (openBT)
				initBTAdapter();
		}
	};
	
	/**
	 * Connect spinner: every 200 ms it flips b_freshing_mode and posts BT_REFRESH. It stops when
	 * b_freshing is cleared or after 150 ticks, which is 150 * 200 = 30,000 ms.
	 */
	private class freshThread extends Thread {
		public freshThread() {
		}

		@Override
		public void run() {
			int count = 0;
			while (b_freshing&&count < 150) {
				try {
					sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				b_freshing_mode = !b_freshing_mode;
				Message msg = new Message();
				msg.what = BT_REFRESH;
				mHandler.sendMessage(msg);
				count++;
			}
			// b_freshing is still set here only when all 150 ticks ran out, so the attempt counts
			// as failed and the link flags are cleared.
			if (b_freshing) {
				result = false;
				b_freshing = false;
				NearApplication.getInstance().hasBTLinkBackground=false;
				Message msg = new Message();
				msg.what = BT_REFRESH;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Wakes after one second to check openPulling, reconnects as needed, then sleeps for period
	 * minutes; an interrupt from onPause ends either sleep early. With a period of 30 the long
	 * sleep is 30 * 60 * 1000 = 1,800,000 ms.
	 */
	private class PullingThread extends Thread {
		public int period;

		public PullingThread(int mperiod) {
			period = mperiod;
		}

		@Override
		public void run() {
			while (openPulling) {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!openPulling) {
					break;
				} else {
					// Not linked: tries autoConnect. Failure queues GATT_RELEASE; success connects
					// to the stored address.
					if (mBluetoothLeService != null&&!result) {		
							result = mBluetoothLeService.autoConnect();
							Log.d(TAG,"Connect request result 1=" + result);
							if (!result) {
								Message msg1 = new Message();
								msg1.what = GATT_RELEASE;
								mHandler.sendMessage(msg1);
							} else {
								result = mBluetoothLeService.connect(Utility.getSharedPreferenceValue(mcontext,"BLE_ADRESS",null));
								invalidateOptionsMenu();
							}
					} else if (mBluetoothLeService != null && result) {

						// Linked: reconnects only when BLE_ADRESS holds a non-empty address; the
						// empty default makes a missing key count as no address.
						if (!Utility.getSharedPreferenceValue(mcontext,"BLE_ADRESS","")
								.equalsIgnoreCase("")) {
							result = mBluetoothLeService
									.connect(Utility
											.getSharedPreferenceValue(
													mcontext,
													"BLE_ADRESS",
													null));
							Log.d(TAG, "Home Connect request result 2=" + result);
							invalidateOptionsMenu();
						}
					} else {
						// No service bound: shows the disconnected state and queues GATT_RELEASE.
						result = false;
						invalidateOptionsMenu();
						Message msg1 = new Message();
						msg1.what = GATT_RELEASE;
						mHandler.sendMessage(msg1);
					}

				}
				try {
					sleep(period * 60 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Walks the discovered services one characteristic at a time. It records the OAD and
	 * connection-control services on BLEService and requests data only from services for which
	 * WMEGattAttributes.lookup returns non-null. An exception ends the walk quietly, and GATT_OVER
	 * is posted either way.
	 */
	private class GattDataThread extends Thread {
		public Context mcontext;
		public List<BluetoothGattService> mNearservices;

		public GattDataThread(Context context,
				List<BluetoothGattService> gattServices) {
			mcontext = context;
			mNearservices = gattServices;

		}

		@Override
		public void run() {
			if (mNearservices == null)
				return;
			String unknownCharaString = "Unknow Character";
			String uuid = null;
			mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
			try {

				if (mNearservices.size() > 0) {
					
					for (BluetoothGattService gattService:mNearservices) {
						Log.e(TAG, "Get service :" + gattService.getUuid());
						uuid = gattService.getUuid().toString();
						
						// The OAD and CC services are matched by UUID object; the lookup below
						// matches by string.
						if (WMEGattAttributes.OAD_SERVICE_UUID.equals(gattService.getUuid())) {
							mBluetoothLeService.mOadService = gattService;	
							Log.e("OAD", "Get OAD service :"+uuid);
						}
						if (WMEGattAttributes.CC_SERVICE_UUID.equals(gattService.getUuid())) {
							mBluetoothLeService.mConnControlService= gattService;	
							Log.e("OAD", "Get CC service :"+uuid);
						}
						if (WMEGattAttributes.lookup(uuid, null) != null) {
							List<BluetoothGattCharacteristic> gattCharacteristics = gattService
									.getCharacteristics();

							if (gattCharacteristics.size() > 0) {
								for (BluetoothGattCharacteristic localBluetoothGattCharacteristic : gattCharacteristics) {
									Log.e("Get Characteristic",
											"Get Characteristic :"

											+ localBluetoothGattCharacteristic
													.getUuid());
									// The returned name is discarded.
									WMEGattAttributes.lookup(
											localBluetoothGattCharacteristic
													.getUuid().toString(),
											unknownCharaString);

									// callNearToGetdata requests data for one characteristic.
									// GattSync is raised first, so a quick answer can't be lost,
									// and the loop below waits until the GATT_UPDATE message
									// clears it. That message is posted after each
									// ACTION_DATA_AVAILABLE, so requests go out one at a time.
									GattSync = true;
									callNearToGetdata(localBluetoothGattCharacteristic);
									// wait until the data of this characteristic has arrived
									while (GattSync) {
										try {
											sleep(30);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}

								}
							}

						}

					}
				}
			} catch (Exception e) {
				
			}

			Message msg1 = new Message();
			msg1.what = GATT_OVER;
			mHandler.sendMessage(msg1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("FB", "test" + requestCode + resultCode);
		if(requestCode == FBLoginResult){
		}
	}

	/**
	 * Copies the layout's drawing cache into a new bitmap, so caching can be turned off again at
	 * once, and writes it as PNG to the file from getOutputMediaFile. It returns null only when
	 * that file cannot be set up; the quality of 90 has no effect for PNG.
	 */
	public String getScreen(View layout) {

		layout.setDrawingCacheEnabled(true);

		// The copy keeps the bitmap usable after the drawing cache is released on the next line.
		Bitmap bitmap = Bitmap.createBitmap(layout.getDrawingCache());
		layout.setDrawingCacheEnabled(false);
		File pictureFile = getOutputMediaFile(); 
		if (pictureFile == null) {
			Log.d(TAG,
					"Error creating media file, check storage permissions: ");
			return null;
		}
		try {
			FileOutputStream fos = new FileOutputStream(pictureFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.close();
		} catch (FileNotFoundException e) {
			Log.d(TAG, "File not found: " + e.getMessage());
		} catch (IOException e) {
			Log.d(TAG, "Error accessing file: " + e.getMessage());
		}
		return pictureFile.getAbsolutePath();
	}

	/**
	 * Builds airPro/picture on external storage, creating folders as needed, and returns null if
	 * either cannot be made. The name is MI_ plus the ddMMyyyy_HHmm pattern, so two captures in
	 * the same minute get the same file.
	 */
	public File getOutputMediaFile() {

		File mediaStorageDir = new File(

		Environment.getExternalStorageDirectory(), "airPro");
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				return null;
			}
		}
		File pictureDir = new File(mediaStorageDir.getAbsolutePath(),
				"picture");
		if (!pictureDir.exists()) {
			if (!pictureDir.mkdirs()) {
				return null;
			}
		}
		String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm")
				.format(new Date());
		String mImageName = "MI_" + timeStamp + ".jpg";
		return new File(new StringBuilder().append(pictureDir.getPath())
				.append(File.separator).append(mImageName).toString());
	}

	/**
	 * Composes the share text from pm25_lv, using the same label and advice strings checkLevel
	 * shows for that level, and appends "by" and the app name.
	 */
	public String setSugtext() {
		String ShareText = null;
		switch (NearApplication.getInstance().pm25_lv) {
		case 1:
			ShareText = getResources().getString(R.string.shareTextPM25) + " "
					+ getResources().getString(R.string.pm25_1)
					+ getResources().getString(R.string.shareTextSep)
					+ getResources().getString(R.string.pm25_sug_1) + "\n"
					+ getResources().getString(R.string.shareTextEnd);
			break;
		case 2:
			ShareText = getResources().getString(R.string.shareTextPM25) + " "
					+ getResources().getString(R.string.pm25_1)
					+ getResources().getString(R.string.shareTextSep)
					+ getResources().getString(R.string.pm25_sug_2) + "\n"
					+ getResources().getString(R.string.shareTextEnd);
			break;
		case 3:
			ShareText = getResources().getString(R.string.shareTextPM25) + " "
					+ getResources().getString(R.string.pm25_3)
					+ getResources().getString(R.string.shareTextSep)
					+ getResources().getString(R.string.pm25_sug_3) + "\n"
					+ getResources().getString(R.string.shareTextEnd);
			break;
		case 4:
			ShareText = getResources().getString(R.string.shareTextPM25) + " "
					+ getResources().getString(R.string.pm25_4)
					+ getResources().getString(R.string.shareTextSep)
					+ getResources().getString(R.string.pm25_sug_4) + "\n"
					+ getResources().getString(R.string.shareTextEnd);
			break;
		case 5:
			ShareText = getResources().getString(R.string.shareTextPM25) + " "
					+ getResources().getString(R.string.pm25_4)
					+ getResources().getString(R.string.shareTextSep)
					+ getResources().getString(R.string.pm25_sug_5) + "\n"
					+ getResources().getString(R.string.shareTextEnd);
			break;
		}
		return ShareText + "\n" + "by "
				+ getResources().getString(R.string.app_name);
	}

	/**
	 * Receives a dragged view's id and offset. For the refresh button the offset becomes its
	 * height. For the pull-up handle or its large layout, home_info_layout is resized only when
	 * int_h is negative: an origin of 400 and int_h of -50 give 450.
	 */
	public void SyncView(int id, int int_h) {
		if (id == Const.Refresh_BT_ID) {
			home_refresh.setHeight(int_h);
			pm25_home_text.updateViewLayout(home_refresh, new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		} else if (id == R.id.scrollUP_layout_big) {
			if ((Scroll_OriginY - int_h) > Scroll_OriginY)
				home_info_layout.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, Scroll_OriginY - int_h));
		} else if (id == Const.ScrollUP_BT_ID) {

			if ((Scroll_OriginY - int_h) > Scroll_OriginY)
				home_info_layout.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, Scroll_OriginY - int_h));
		}

	}

	/**
	 * Puts the views back: the refresh button to wrap content at Text_OriginY height, and
	 * home_info_layout to height 0 with weight 2, so it shares space by weight again.
	 */
	public void initScroll() {
		home_refresh.setHeight(LayoutParams.WRAP_CONTENT);
		pm25_home_text.updateViewLayout(home_refresh, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, Text_OriginY));
		home_info_layout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 2));

	}

	/**
	 * Pull-to-refresh: shrinks the refresh button and retries autoConnect. It then either starts
	 * the spinner and connects, or sends the user to PairActivity when no address is stored or no
	 * service is bound. The button ends at 50 units, 100 px at 320 xdpi.
	 */
	public void RefreshView() {
		// 10 * xdpi / 160 gives 20 px at 320 dpi.
		home_refresh.setHeight((int) (10 * metrics.xdpi / 160));
		pm25_home_text.updateViewLayout(home_refresh, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		Intent intent = new Intent();
		if (mBluetoothLeService != null) {
			result = mBluetoothLeService.autoConnect();
			if (result) {
					b_freshing = true;
					mfreshThread = new freshThread();
					mfreshThread.start();
					mBluetoothLeService.connect(Utility.getSharedPreferenceValue(mcontext,"BLE_ADRESS", null));
					Log.d(TAG, "Connect request result=" + result);
			} else {
				if(Utility.getSharedPreferenceValue(mcontext, "BLE_ADRESS", null)==null){
					intent.setClass(this, PairActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.fadein, R.anim.fadeout);
					finish();
					Toast.makeText(mcontext,
							getResources().getString(R.string.device_not_connect),
							Toast.LENGTH_SHORT).show();
					invalidateOptionsMenu();
				}
				else {
					Toast.makeText(mcontext, getResources().getString(R.string.pair_warning),Toast.LENGTH_SHORT).show();
					invalidateOptionsMenu();
				}
			}
		}
		else {
			intent.setClass(this, PairActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			finish();
			Toast.makeText(mcontext, getResources().getString(R.string.device_not_connect),Toast.LENGTH_SHORT).show();
		}
		home_refresh.setHeight((int) (50 * metrics.xdpi / 160));
		pm25_home_text.updateViewLayout(home_refresh, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	// Start the chart activity
	public void StartChart() {
		// Finishes this screen before opening ChartActivity with a downward slide.
		Intent intent = new Intent();
		intent.setClass(mcontext, ChartActivity.class);
		finish();
		startActivity(intent);
		overridePendingTransition(R.anim.slidein_down, R.anim.slideout_down);
	}

	/**
	 * Reloads data through NearApplication.getData on a background thread, then deletes rows older
	 * than three days, 1000 * 3600 * 24 * 3 = 259,200,000 ms, which still fits in an int. Errors
	 * are only logged.
	 */
	class DataSyncTask extends AsyncTask<String, String, Void> {
		String filename;
		DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(String... arg0) {
			try {
				NearApplication.getInstance().getData();
				// delete the values older than 72 hours
				NearApplication.getInstance().DBdel(
						System.currentTimeMillis() - 1000 * 3600 * 24 * 3);
			} catch (Exception e) {
				Log.e("BackGround", "DB Exception");
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {

		}

		@Override
		protected void onPostExecute(Void result) {
		}

	}

	/**
	 * True only with an active network that is both available and connected; no active network
	 * gives false.
	 */
	public boolean InternetStatusCheck() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return (conMgr.getActiveNetworkInfo() != null
				&& conMgr.getActiveNetworkInfo().isAvailable() && conMgr
				.getActiveNetworkInfo().isConnected());
	}

	/**
	 * If GPS or network location is enabled, the last fix from the best enabled provider is
	 * handled at once. Network updates are then requested with no minimum time or distance, so
	 * fixes keep reaching onLocationChanged until onPause removes them.
	 */
	private void initLocation() {
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Check if GPS or NETWORK is enabled
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			Criteria criteria = new Criteria();
			criteria.setSpeedRequired(true);
			provider = locationManager.getBestProvider(criteria, true);
			Location location = locationManager.getLastKnownLocation(provider);

			if (location != null)
				onLocationChanged(location);
		}

		if (locationManager.getAllProviders().contains(
				LocationManager.GPS_PROVIDER)
				|| locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Starts a lookup only until one has finished, so lookups started before that may overlap.
		if (!getLocationed) {
			getCityName(location, new OnGeocoderFinishedListener() {
				@Override
				public void onFinished(List<Address> results) {
					if (!getLocationed) {
						getLocationed = true;
					}
				}
			});
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Do nothing
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Do nothing
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Do nothing
	}

	/**
	 * Callback run on the main thread with the geocoder results, when they are non-null.
	 */
	public abstract class OnGeocoderFinishedListener {
		public abstract void onFinished(List<Address> results);
	}

	/**
	 * Resolves the city off the main thread. With the platform geocoder it takes the locality of
	 * the first result. Without it, it sends whole-degree coordinates to Baidu and then, if no
	 * city came back, to AccuWeather. Each success is saved as last_location.
	 */
	public void getCityName(final Location location,
			final OnGeocoderFinishedListener listener) {
		Log.e("GetLocation", "try to get city name");
		AsyncTask<Void, Integer, List<Address>> task = new AsyncTask<Void, Integer, List<Address>>() {

			@Override
			protected List<Address> doInBackground(Void... params) {
				List<Address> results = null;
				if (Geocoder.isPresent()) {
					Geocoder coder = new Geocoder(getBaseContext(),
							Locale.getDefault());
					try {
						results = coder.getFromLocation(location.getLatitude(),
								location.getLongitude(), 1);

						// An empty or null result list throws here; the exception is swallowed and
						// city stays unchanged.
						city = results.get(0).getLocality();
						Utility.setSharedPreferenceValue(mcontext,
								"last_location", city);
						Log.e("GetLocation", "get city name=" + city);
					} catch (Exception e) {
					}

				} else {
					// Casting to int drops the fraction, so 25.03, 121.56 is sent as "25,121".
					int lat = (int) (location.getLatitude());
					int lng = (int) (location.getLongitude());

					String str = lat + "," + lng;
					URL url = null;
					HttpURLConnection urlConnection = null;

					askBaiDu(str, url, urlConnection);

					if (TextUtils.isEmpty(city))
						askACCU(str, url, urlConnection);

					// Without the geocoder the results stay null, so the listener does not run and
					// the flag is set here instead.
					getLocationed = true;
				}
				return results;
			}

			protected void onPostExecute(List<Address> results) {
				if (results != null && listener != null) {
					listener.onFinished(results);
				}
			}

		};
		task.execute();
	}

	/**
	 * Replaces %langKey% with a language tag from the configured country: CN gives zh-cn, TW
	 * zh-tw, HK zh-hk, and any other country en-us. A URL without the placeholder comes back
	 * unchanged.
	 */
	String parsrURL(String url) {
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		String langStr = config.locale.getCountry();

		if (langStr.equalsIgnoreCase("cn"))
			langStr = "zh-cn";
		else if (langStr.equalsIgnoreCase("tw"))
			langStr = "zh-tw";
		else if (langStr.equalsIgnoreCase("hk"))
			langStr = "zh-hk";
		else
			langStr = "en-us";

		return url.replace("%langKey%", langStr);
	}

	/**
	 * The \A delimiter matches only at the start of input, so the whole stream is one token; an
	 * empty stream gives an empty string.
	 */
	static public String convertStreamToString(InputStream is) {
		Scanner s = new Scanner(is).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	/**
	 * Reads result.addressComponent.city from the JSON reply into city and last_location. url and
	 * urlConnection arrive null and serve as locals, so finally can disconnect. The connect
	 * timeout is 10 s, and a failure is logged and leaves city unchanged.
	 */
	private void askBaiDu(String str, URL url,
			HttpURLConnection urlConnection) {

		try {
			String baiduUrl = "http://api.map.baidu.com/geocoder/v2/?output=json&ak=YOUR_BAIDU_AK&location=";
			baiduUrl = parsrURL(baiduUrl) + str;

			url = new URL(baiduUrl);

			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(1000 * 10);

			JSONObject baiDuJson = new JSONObject(
					convertStreamToString(urlConnection.getInputStream()));

			city = baiDuJson.getJSONObject("result")
					.getJSONObject("addressComponent").getString("city");
			Utility.setSharedPreferenceValue(mcontext,
					"last_location", city);
			Log.e("GetLocation", "Get BaiDU location " + city);
		} catch (MalformedURLException e) {
			Log.e("GetLocation",
					"MalformedURLException@GetLocationFromAccu$doInBackground:"
							+ e.getMessage());
		} catch (IOException e) {
			Log.e("GetLocation",
					"IOException@GetLocationFromAccu$doInBackground:"
							+ e.getMessage());
		} catch (JSONException e) {
			Log.e("GetLocation",
					"JSONException@GetLocationFromAccu$doInBackground:"
							+ e.getMessage());
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}

	}

	/**
	 * Same pattern as askBaiDu, with the language tag filled in. Of the three LocalizedName values
	 * read, only the country's is kept, and city takes it when it is non-empty.
	 */
	private void askACCU(String str, URL url,
			HttpURLConnection urlConnection) {

		Log.d("GetLocation", "Extract city by Accu API...");

		try {
			Log.d("GetLocation",
					"Request city: "
							+ str);
			url = new URL(
					parsrURL("http://api.accuweather.com/locations/v1/cities/geoposition/search.json?partner=YOUR_PARTNER_ID&apikey=YOUR_ACCU_API_KEY&language=%langKey%&q=")
							+ str);

			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(1000 * 10);

			JSONObject json = new JSONObject(
					convertStreamToString(urlConnection.getInputStream()));

			json.getString("LocalizedName");
			json.getJSONObject("AdministrativeArea").getString(
					"LocalizedName");
			String country = json.getJSONObject("Country").getString(
					"LocalizedName");

			if (!TextUtils.isEmpty(country)) {
				city = country;
				Utility.setSharedPreferenceValue(mcontext, "last_location",
						city);
			}

			Log.d("GetLocation", "City form Accu:" + city);

		} catch (MalformedURLException e) {
			Log.d("GetLocation",
					"MalformedURLException@GetLocationFromAccu$doInBackground:"
							+ e.getMessage());
		} catch (IOException e) {
			Log.d("GetLocation",
					"IOException@GetLocationFromAccu$doInBackground:"
							+ e.getMessage());
		} catch (JSONException e) {
			Log.d("GetLocation",
					"JSONException@GetLocationFromAccu$doInBackground:"
							+ e.getMessage());
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}

	}

	/**
	 * Shows a wait dialog that neither back nor an outside touch can close. It is kept in
	 * builderalert so the share handlers and onPause can dismiss it.
	 */
	private void showwaitBox() {

		View v_pop = ((LayoutInflater) mcontext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.waiting, null);
		builderalert = new AlertDialog.Builder(mcontext)
				.setTitle(getResources().getString(R.string.wait)).setView(
						v_pop).show();
		builderalert.setCanceledOnTouchOutside(false);
		builderalert.setCancelable(false);

	}
}
