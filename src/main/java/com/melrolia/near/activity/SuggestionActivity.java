/*
 * Shows advice for one sensor reading (UV, humidity or PM2.5), picked by the int "action_from" in
 * the "ABOUTDATA" bundle of the launching intent. onCreate reads that type and picks one of two
 * layouts. initView then binds the views, and setSensorData fills them from the level and value
 * fields on the NearApplication singleton. A set of buttons switches the centre area between
 * advice text, an index threshold table and an about text. Both the up arrow and the back key
 * start ChartActivity with a fade transition and finish this screen.
 */
package com.melrolia.near.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.near.NearApplication;
import com.melrolia.near.R;

import java.util.Locale;

public class SuggestionActivity extends Activity implements View.OnClickListener {
	private String TAG = "Indexsug";
	public Context mcontext;
	/**
	 * Holds the sensor kind from the intent: 3 selects the UV branch, 4 PM2.5 and 5 humidity. It
	 * stays -1 when "action_from" is absent, and then no branch in setSensorData runs, so the
	 * views keep their layout defaults.
	 */
	public int type = -1;

	// UI
	private LinearLayout sug_root;
	/**
	 * Container for the threshold table; onClick shows it only for the index tab.
	 */
	private LinearLayout sug_center_layout;
	private TextView sug_level_title;
	private TextView sug_level_data;
	private Button sug_bt_sug;
	private Button sug_bt_index;
	private Button sug_bt_about;
	private Button sug_bt_sug_hide;
	private Button sug_bt_index_hide;
	private Button sug_bt_about_hide;
	private TextView sug_center_text; 
	private TextView sug_center_text_about;
	/**
	 * The index_text cells hold range edges: the first is a minimum and each later one is the
	 * maximum of one level.
	 */
	private TextView sug_center_index_text1;
	private TextView sug_center_index_text2;
	private TextView sug_center_index_text3;
	private TextView sug_center_index_text4;
	private TextView sug_center_index_text5;
	private TextView sug_center_index_text6;
	/**
	 * The des_index_lv views label the levels between those edges.
	 */
	private TextView des_index_lv1;
	private TextView des_index_lv2;
	private TextView des_index_lv3;
	private TextView des_index_lv4;
	private TextView des_index_lv5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Launchers must put a bundle under "ABOUTDATA", because extras is read without a null
		// check.
		Bundle extras = getIntent().getBundleExtra("ABOUTDATA");
		mcontext = this;
		type = extras.getInt("action_from", -1);

		final Window win = getWindow();
		// requestFeature must come before setContentView, since Android rejects window features
		// after content is set. The action bar it adds is the one that getActionBar configures
		// next.
		win.requestFeature(Window.FEATURE_ACTION_BAR);

		getActionBar().setTitle(getResources().getString(R.string.index_des));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// type 4 is PM2.5, which has its own layout with fewer index levels
		if (type == 4) {
			setContentView(R.layout.activity_pm25_indexsug);
		} else {
			setContentView(R.layout.activity_indexsug);
		}
		// initView has to run after setContentView, because findViewById only searches the layout
		// already set.
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		sug_root = (LinearLayout) findViewById(R.id.sug_root);
		sug_center_layout = (LinearLayout) findViewById(R.id.sug_center_layout);

		sug_level_title = (TextView) findViewById(R.id.sug_level_title);
		sug_level_data = (TextView) findViewById(R.id.sug_level_data);

		sug_bt_sug = (Button) findViewById(R.id.sug_bt_sug);
		sug_bt_sug.setOnClickListener(this);
		sug_bt_index = (Button) findViewById(R.id.sug_bt_index);
		sug_bt_index.setOnClickListener(this);
		sug_bt_about = (Button) findViewById(R.id.sug_bt_about);
		sug_bt_about.setOnClickListener(this);
		sug_bt_sug_hide = (Button) findViewById(R.id.sug_bt_sug_hide);
		sug_bt_sug_hide.setOnClickListener(this);
		sug_bt_index_hide = (Button) findViewById(R.id.sug_bt_index_hide);
		sug_bt_index_hide.setOnClickListener(this);
		sug_bt_about_hide = (Button) findViewById(R.id.sug_bt_about_hide);
		sug_bt_about_hide.setOnClickListener(this);
		sug_center_text = (TextView) findViewById(R.id.sug_center_text);
		sug_center_text_about = (TextView) findViewById(R.id.sug_center_text_about);

