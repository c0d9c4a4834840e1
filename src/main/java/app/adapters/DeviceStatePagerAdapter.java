/*
 * Builds one DashboardFragment page per device map for a view pager. Each page gets that device's
 * name, address, battery and fall-detection values plus its own tab index as fragment arguments.
 */
package app.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.dashboard.DashboardFragment;
import com.solrenex.valrt.VALRTApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceStatePagerAdapter extends FragmentStatePagerAdapter {
	public ArrayList<HashMap<String, String>> devices;
	public int count = 0;
	public String deviceName, deviceAddress, batteryStatus, falldetectionStatus;

	public DeviceStatePagerAdapter(FragmentManager fm, ArrayList<HashMap<String, String>> devices) {
		super(fm);
		this.devices = devices;
		// The page count is captured once here, so later additions to or removals from the devices
		// list do not change getCount unless count is updated too.
		this.count = devices.size();
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Fragment getItem(int position) {
		// These fields are overwritten on every call, so they only hold the values of the page
		// most recently created.
		deviceName = devices.get(position).get(VALRTApplication.DEVICE_NAME);
		deviceAddress = devices.get(position).get(VALRTApplication.DEVICE_ADDRESS);
		batteryStatus = devices.get(position).get(VALRTApplication.BATTERY_STATUS);
		falldetectionStatus = devices.get(position).get(VALRTApplication.FALLDETECTION_STATUS);

		Fragment fragment = new DashboardFragment();
		Bundle args = new Bundle();
		args.putString(VALRTApplication.DEVICE_NAME, deviceName);
		args.putString(VALRTApplication.DEVICE_ADDRESS, deviceAddress);
		args.putString(VALRTApplication.BATTERY_STATUS, batteryStatus);
		args.putString(VALRTApplication.FALLDETECTION_STATUS, falldetectionStatus);
		// The tab index lets each page know its position in the pager.
		args.putInt(VALRTApplication.TAB_POSITION, position);
		fragment.setArguments(args);
		return fragment;
	}
}
