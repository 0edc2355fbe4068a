/*
 * Shows a screen describing three environmental indices (PM2.5, UV and humidity), each as a row of
 * five level panels with a marker image placed over the current level. onCreate sets up the action
 * bar and reads the display width, then initView finds the views, registers the activity as click
 * listener for every marker and panel, and positions each marker from the levels held by the
 * NearApplication singleton. A click anywhere in a row opens SuggestionActivity with that row's
 * type code and closes this screen, while up and back both return to HomeActivity.
 */
package com.melrolia.near.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melrolia.near.NearApplication;
import com.melrolia.near.R;

public class IndexDescriptionActivity extends Activity implements View.OnClickListener {

	/**
	 * Set to this in initView and used as the Context for every Intent built here, so it is null
	 * until initView runs.
	 */
	public Context mcontext;
	/**
	 * Filled in onCreate before initView, because setIndexView divides widthPixels into five level
	 * slots.
	 */
	public DisplayMetrics metrics;
	private String TAG="IndexDes";
	/**
	 * Marker images, one per index row, moved by setIndexView to sit over the current level.
	 */
	private ImageView des_index, des_pm25,des_uv,des_hum;
	/**
	 * Five panels per row, numbered by level; setIndexView gives the panel at the current level a
	 * highlighted background.
	 */
	private LinearLayout dex_pm25_1_ll,dex_pm25_2_ll,dex_pm25_3_ll,dex_pm25_4_ll,dex_pm25_5_ll;
	private LinearLayout dex_uv_1_ll,dex_uv_2_ll,dex_uv_3_ll,dex_uv_4_ll,dex_uv_5_ll;
	private LinearLayout dex_hum_1_ll,dex_hum_2_ll,dex_hum_3_ll,dex_hum_4_ll,dex_hum_5_ll;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The feature request has to come before setContentView, or the framework throws; it also
		// makes sure the action bar used on the next lines exists.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().setTitle(
				getResources().getString(R.string.index_des));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_indexdes);
		metrics = new DisplayMetrics();
		// Must run before initView, since the marker positions there depend on widthPixels.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		initView();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		
		mcontext = this;

		des_index=(ImageView)findViewById(R.id.des_index);
		des_pm25=(ImageView)findViewById(R.id.des_pm25);
		des_uv=(ImageView)findViewById(R.id.des_uv);
		des_hum=(ImageView)findViewById(R.id.des_hum);
		
		dex_pm25_1_ll=(LinearLayout)findViewById(R.id.dex_pm25_1_ll);
		dex_pm25_2_ll=(LinearLayout)findViewById(R.id.dex_pm25_2_ll);
		dex_pm25_3_ll=(LinearLayout)findViewById(R.id.dex_pm25_3_ll);
		dex_pm25_4_ll=(LinearLayout)findViewById(R.id.dex_pm25_4_ll);
		dex_pm25_5_ll=(LinearLayout)findViewById(R.id.dex_pm25_5_ll);

		dex_uv_1_ll=(LinearLayout)findViewById(R.id.dex_uv_1_ll);
		dex_uv_2_ll=(LinearLayout)findViewById(R.id.dex_uv_2_ll);
		dex_uv_3_ll=(LinearLayout)findViewById(R.id.dex_uv_3_ll);
		dex_uv_4_ll=(LinearLayout)findViewById(R.id.dex_uv_4_ll);
		dex_uv_5_ll=(LinearLayout)findViewById(R.id.dex_uv_5_ll);
		
		dex_hum_1_ll=(LinearLayout)findViewById(R.id.dex_hum_1_ll);
		dex_hum_2_ll=(LinearLayout)findViewById(R.id.dex_hum_2_ll);
		dex_hum_3_ll=(LinearLayout)findViewById(R.id.dex_hum_3_ll);
		dex_hum_4_ll=(LinearLayout)findViewById(R.id.dex_hum_4_ll);
		dex_hum_5_ll=(LinearLayout)findViewById(R.id.dex_hum_5_ll);
		
		des_pm25.setOnClickListener(this);
		des_uv.setOnClickListener(this);
		des_hum.setOnClickListener(this);
		
		dex_pm25_1_ll.setOnClickListener(this);
		dex_pm25_2_ll.setOnClickListener(this);
		dex_pm25_3_ll.setOnClickListener(this);
		dex_pm25_4_ll.setOnClickListener(this);
		dex_pm25_5_ll.setOnClickListener(this);
		
		dex_uv_1_ll.setOnClickListener(this);
		dex_uv_2_ll.setOnClickListener(this);
		dex_uv_3_ll.setOnClickListener(this);
		dex_uv_4_ll.setOnClickListener(this);
		dex_uv_5_ll.setOnClickListener(this);

		dex_hum_1_ll.setOnClickListener(this);
		dex_hum_2_ll.setOnClickListener(this);
		dex_hum_3_ll.setOnClickListener(this);
		dex_hum_4_ll.setOnClickListener(this);
		dex_hum_5_ll.setOnClickListener(this);
		
		// Half the PM2.5 marker's width as set by the layout, read before any setIndexView call
		// replaces its params; it is the basis of the UV and humidity row offsets.
		int coodinator=des_pm25.getLayoutParams().width/2;
		// The last argument is the row offset: PM2.5 15, UV half the width + 25, humidity 1.5
		// widths + 20. With a width of 100 these are 15, 75 and 170. PM2.5 comes last, as its call
		// replaces the params that every call reads.
		setIndexView(3, NearApplication.getInstance().uv_lv,coodinator+25);
		setIndexView(5, NearApplication.getInstance().hum_lv,coodinator+20+coodinator+coodinator);
		setIndexView(4,  NearApplication.getInstance().pm25_lv,15);
	}
	
	// Positions the indicator bubble of the given index type (4 = PM2.5, 3 = UV, 5 = humidity) for its level
	private void  setIndexView(int type,int level,int mergin){
		
		// This reads des_pm25's current params, not the layout's. Once the PM2.5 call has run for
		// a level from 1 to 5, they are the WRAP_CONTENT params built below, so the width is -2
		// and this would be -1; onCreate therefore makes the PM2.5 call last.
		int index_coodinator=des_pm25.getLayoutParams().width/2;
		
		// A new WRAP_CONTENT params object is built on each call, so any margins from the layout
		// are dropped and only the left margin set below applies.
		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The row is split into five slots of (widthPixels - half marker width) / 5 pixels, and
		// the marker moves (level - 1) slots right. With widthPixels 1080 and a marker width of
		// 100, a slot is (1080 - 50) / 5 = 206. A level outside 1 to 5 matches no case, so the
		// marker keeps its layout position and no panel is highlighted.
		switch(level){
		// Level 1 skips the slot formula; PM2.5 uses a fixed 15, which is also the offset onCreate
		// passes for that row.
		case 1:
			if(type==4){
				lp.setMargins(15, 0, 0, 0);
				des_pm25.setLayoutParams(lp);
				des_pm25.setBackgroundResource(R.drawable.bubble_page2_1);
				dex_pm25_1_ll.setBackgroundResource(R.drawable.bubble3_01);
			}else if(type==3){
				lp.setMargins(mergin+15, 0, 0, 0);
				des_uv.setLayoutParams(lp);
				des_uv.setBackgroundResource(R.drawable.bubble_page2_1);
				dex_uv_1_ll.setBackgroundResource(R.drawable.bubble3_01);
			}else if(type==5){
				lp.setMargins(mergin+15, 0, 0, 0);
				des_hum.setLayoutParams(lp);
				des_hum.setBackgroundResource(R.drawable.bubble_page2_1);
				dex_hum_1_ll.setBackgroundResource(R.drawable.bubble3_01);
			}
			break;
		case 2:
			if(type==4){
				// Example, level 2 UV with offset 75: 206 + 75 = 281.
				lp.setMargins(((metrics.widthPixels-index_coodinator)/5)+mergin, 0, 0, 0);
				des_pm25.setLayoutParams(lp);
				des_pm25.setBackgroundResource(R.drawable.bubble_page2_2);
				dex_pm25_2_ll.setBackgroundResource(R.drawable.bubble3_02);
			}else if(type==3){
				lp.setMargins(((metrics.widthPixels-index_coodinator)/5)+mergin, 0, 0, 0);
				des_uv.setLayoutParams(lp);
				des_uv.setBackgroundResource(R.drawable.bubble_page2_2);
				dex_uv_2_ll.setBackgroundResource(R.drawable.bubble3_02);
			}else if(type==5){
				lp.setMargins(((metrics.widthPixels-index_coodinator)/5)+mergin, 0, 0, 0);
				des_hum.setLayoutParams(lp);
				des_hum.setBackgroundResource(R.drawable.bubble_page2_2);
				dex_hum_2_ll.setBackgroundResource(R.drawable.bubble3_02);
			}
			break;
		case 3:
			if(type==4){
				// Example, level 3 UV: 206 * 2 + 75 = 487.
				lp.setMargins(((metrics.widthPixels-index_coodinator)/5)*2+mergin, 0, 0, 0);
				des_pm25.setLayoutParams(lp);
				des_pm25.setBackgroundResource(R.drawable.bubble_page2_3);
				dex_pm25_3_ll.setBackgroundResource(R.drawable.bubble3_03);
			}else if(type==3){
				lp.setMargins(((metrics.widthPixels-index_coodinator)/5)*2+mergin, 0, 0, 0);
				des_uv.setLayoutParams(lp);
				des_uv.setBackgroundResource(R.drawable.bubble_page2_3);
				dex_uv_3_ll.setBackgroundResource(R.drawable.bubble3_03);
			}else if(type==5){
				lp.setMargins(((metrics.widthPixels-index_coodinator)/5)*2+mergin, 0, 0, 0);
				des_hum.setLayoutParams(lp);
				des_hum.setBackgroundResource(R.drawable.bubble_page2_3);
				dex_hum_3_ll.setBackgroundResource(R.drawable.bubble3_03);
			}
			break;
		case 4:
			if(type==4){
				// PM2.5 at levels 4 and 5 ignores its offset; UV at level 4 is 618 + 75 - 15 = 678
				// in the worked numbers.
				lp.setMargins(((metrics.widthPixels-index_coodinator)/5)*3, 0, 0, 0);
				des_pm25.setLayoutParams(lp);
				des_pm25.setBackgroundResource(R.drawable.bubble_page2_4);
				dex_pm25_4_ll.setBackgroundResource(R.drawable.bubble3_04);
			}else if(type==3){
				lp.setMargins(((metrics.widthPixels-index_coodinator)/5)*3+mergin-15, 0, 0, 0);
				des_uv.setLayoutParams(lp);
				des_uv.setBackgroundResource(R.drawable.bubble_page2_4);
				dex_uv_4_ll.setBackgroundResource(R.drawable.bubble3_04);
			}else if(type==5){
				lp.setMargins(((metrics.widthPixels-index_coodinator)/5)*3+mergin-15, 0, 0, 0);
				des_hum.setLayoutParams(lp);
				des_hum.setBackgroundResource(R.drawable.bubble_page2_4);
				dex_hum_4_ll.setBackgroundResource(R.drawable.bubble3_04);
			}
			break;
		case 5:
			if(type==4){
				lp.setMargins(((metrics.widthPixels-index_coodinator)/5)*4, 0, 0, 0);
				des_pm25.setLayoutParams(lp);
				des_pm25.setBackgroundResource(R.drawable.bubble_page2_5);
				dex_pm25_5_ll.setBackgroundResource(R.drawable.bubble3_05);
			}else if(type==3){
				// Only half the offset is added here, with integer division: 824 + 75 / 2 = 824 +
				// 37 = 861.
				lp.setMargins(((metrics.widthPixels-index_coodinator)/5)*4+(mergin/2), 0, 0, 0);
				des_uv.setLayoutParams(lp);
				des_uv.setBackgroundResource(R.drawable.bubble_page2_5);
				dex_uv_5_ll.setBackgroundResource(R.drawable.bubble3_05);
			}else if(type==5){
				// Two thirds of the offset, divided before multiplying: with offset 170, (170 / 3)
				// * 2 = 56 * 2 = 112, giving 824 + 112 = 936.
				lp.setMargins(((metrics.widthPixels-index_coodinator)/5)*4+(mergin/3)*2, 0, 0, 0);
				des_hum.setLayoutParams(lp);
				des_hum.setBackgroundResource(R.drawable.bubble_page2_5);
				dex_hum_5_ll.setBackgroundResource(R.drawable.bubble3_05);
			}
			break;
		}
		
		
	}
	
	/**
	 * Returns true without inflating a menu, so the bar shows no menu items and only the up arrow
	 * enabled in onCreate.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only the up arrow is handled, but true is returned for every item, so all selections
		// count as consumed.
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent backIntent = new Intent();
			backIntent.setClass(mcontext, HomeActivity.class);
			startActivity(backIntent);
			// The slide animation applies to the switch just started, so it has to follow
			// startActivity.
			overridePendingTransition(R.anim.slidein_top, R.anim.slideout_top);
			finish();
			break;
		}
		return true;
	}
	@Override
	public void onBackPressed() {
		// Back uses the same slide transition to HomeActivity as the up arrow.
		super.onBackPressed();
		Intent backIntent = new Intent();		
		backIntent.setClass(mcontext, HomeActivity.class);
		startActivity(backIntent);
		overridePendingTransition(R.anim.slidein_top, R.anim.slideout_top);		
		finish();
	}	
	@Override
	public void onClick(View v) {
		// Each branch below sends a fresh Bundle nested under the "ABOUTDATA" extra, so the
		// receiver has to read it with getBundleExtra rather than as a plain int extra.
		Intent indexIntext=new Intent();
		Bundle sugbundle=new Bundle();
		// Clicks on the marker and on any of the five panels of a row all lead to the same place,
		// so the level clicked is not passed on.
		switch(v.getId()){
		case R.id.des_pm25:
		case R.id.dex_pm25_1_ll:
		case R.id.dex_pm25_2_ll:
		case R.id.dex_pm25_3_ll:
		case R.id.dex_pm25_4_ll:
		case R.id.dex_pm25_5_ll:
			// The "action_from" code matches the type codes setIndexView uses: 4 for PM2.5, 3 for
			// UV and 5 for humidity.
			sugbundle.putInt("action_from", 4);
			indexIntext.putExtra("ABOUTDATA", sugbundle);
			indexIntext.setClass(mcontext, SuggestionActivity.class);
			startActivity(indexIntext);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			// Finishing here takes this screen off the back stack, so leaving SuggestionActivity
			// does not return to it.
			finish();
			break;
		case R.id.des_uv:
		case R.id.dex_uv_1_ll:
		case R.id.dex_uv_2_ll:
		case R.id.dex_uv_3_ll:
		case R.id.dex_uv_4_ll:
		case R.id.dex_uv_5_ll:
			sugbundle.putInt("action_from", 3);
			indexIntext.putExtra("ABOUTDATA", sugbundle);
			indexIntext.setClass(mcontext, SuggestionActivity.class);
			startActivity(indexIntext);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			finish();
			break;
		case R.id.des_hum:
		case R.id.dex_hum_1_ll:
		case R.id.dex_hum_2_ll:
		case R.id.dex_hum_3_ll:
		case R.id.dex_hum_4_ll:
		case R.id.dex_hum_5_ll:
			sugbundle.putInt("action_from", 5);
			indexIntext.putExtra("ABOUTDATA", sugbundle);
			indexIntext.setClass(mcontext, SuggestionActivity.class);
			startActivity(indexIntext);
			overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			finish();
			break;
		
		}
		
	}
	

}