		sug_center_index_text1 = (TextView) findViewById(R.id.sug_center_index_text1);
		sug_center_index_text2 = (TextView) findViewById(R.id.sug_center_index_text2);
		sug_center_index_text3 = (TextView) findViewById(R.id.sug_center_index_text3);
		sug_center_index_text4 = (TextView) findViewById(R.id.sug_center_index_text4);
		// The fifth and sixth threshold cells and the fourth and fifth level labels are looked up
		// only for layouts other than PM2.5. For type 4 they stay null, so the PM2.5 branch below
		// must never touch them.
		if (type != 4) {
			sug_center_index_text5 = (TextView) findViewById(R.id.sug_center_index_text5);
		}
		if (type != 4) {
			sug_center_index_text6 = (TextView) findViewById(R.id.sug_center_index_text6);
		}
		
		
		des_index_lv1 = (TextView) findViewById(R.id.des_index_lv1);
		des_index_lv2 = (TextView) findViewById(R.id.des_index_lv2);
		des_index_lv3 = (TextView) findViewById(R.id.des_index_lv3);
		if (type != 4) {
			des_index_lv4 = (TextView) findViewById(R.id.des_index_lv4);
		}
		if (type != 4) {
			des_index_lv5 = (TextView) findViewById(R.id.des_index_lv5);
		}
		// Values are filled once, at creation; onResume does not refresh them, so a reading that
		// changes later is not shown until the screen is recreated.
		setLeveldata();
	}
	
	private void setLeveldata() {
		// Only delegates, so callers can go through setLeveldata whatever the sensor.
		setSensorData();
	}
	
	
	private void setSensorData() {
		// Each branch sets the background, the level title and the advice from a level number of 1
		// to 5. Any other level skips the switch, so those three views keep their layout defaults
		// while the value and tables are still filled.
		if (type == 3) {
			switch (NearApplication.getInstance().uv_lv) {
				case 1:
					sug_root.setBackgroundResource(R.drawable.sug_bg_uv1);
					sug_level_title.setText(getResources().getString(R.string.uv_1));
					sug_center_text.setText(getResources().getString(R.string.uv_sug_1));
					break;
				case 2:
					sug_root.setBackgroundResource(R.drawable.sug_bg_uv2);
					sug_level_title.setText(getResources().getString(R.string.uv_2));
					sug_center_text.setText(getResources().getString(R.string.uv_sug_2));
					break;

				case 3:
					sug_root.setBackgroundResource(R.drawable.sug_bg_uv3);
					sug_level_title.setText(getResources().getString(R.string.uv_3));
					sug_center_text.setText(getResources().getString(R.string.uv_sug_3));
					break;
				case 4:
					sug_root.setBackgroundResource(R.drawable.sug_bg_uv4);
					sug_level_title.setText(getResources().getString(R.string.uv_4));
					sug_center_text.setText(getResources().getString(R.string.uv_sug_4));
					break;
				case 5:
					sug_root.setBackgroundResource(R.drawable.sug_bg_uv5);
					sug_level_title.setText(getResources().getString(R.string.uv_5));
					sug_center_text.setText(getResources().getString(R.string.uv_sug_5));
					break;
			}
			// Adding "" turns the numeric reading into text; calling setText(int) on it would be
			// taken as a string resource id.
			sug_level_data.setText(NearApplication.getInstance().uv + "");
			sug_center_text_about.setText(getResources().getString(R.string.uv_about));

			// Six cells bound five bands: cell 1 takes the minimum array's entry 0, and cells 2 to
			// 6 take entries 0 to 4 of the maximum array. The bands run min[0] to max[0], then up
			// to max[1], and so on, so each maximum array needs at least five entries or this
			// throws.
			sug_center_index_text1.setText(getResources().getIntArray(R.array.uv_minint_array)[0] + "");
			sug_center_index_text2.setText(getResources().getIntArray(R.array.uv_maxint_array)[0] + "");
			sug_center_index_text3.setText(getResources().getIntArray(R.array.uv_maxint_array)[1] + "");
			sug_center_index_text4.setText(getResources().getIntArray(R.array.uv_maxint_array)[2] + "");
			sug_center_index_text5.setText(getResources().getIntArray(R.array.uv_maxint_array)[3] + "");
			sug_center_index_text6.setText(getResources().getIntArray(R.array.uv_maxint_array)[4] + "");

			des_index_lv1.setText(getResources().getString(R.string.uv_1));
			des_index_lv2.setText(getResources().getString(R.string.uv_2));
			des_index_lv3.setText(getResources().getString(R.string.uv_3));
			des_index_lv4.setText(getResources().getString(R.string.uv_4));
			des_index_lv5.setText(getResources().getString(R.string.uv_5));
			
			// Replaces the generic title set in onCreate with "<sensor> <suggestion>".
			getActionBar().setTitle(getResources().getString(R.string.uv) + " " + getResources().getString(R.string.suggestion));
			
		} else if (type == 5) {
			switch (NearApplication.getInstance().hum_lv) {
				case 1:
					sug_root.setBackgroundResource(R.drawable.sug_bg_hum1);
					sug_level_title.setText(getResources().getString(R.string.hum_1));
					sug_center_text.setText(getResources().getString(R.string.hum_sug_1));
					break;
				case 2:
					sug_root.setBackgroundResource(R.drawable.sug_bg_hum2);
					sug_level_title.setText(getResources().getString(R.string.hum_2));
					sug_center_text.setText(getResources().getString(R.string.hum_sug_2));
					break;

				case 3:
					sug_root.setBackgroundResource(R.drawable.sug_bg_hum3);
					sug_level_title.setText(getResources().getString(R.string.hum_3));
					sug_center_text.setText(getResources().getString(R.string.hum_sug_3));
					break;
				case 4:
					sug_root.setBackgroundResource(R.drawable.sug_bg_hum4);
					sug_level_title.setText(getResources().getString(R.string.hum_4));
					sug_center_text.setText(getResources().getString(R.string.hum_sug_4));
					break;
				case 5:
					sug_root.setBackgroundResource(R.drawable.sug_bg_hum5);
					sug_level_title.setText(getResources().getString(R.string.hum_5));
					sug_center_text.setText(getResources().getString(R.string.hum_sug_5));
					break;
			}
			sug_level_data.setText(NearApplication.getInstance().hum + "");
			sug_center_text_about.setText(getResources().getString(R.string.hum_about));

			// The same six-edge scheme as UV, read from the humidity arrays, which likewise need
			// at least five maximum entries.
			sug_center_index_text1.setText(getResources().getIntArray(R.array.hum_minint_array)[0] + "");
			sug_center_index_text2.setText(getResources().getIntArray(R.array.hum_maxint_array)[0] + "");
			sug_center_index_text3.setText(getResources().getIntArray(R.array.hum_maxint_array)[1] + "");
			sug_center_index_text4.setText(getResources().getIntArray(R.array.hum_maxint_array)[2] + "");
			sug_center_index_text5.setText(getResources().getIntArray(R.array.hum_maxint_array)[3] + "");
			sug_center_index_text6.setText(getResources().getIntArray(R.array.hum_maxint_array)[4] + "");

			des_index_lv1.setText(getResources().getString(R.string.hum_1));
			des_index_lv2.setText(getResources().getString(R.string.hum_2));
			des_index_lv3.setText(getResources().getString(R.string.hum_3));
			des_index_lv4.setText(getResources().getString(R.string.hum_4));
			des_index_lv5.setText(getResources().getString(R.string.hum_5));

			getActionBar().setTitle(getResources().getString(R.string.humidity) + " " + getResources().getString(R.string.suggestion));
		} else if (type == 4) {

			// The PM2.5 levels use the photo_level backgrounds instead of the sug_bg ones.
			switch (NearApplication.getInstance().pm25_lv) {
				case 1:
					sug_root.setBackgroundResource(R.drawable.photo_level1);
					sug_level_title.setText(getResources().getString(R.string.pm25_1));
					sug_center_text.setText(getResources().getString(R.string.pm25_sug_1));
					break;
				case 2:
					sug_root.setBackgroundResource(R.drawable.photo_level2);
					sug_level_title.setText(getResources().getString(R.string.pm25_2));
					sug_center_text.setText(getResources().getString(R.string.pm25_sug_2));
					break;
				case 3:
					sug_root.setBackgroundResource(R.drawable.photo_level3);
					sug_level_title.setText(getResources().getString(R.string.pm25_3));
					sug_center_text.setText(getResources().getString(R.string.pm25_sug_3));
					break;
				case 4:
					sug_root.setBackgroundResource(R.drawable.photo_level4);
					sug_level_title.setText(getResources().getString(R.string.pm25_4));
					sug_center_text.setText(getResources().getString(R.string.pm25_sug_4));
					break;
				case 5:
					sug_root.setBackgroundResource(R.drawable.photo_level5);
					sug_level_title.setText(getResources().getString(R.string.pm25_5));
					sug_center_text.setText(getResources().getString(R.string.pm25_sug_5));
					break;
			}
			// PM2.5 value and index thresholds are only shown for China
			if (Locale.getDefault().getCountry().equals("CN")) {
				sug_level_data.setVisibility(View.VISIBLE);
				sug_level_data.setText(NearApplication.getInstance().pm25 + "");
			} else {
				// GONE rather than INVISIBLE, so the hidden value takes no space in the layout.
				sug_level_data.setVisibility(View.GONE);
			}
			sug_center_text_about.setText(getResources().getString(R.string.pm25_about));

			if (Locale.getDefault().getCountry().equals("CN")) {
				// This layout has four edges for three labelled levels. They come from the China
				// minimum array entry 0, the China maximum array entries 0 and 2, and the fixed
				// text "250".
				sug_center_index_text1.setText(getResources().getIntArray(R.array.pm25_minint_ch_array)[0] + "");
				sug_center_index_text2.setText(getResources().getIntArray(R.array.pm25_maxint_ch_array)[0] + "");
				sug_center_index_text3.setText(getResources().getIntArray(R.array.pm25_maxint_ch_array)[2] + "");
				sug_center_index_text4.setText("250");
			} else {
				// Outside China the cells are emptied rather than hidden, so the table keeps its
				// cell positions.
				sug_center_index_text1.setText("");
				sug_center_index_text2.setText("");
				sug_center_index_text3.setText("");
				sug_center_index_text4.setText("");
			}

			// The title is set for PM2.5 whatever the locale.
			getActionBar().setTitle(getResources().getString(R.string.pm25) + " " + getResources().getString(R.string.suggestion));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// android.R.id.home is the up arrow enabled by setDisplayHomeAsUpEnabled in onCreate.
			case android.R.id.home:
				Intent intentBack = new Intent();
				intentBack.setClass(mcontext, ChartActivity.class);
				// A new ChartActivity is started instead of just finishing, so the chart screen is
				// shown even if it was not below this one in the task.
				startActivity(intentBack);
				// overridePendingTransition must follow startActivity to apply to that transition.
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				finish();
				break;

		}
		// False is returned for every item, including home after it has been handled here.
		return false;
	}

	@Override
	public void onBackPressed() {
		// The default back handling finishes this activity first. The explicit start of
		// ChartActivity that follows still runs, and the fade replaces the default animation.
		super.onBackPressed();
		Intent intentBack = new Intent();
		intentBack.setClass(mcontext, ChartActivity.class);
		startActivity(intentBack);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		finish();
	}

	@Override
	public void onClick(View v) {

		// Each main button shares a case with its "_hide" twin, so both lead to the same tab. The
		// selected tab's button gets white text and the others black, and exactly one of the three
		// content views becomes visible.
		switch (v.getId()) {
			case R.id.sug_bt_sug_hide:
			case R.id.sug_bt_sug:
				sug_bt_sug.setTextColor(this.getResources().getColor(R.color.white));
				sug_bt_index.setTextColor(this.getResources().getColor(R.color.black));
				sug_bt_about.setTextColor(this.getResources().getColor(R.color.black));
				sug_center_text.setVisibility(View.VISIBLE);
				sug_center_text_about.setVisibility(View.GONE);
				sug_center_layout.setVisibility(View.GONE);

				// Only the selected main button stays visible and the other two are set GONE. The
				// "_hide" buttons are not changed here.
				sug_bt_sug.setVisibility(View.VISIBLE);
				sug_bt_index.setVisibility(View.GONE);
				sug_bt_about.setVisibility(View.GONE);
				break;
			case R.id.sug_bt_index_hide:
			case R.id.sug_bt_index:
				sug_bt_sug.setTextColor(this.getResources().getColor(R.color.black));
				sug_bt_index.setTextColor(this.getResources().getColor(R.color.white));
				sug_bt_about.setTextColor(this.getResources().getColor(R.color.black));
				sug_center_text.setVisibility(View.GONE);
				sug_center_text_about.setVisibility(View.GONE);
				sug_center_layout.setVisibility(View.VISIBLE);

				// The index tab shows sug_center_layout and hides both text views. For type 4 the
				// table holds only the four cells filled above.
				sug_bt_sug.setVisibility(View.GONE);
				sug_bt_index.setVisibility(View.VISIBLE);
				sug_bt_about.setVisibility(View.GONE);
				break;
			case R.id.sug_bt_about_hide:
			case R.id.sug_bt_about:
				sug_bt_sug.setTextColor(this.getResources().getColor(R.color.black));
				sug_bt_index.setTextColor(this.getResources().getColor(R.color.black));
				sug_bt_about.setTextColor(this.getResources().getColor(R.color.white));
				sug_center_text.setVisibility(View.GONE);
				sug_center_text_about.setVisibility(View.VISIBLE);
				sug_center_layout.setVisibility(View.GONE);

				// The about tab shows the sensor's about text set in setSensorData.
				sug_bt_sug.setVisibility(View.GONE);
				sug_bt_index.setVisibility(View.GONE);
				sug_bt_about.setVisibility(View.VISIBLE);
				break;
		}
	}
}
