/*
 * Builds a settings screen from rows that share one item layout (icon, title, optional summary,
 * switch) and binds the notify, notify-period and temperature-unit rows to shared-preference keys
 * through Utility. onViewCreated wires every row, and each init step writes a default when its key
 * is absent; onClick then toggles a switch and stores the new state, opens the period picker, or
 * asks the host activity to show a dialog by one of the id constants. onResume redraws the period
 * and temperature summaries from the stored values. When the view is built, the fragment also
 * queries the database table and publishes the cursor on the application object; onDestroyView
 * closes it.
 */
package com.melrolia.near.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melrolia.near.NearApplication;
import com.melrolia.near.R;
import com.melrolia.near.activity.SettingsActivity;
import com.melrolia.near.database.DatabaseHelper;
import com.melrolia.near.util.Utility;

public class SettingsFragment extends CommonFragment implements
		View.OnClickListener, SettingsActivity.OnCancelResetListener {
	/**
	 * Matched in onActivityResult, where an OK result for this code ends the host activity with
	 * RESULT_OK.
	 */
	private static final int REQUEST_FACEBOOK_CODE = 1;
	/**
	 * Dialog ids passed to the host activity's showDialog from onClick.
	 */
	public static final int SHOW_RESET_ALL_SETTINGS_DIALOG = 101;
	public static final int SHOW_OUT_PUT_DATA_DIALOG = 102;
	public static final int OAD_DIALOG = 103;
	public static final int OAD_PROCESSING = 104;
	public static final int OAD_ACTIVE_ONE_CLICK = 105;
	public static final int OAD_LONGCLICK = 106;
	public static final int OAD_FINISH = 106;

	private LinearLayout mOadLayout = null;
	private Context mContext = null;

	private LinearLayout mOutPutLayout = null;
	private Switch mOutPutSwitch = null;
	private LinearLayout mResetLayout = null;

	private LinearLayout mNotifyLayout = null;
	private TextView mNotifySummeryView = null;
	private LinearLayout mNotifyPeriodLayout = null;
	private TextView mNotifyPeriodSummeryView = null;
	private LinearLayout mTempLayout = null;
	private TextView mTempSummeryView = null;

	private Switch mResetSwitch = null;
	private Switch mNotifySwitch = null;
	private Switch mNotifyPeriodSwitch = null;
	private Switch mTempSwitch = null;

	private ToggleButton mTempToggle = null;
	public AlertDialog.Builder periodbuilder;
	private AlertDialog periodbuilderalert;
	/**
	 * Set only in initOutPutLayout and closed in onDestroyView, so it lives as long as this
	 * fragment's view.
	 */
	private Cursor mCursor = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mContext is used by every preference call below; the cast means the host must be a
		// SettingsActivity or onCreate throws ClassCastException.
		mContext = getActivity();
		((SettingsActivity) mContext).setOnCancelResetListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Each init step reads its preference or writes a default first, so the switches and
		// summaries match storage before any click or onResume refresh.
		initNotifyLayout(view);
		initNotifyPeriodLayout(view);
		initTempLayout(view);
		initResetLayout(view);
		initOutPutLayout(view);
		initOADLayout(view);
	}

	/**
	 * The output-data row shows unless the cursor checks below hide it.
	 */
	private void initOutPutLayout(View view) {

		mOutPutLayout = (LinearLayout) view.findViewById(R.id.out_put_data);
		mOutPutLayout.setOnClickListener(this);

		// Reads TYPE, DATA and TIME for all rows of the table, with no selection or order, through
		// the application-wide helper.
		SQLiteDatabase db = NearApplication.getInstance().mDH
				.getWritableDatabase();
		Cursor cursor = db.query(DatabaseHelper.TableName, new String[] {
				DatabaseHelper.TYPE, DatabaseHelper.DATA, DatabaseHelper.TIME },
				null, null, null, null, null, null);
		// The cursor is handed to the application object for the export, and is closed with this
		// view.
		mCursor = cursor;
		NearApplication.getInstance().mcursor = cursor;
		// The row is hidden when the query gave no cursor or the cursor is already closed.
		if (NearApplication.getInstance().mcursor != null) {
			if (NearApplication.getInstance().mcursor.isClosed()) {
				mOutPutLayout.setVisibility(View.GONE);
				Log.d("FUCK", "Cursor is closed");
			}
		} else {
			mOutPutLayout.setVisibility(View.GONE);
		}

		ImageView customIcon = (ImageView) mOutPutLayout
				.findViewById(R.id.item_icon);
		customIcon.setImageResource(R.drawable.ic_launcher);
		TextView tview = (TextView) mOutPutLayout.findViewById(R.id.titleTxt);
		tview.setText(getResources().getString(R.string.output));
		mOutPutSwitch = (Switch) mOutPutLayout.findViewById(R.id.switched);
		// The switch is hidden, but onClick still marks it checked when the row is tapped.
		mOutPutSwitch.setVisibility(View.GONE);

	}

	private void initResetLayout(View view) {

		mResetLayout = (LinearLayout) view
				.findViewById(R.id.reset_all_settings_layout);
		mResetLayout.setOnClickListener(this);

		ImageView customIcon = (ImageView) mResetLayout
				.findViewById(R.id.item_icon);
		customIcon.setImageResource(R.drawable.ic_launcher);
		TextView tview = (TextView) mResetLayout.findViewById(R.id.titleTxt);
		tview.setText(getResources().getString(R.string.reset));
		mResetSwitch = (Switch) mResetLayout.findViewById(R.id.switched);
		mResetSwitch.setVisibility(View.GONE);
	}

	private void initOADLayout(View view) {

		mOadLayout = (LinearLayout) view.findViewById(R.id.oad_update_layout);
		mOadLayout.setOnClickListener(this);

		ImageView customIcon = (ImageView) mOadLayout
				.findViewById(R.id.item_icon);
		customIcon.setImageResource(R.drawable.ic_launcher);
		TextView tview = (TextView) mOadLayout.findViewById(R.id.titleTxt);
		// The title is the new_version text followed by the literal 0.0, plus the now_version text
		// and VERSION_CODE when that value exists.
		if (NearApplication.getInstance().VERSION_CODE != null) {
			tview.setText(getResources().getString(R.string.new_version) + 0.0
					+ "  "
					+ getResources().getString(R.string.now_version)
					+ NearApplication.getInstance().VERSION_CODE);

		} else {
			tview.setText(getResources().getString(R.string.new_version) + 0.0);
		}
		mOadLayout.findViewById(R.id.switched).setVisibility(View.GONE);

	}

	private void initNotifyLayout(View view) {
		mNotifyLayout = (LinearLayout) view
				.findViewById(R.id.notification_layout);
		mNotifyLayout.setOnClickListener(this);
		ImageView customIcon = (ImageView) mNotifyLayout
				.findViewById(R.id.item_icon);
		customIcon.setImageResource(R.drawable.ic_launcher);
		TextView tview = (TextView) mNotifyLayout.findViewById(R.id.titleTxt);
		tview.setText(getResources().getString(R.string.enable_notify));
		mNotifySummeryView = (TextView) mNotifyLayout
				.findViewById(R.id.summaryTxt);
		mNotifySummeryView.setVisibility(View.VISIBLE);
		mNotifySummeryView.setText(getResources().getString(
				R.string.enable_notify_tip));

		mNotifySwitch = (Switch) mNotifyLayout.findViewById(R.id.switched);
		// Tapping the switch itself toggles it, which fires onCheckedChanged, and then runs this
		// click listener, so both store the same state under key_enable_notify.
		mNotifySwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Utility.setSharedPreferenceValue(mContext,
						"key_enable_notify", mNotifySwitch
								.isChecked());
			}
		});
		// Registered before initPreferenceValue below, so the setChecked call there also runs this
		// listener and rewrites the value just read.
		mNotifySwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							Utility.setSharedPreferenceValue(mContext,
									"key_enable_notify", true);
						} else {
							Utility.setSharedPreferenceValue(mContext,
									"key_enable_notify", false);
						}
					}
				});
		// When the key is missing, the notify switch defaults to on; updateSummary runs after it
		// so the summary shows the enable or disable tip for the stored state.
		initPreferenceValue(mNotifySwitch,
				"key_enable_notify", true);
		updateSummary(mNotifySwitch, mNotifySummeryView, getResources()
				.getString(R.string.enable_notify_tip), getResources()
				.getString(R.string.disable_notify_tip));
	}

	private void initNotifyPeriodLayout(View view) {
		mNotifyPeriodLayout = (LinearLayout) view
				.findViewById(R.id.notify_period_layout);
		mNotifyPeriodLayout.setOnClickListener(this);
		ImageView customIcon = (ImageView) mNotifyPeriodLayout
				.findViewById(R.id.item_icon);
		customIcon.setImageResource(R.drawable.ic_launcher);
		TextView tview = (TextView) mNotifyPeriodLayout
				.findViewById(R.id.titleTxt);
		tview.setText(getResources().getString(R.string.notify_period));
		mNotifyPeriodSummeryView = (TextView) mNotifyPeriodLayout
				.findViewById(R.id.summaryTxt);
		// Placeholder text; initPreferenceValue at the end of this method replaces it with the
		// stored period.
		mNotifyPeriodSummeryView.setText("30" 
				+ getResources().getString(R.string.notify_period_tip));
		mNotifyPeriodSummeryView.setVisibility(View.VISIBLE);
		mNotifyPeriodSwitch = (Switch) mNotifyPeriodLayout
				.findViewById(R.id.switched);
		mNotifyPeriodSwitch.setClickable(true);
		mNotifyPeriodSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Utility.setSharedPreferenceValue(mContext,
						"key_enable_notify_period",
						mNotifyPeriodSwitch.isChecked());

			}
		});
		mNotifyPeriodSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked)
							Utility.setSharedPreferenceValue(mContext,
									"key_enable_notify_period",
									true);
						else {
							Utility.setSharedPreferenceValue(mContext,
									"key_enable_notify_period",
									false);
						}
					}
				});

		initPreferenceValue(mNotifyPeriodSwitch,
				"key_enable_notify_period", true);
		// Defaults the period to 30 when no value is stored, and shows it as the number followed
		// by the notify_period_tip text.
		initPreferenceValue(mNotifyPeriodSummeryView,
				"key_notify_period", 30);

	}

	private void initTempLayout(View view) {
		mTempLayout = (LinearLayout) view.findViewById(R.id.temp_layout);
		mTempLayout.setOnClickListener(this);
		ImageView customIcon = (ImageView) mTempLayout
				.findViewById(R.id.item_icon);
		customIcon.setImageResource(R.drawable.ic_launcher);
		TextView tview = (TextView) mTempLayout.findViewById(R.id.titleTxt);
		tview.setText(getResources().getString(R.string.temp_unit));
		mTempSummeryView = (TextView) mTempLayout.findViewById(R.id.summaryTxt);
		mTempSummeryView.setText(getResources().getString(R.string.temp_do) + "C");
		mTempSummeryView.setVisibility(View.VISIBLE);
		mTempSwitch = (Switch) mTempLayout.findViewById(R.id.switched);
		mTempSwitch.setTextOn(" F ");
		mTempSwitch.setTextOff(" C ");
		// Runs before the listener is attached, so loading the stored unit writes nothing back;
		// checked means F and unchecked means C.
		initPreferenceValue(mTempSwitch, "key_temp_unit", false);
		mTempSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							Utility.setSharedPreferenceValue(mContext,
									"key_temp_unit", true);
						} else {
							Utility.setSharedPreferenceValue(mContext,
									"key_temp_unit", false);
						}
					}
				});
	}

	/**
	 * If the key exists, its int is shown (30 is only the read fallback); otherwise initValue is
	 * stored and shown. For example, a stored 60 displays as "60" followed by the
	 * notify_period_tip text.
	 */
	private void initPreferenceValue(TextView tv, String key, int initValue) {
		boolean flag = Utility.isSharedPreferenceContainKey(mContext, key);
		if (flag) {
			int value = Utility.getSharedPreferenceValue(mContext, key, 30);
			tv.setText(value+ getResources().getString(R.string.notify_period_tip));
		} else {
			Utility.setSharedPreferenceValue(mContext, key, initValue);
			tv.setText(initValue  + getResources().getString(R.string.notify_period_tip));
		}
	}

	/**
	 * Same present-or-default rule as the Switch version, without the text styling.
	 */
	private void initPreferenceValue(ToggleButton toggleButton, String key,
			boolean initValue) {
		boolean flag = Utility.isSharedPreferenceContainKey(mContext, key);
		if (flag) {
			flag = Utility.getSharedPreferenceValue(mContext, key, true);
			toggleButton.setChecked(flag);
		} else {
			Utility.setSharedPreferenceValue(mContext, key, initValue);
			toggleButton.setChecked(initValue);
		}
	}

	/**
	 * If the key exists, its stored boolean checks the switch with ChooerSwitchStyle; otherwise
	 * initValue is stored and set with ChooerSwitchStyleOff. The style follows whether the key
	 * existed, not the checked value.
	 */
	private void initPreferenceValue(Switch switchBox, String key,
			boolean initValue) {
		boolean flag = Utility.isSharedPreferenceContainKey(mContext, key);
		if (flag) {
			flag = Utility.getSharedPreferenceValue(mContext, key, true);
			switchBox.setChecked(flag);
			switchBox.setSwitchTextAppearance(getActivity(),
					R.style.ChooerSwitchStyle);
		} else {
			Utility.setSharedPreferenceValue(mContext, key, initValue);
			switchBox.setChecked(initValue);
			switchBox.setSwitchTextAppearance(getActivity(),
					R.style.ChooerSwitchStyleOff);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// mCursor is assigned only in initOutPutLayout, so this close relies on onViewCreated
		// having run for this view.
		mCursor.close();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes both summaries from storage so values changed while the fragment was paused
		// are shown: the period falls back to 30 and the unit to Celsius.
		doCheckAction(mContext, "key_notify_period",
				mNotifyPeriodSummeryView, 30);
		doCheckAction(mContext, "key_temp_unit",
				mTempSummeryView, false);
	}

	private void doCheckAction(Context context, String key, TextView view) {
		String string = Utility.getSharedPreferenceValue(context, key, null) + "";
		if (TextUtils.isEmpty(string)) {
			view.setVisibility(View.GONE);
		} else {
			view.setText(string);
			view.setVisibility(View.VISIBLE);
		}
	}

	private void doCheckAction(Context context, String key, TextView view,
			int defaultINT) {
		// Shows the stored period, or defaultINT if none is stored, followed by the
		// notify_period_tip text.
		int intdata = Utility.getSharedPreferenceValue(context, key, defaultINT);
		view.setText(intdata+getResources().getString(R.string.notify_period_tip));
	}

	private void doCheckAction(Context context, String key, TextView view,
			boolean defaultValue) {
		// A true value means Fahrenheit and shows temp_do followed by "F"; false shows temp_do
		// followed by "C".
		boolean value = Utility.getSharedPreferenceValue(context, key,
				defaultValue);
		if (value) {
			view.setText(getResources().getString(R.string.temp_do) + "F");
		} else {
			view.setText(getResources().getString(R.string.temp_do) + "C");
		}
	}

	@Override
	public void onClick(View v) {

		// Rows are matched by their layout id; any other id does nothing.
		switch (v.getId()) {
	
		case R.id.notification_layout:
			// updateValue flips and stores the state before updateSummary reads isChecked, so the
			// summary shows the new state.
			updateValue(mNotifySwitch, "key_enable_notify");
			updateSummary(mNotifySwitch, mNotifySummeryView, getResources()
					.getString(R.string.enable_notify_tip), getResources()
					.getString(R.string.disable_notify_tip));
			break;
		case R.id.notify_period_layout:
			showPeriodBox();
			break;
		case R.id.temp_layout:
			// After the flip, checked shows temp_do followed by "F" and unchecked shows temp_do
			// followed by "C", matching the doCheckAction text used in onResume.
			updateValue(mTempSwitch, "key_temp_unit");
			updateSummary(mTempSwitch, mTempSummeryView, getResources()
					.getString(R.string.temp_do) + "F", getResources()
					.getString(R.string.temp_do) + "C");
			break;

		case R.id.reset_all_settings_layout:
			// The hidden reset switch is marked checked while the dialog is up; notifyCancelAction
			// clears it if the reset is cancelled.
			mResetSwitch.setChecked(true);
			getActivity().showDialog(SHOW_RESET_ALL_SETTINGS_DIALOG);
			break;

		case R.id.out_put_data:
			mOutPutSwitch.setChecked(true);
			getActivity().showDialog(SHOW_OUT_PUT_DATA_DIALOG);
			break;

		case R.id.oad_update_layout:
			getActivity().showDialog(OAD_DIALOG);
			break;

		default:
			break;
		}
	}

	/**
	 * Shows TS when the switch is checked and FS otherwise.
	 */
	private void updateSummary(Switch mSwitch, TextView mSummery,
			String TS, String FS) {
		boolean flag = mSwitch.isChecked();
		if (flag) {
			mSummery.setText(TS);
		} else {
			mSummery.setText(FS);
		}
	}

	@SuppressWarnings("unused")
	private void launchPairWMEMode() {
		Utility.startPairedForResult(mContext, this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only an OK result for REQUEST_FACEBOOK_CODE acts: the host activity returns RESULT_OK
		// and finishes. Every other code or result is ignored.
		if (android.app.Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			case REQUEST_FACEBOOK_CODE:
				getActivity().setResult(android.app.Activity.RESULT_OK);
				getActivity().finish();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Inverts the current state, stores the inverted value and styles to match. For example,
	 * unchecked becomes checked, true is stored and ChooerSwitchStyle is applied; the setChecked
	 * call also fires any checked-change listener, which stores the same value.
	 */
	private void updateValue(Switch switchBox, String KEY) {
		boolean flag = switchBox.isChecked();
		switchBox.setChecked(!flag);
		Utility.setSharedPreferenceValue(mContext, KEY, !flag);
		if (!flag)
			switchBox.setSwitchTextAppearance(getActivity(),
					R.style.ChooerSwitchStyle);
		else
			switchBox.setSwitchTextAppearance(getActivity(),
					R.style.ChooerSwitchStyleOff);

	}

	/**
	 * Inverts the toggle and stores the new state under KEY, without styling.
	 */
	private void updateValue(ToggleButton Toggle, String KEY) {
		boolean flag = Toggle.isChecked();
		Toggle.setChecked(!flag);
		Utility.setSharedPreferenceValue(mContext, KEY, !flag);

	}

	@Override
	public void notifyCancelAction() {
		// Called through the cancel-reset listener registered in onCreate, undoing the check set
		// when the reset row was tapped.
		mResetSwitch.setChecked(false);

	}

	/**
	 * Each call inflates a new period_setting view and replaces periodbuilderalert with a new
	 * dialog that a back press or an outside touch dismisses. Each of the four options stores its
	 * period (10, 30, 60 or 120) and turns the period switch on.
	 */
	private void showPeriodBox() {

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v_pop = inflater.inflate(R.layout.period_setting, null);
		periodbuilderalert = new AlertDialog.Builder(mContext)
				.setTitle(getResources().getString(R.string.notify_period))
				.setView(v_pop).show();
		periodbuilderalert.setCanceledOnTouchOutside(true);
		periodbuilderalert.setCancelable(true);
		TextView period_10 = (TextView) v_pop.findViewById(R.id.period_10);
		period_10.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The option saves its period and turns the period switch on before the views
					// are re-synced.
					Utility.setSharedPreferenceValue(mContext,
							"key_notify_period", 10);
					Utility.setSharedPreferenceValue(mContext,
							"key_enable_notify_period", true);
					// Both keys were just written, so initPreferenceValue takes its key-present
					// branch: the switch is checked with ChooerSwitchStyle, and the 30 passed
					// below is only a read fallback.
					initPreferenceValue(mNotifyPeriodSwitch,
							"key_enable_notify_period", true);
					initPreferenceValue(mNotifyPeriodSummeryView,
							"key_notify_period", 30);
					periodbuilderalert.dismiss();

				} catch (Exception e) {
					// The dialog is dismissed even if storing or redrawing throws.
					periodbuilderalert.dismiss();
				}
			}
		});
		TextView period_30 = (TextView) v_pop.findViewById(R.id.period_30);
		period_30.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Same steps as the 10 option, storing 30.
					Utility.setSharedPreferenceValue(mContext,
							"key_notify_period", 30);
					Utility.setSharedPreferenceValue(mContext,
							"key_enable_notify_period", true);
					initPreferenceValue(mNotifyPeriodSwitch,
							"key_enable_notify_period", true);
					initPreferenceValue(mNotifyPeriodSummeryView,
							"key_notify_period", 30);
					periodbuilderalert.dismiss();

				} catch (Exception e) {
					periodbuilderalert.dismiss();
				}
			}
		});
		TextView period_60 = (TextView) v_pop.findViewById(R.id.period_60);
		period_60.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Same steps as the 10 option, storing 60.
					Utility.setSharedPreferenceValue(mContext,
							"key_notify_period", 60);
					Utility.setSharedPreferenceValue(mContext,
							"key_enable_notify_period", true);
					initPreferenceValue(mNotifyPeriodSwitch,
							"key_enable_notify_period", true);
					initPreferenceValue(mNotifyPeriodSummeryView,
							"key_notify_period", 30);
					periodbuilderalert.dismiss();

				} catch (Exception e) {
					periodbuilderalert.dismiss();
				}

			}
		});
		TextView period_120 = (TextView) v_pop.findViewById(R.id.period_120);
		period_120.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Same steps as the 10 option, storing 120.
					Utility.setSharedPreferenceValue(mContext,
							"key_notify_period", 120);
					Utility.setSharedPreferenceValue(mContext,
							"key_enable_notify_period", true);
					initPreferenceValue(mNotifyPeriodSwitch,
							"key_enable_notify_period", true);
					initPreferenceValue(mNotifyPeriodSummeryView,
							"key_notify_period", 30);
					periodbuilderalert.dismiss();

				} catch (Exception e) {
					periodbuilderalert.dismiss();
				}

			}

		});
	}

}
