/*
 * Shows a two-page welcome pager of PM2.5 and UV hints, or sends the user straight on to pairing
 * or the home screen. onCreate reads the stored launch and pairing flags in checkHistory, then
 * builds the pager and its indicator dots in initView. onResume then picks the route from those
 * flags: a first launch keeps this screen and fills the hint texts, and otherwise the activity
 * starts PairActivity or HomeActivity and finishes. The pager and the dots follow each other: a
 * swipe moves the dots through onPageSelected, and a tap on a dot moves the pager.
 */
package com.melrolia.near;

import adapter.index_adapter;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.near.activity.HomeActivity;
import com.melrolia.near.activity.PairActivity;
import com.melrolia.near.server.BLEService;
import com.melrolia.near.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * First page
 * 
 */

public class IndexActivity extends FragmentActivity implements View.OnClickListener,
		ViewPager.OnPageChangeListener {
	private ViewPager vp;
	private index_adapter vpAdapter;
	private List<View> views;
	/**
	 * Indicator dots, one per page; the disabled dot marks the page on screen.
	 */
	private View[] dots;
	/**
	 * Index of the dot now marked as current; setCurDot uses it to re-enable the previous dot.
	 */
	private int currentIndex;
	private String TAG = "Index";
	/**
	 * Set from the FIRST_USE_KEY preference in checkHistory; it is checked before b_notpair, so a
	 * first launch shows this page even when no device is stored.
	 */
	public boolean b_firstlaunch = false;
	public boolean b_notpair = false;
	private View hintPm25layout, hintUvlayout;
	private BLEService mBluetoothLeService;
	private BluetoothAdapter mBluetoothAdapter;
	private Button button_refresh;
	private TextView pm25_welcome_tip, pm25_warning_tips, pm25_tip,pm25_pair_tip;
	private TextView uv_welcome_tip, uv_warning_tips, uv_tip,uv_pair_tip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().setTitle(getResources().getString(R.string.app_name));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_index);
		// checkHistory runs before onResume reads b_firstlaunch and b_notpair, and initView must
		// run before setText, which looks up views inside the inflated hint pages.
		checkHistory();
		initView();
	}

	protected void onResume() {
		super.onResume();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Intent MainIntent = new Intent();
		if (b_firstlaunch){
			 Log.d(TAG, "FIRST LAUNCH");
			setText();
		} else if (b_notpair) {
			Log.d(TAG, "Not Pair before");
			MainIntent.setClass(IndexActivity.this, PairActivity.class);
			startActivity(MainIntent);
			finish();
		} else {
			Log.d(TAG, "LAUNCH HOME");
			MainIntent.setClass(IndexActivity.this, HomeActivity.class);
			startActivity(MainIntent);
			finish();
		}
	}
	/**
	 * Fills the warning, tip and "click to start" texts on both hint pages. It uses hintPm25layout
	 * and hintUvlayout, so it works only after initView has inflated them.
	 */
	private void setText(){
		pm25_warning_tips = (TextView) hintPm25layout
				.findViewById(R.id.pm25_warning_tips);
		pm25_warning_tips.setText(getResources().getString(R.string.pm25)+" "+getResources().getString(R.string.exceeded_warning));
		pm25_tip = (TextView)hintPm25layout.findViewById(R.id.pm25_tip);
		pm25_tip.setText(getResources().getString(R.string.pm25_red));
		
		uv_warning_tips = (TextView) hintUvlayout
				.findViewById(R.id.uv_warning_tips);
		uv_warning_tips.setText(getResources().getString(R.string.uv)+" "+getResources().getString(R.string.exceeded_warning));
		uv_tip = (TextView)hintUvlayout.findViewById(R.id.uv_tip);
		uv_tip.setText(getResources().getString(R.string.uv_red));
		pm25_welcome_tip = (TextView) hintPm25layout
				.findViewById(R.id.pm25_welcome_tip);
		pm25_pair_tip = (TextView) hintPm25layout
				.findViewById(R.id.pm25_pair_tip);
		pm25_pair_tip.setText(getResources().getString(R.string.click_to_start));
		uv_welcome_tip = (TextView) hintUvlayout
				.findViewById(R.id.uv_welcome_tip);
		uv_pair_tip = (TextView) hintUvlayout
				.findViewById(R.id.uv_pair_tip);
		uv_pair_tip.setText(getResources().getString(R.string.click_to_start));
	}

	private void initView() {
		button_refresh = (Button) findViewById(R.id.bt_refresh);
		button_refresh.setOnClickListener(this);
		views = new ArrayList<View>();
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		LayoutInflater inflater = LayoutInflater.from(this);
		// The pages are inflated without a parent; the ViewPager adapter attaches them, which is
		// why their child views are found through these roots and not through findViewById on the
		// activity.
		hintPm25layout = inflater.inflate(R.layout.pm25_hint, null);
		hintUvlayout = inflater.inflate(R.layout.uv_hint, null);
		views.add(hintPm25layout);
		views.add(hintUvlayout);
		vp = (ViewPager) findViewById(R.id.index_hint_layout);
		vpAdapter = new index_adapter(this, views);
		vp.setAdapter(vpAdapter);
		vp.setOnPageChangeListener(this);

		initDots();
	}

	/**
	 * Expects the first two children of index_circle_layout to be the dot views. Each dot stores
	 * its page index as a tag, which onClick reads back.
	 */
	private void initDots() {
		LinearLayout cl = (LinearLayout) findViewById(R.id.index_circle_layout);
		dots = new ImageView[2];
		for (int i = 0; i < 2; i++) {
			dots[i] = (ImageView) cl.getChildAt(i);
			dots[i].setEnabled(true);
			dots[i].setOnClickListener(this);
			dots[i].setTag(i);
		}
		// currentIndex starts at 1 so that setCurDot(0) does not return early on currentIndex ==
		// 0. Trace: dot 0 is disabled, dot 1 is enabled, and currentIndex becomes 0.
		currentIndex = 1;
		setCurDot(0);
	}

	private void setCurView(int position) {
		// Only pages 0 and 1 exist, so any other index is ignored.
		if (position < 0 || position >= 2) {
			return;
		}
		vp.setCurrentItem(position);
	}

	private void setCurDot(int positon) {
		// A call for the dot that is already current does nothing, which also covers a tap on the
		// current dot.
		if (positon < 0 || positon > 2 || currentIndex == positon) {
			return;
		}
		dots[positon].setEnabled(false);
		dots[currentIndex].setEnabled(true);
		currentIndex = positon;
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the dots in step when the user swipes, not only when a dot is tapped.
		setCurDot(position);
	}
	
	private void checkHistory() {
		// FIRST_USE_KEY defaults to true, so a missing preference counts as a first launch.
		b_firstlaunch = Utility.getSharedPreferenceValue(IndexActivity.this,
				"FIRST_USE_KEY", true);
		Log.d(TAG,
				"History ble name ="
						+ Utility.getSharedPreferenceValue(IndexActivity.this,
								"BLE_NAME", ""));
		// An empty or missing BLE_NAME means no device has been stored, and onResume then routes
		// to PairActivity.
		if (!TextUtils.isEmpty(Utility.getSharedPreferenceValue(
				IndexActivity.this, "BLE_NAME", "")))
			b_notpair = false;
		else
			b_notpair = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so the action bar shows only its up button.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar up button closes this screen.
		case android.R.id.home:
			finish();
			return false;
		default:
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_refresh:
			Intent intent = new Intent();
			intent.setClass(this, PairActivity.class);
			// The fromWelcome extra tells PairActivity it was opened from this welcome screen.
			intent.putExtra("fromWelcome",true);
			this.startActivityForResult(intent, 0);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			finish();
			break;
		default:
			// page indicator dots carry their page index as tag
			int position = (Integer) v.getTag();
			setCurView(position);
			setCurDot(position);
		}
	}
}
