package com.melrolia.near.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrolia.near.R;

import java.util.ArrayList;

/**
 * The scanned sensors, one row per device address. The row at the connecting position shows a
 * progress bar while connecting and a mark once connected.
 */
public class LeDeviceListAdapter extends BaseAdapter {
	private final ArrayList<BluetoothDevice> mLeDevices = new ArrayList<BluetoothDevice>();
	private final LayoutInflater mInflator;
	private int mConnectingPosition = -1;
	private boolean mConnected = false;

	public LeDeviceListAdapter(Context context) {
		mInflator = LayoutInflater.from(context);
	}

	public void addDevice(BluetoothDevice device) {
		for (BluetoothDevice known : mLeDevices) {
			if (known.getAddress().equals(device.getAddress())) {
				return;
			}
		}
		mLeDevices.add(device);
	}

	public BluetoothDevice getDevice(int position) {
		if (position < 0 || position >= mLeDevices.size()) {
			return null;
		}
		return mLeDevices.get(position);
	}

	/**
	 * position -1 clears the mark from every row.
	 */
	public void setConnectingPosition(int position, boolean connected) {
		mConnectingPosition = position;
		mConnected = connected;
	}

	@Override
	public int getCount() {
		return mLeDevices.size();
	}

	@Override
	public Object getItem(int position) {
		return mLeDevices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder;
		if (view == null) {
			view = mInflator.inflate(R.layout.paring_item_list, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
			viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progress_connecting);
			viewHolder.imageView = (ImageView) view.findViewById(R.id.selection);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		viewHolder.deviceName.setText(mLeDevices.get(position).getName());
		boolean current = position == mConnectingPosition;
		viewHolder.progressBar.setVisibility(current && !mConnected ? View.VISIBLE : View.GONE);
		viewHolder.imageView.setVisibility(current && mConnected ? View.VISIBLE : View.INVISIBLE);
		return view;
	}
}
