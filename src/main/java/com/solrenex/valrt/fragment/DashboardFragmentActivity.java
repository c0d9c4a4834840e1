/*
 * Shows each device from DeviceDatabase.getAllDevices as a page in a swipeable ViewPager, with a
 * circle indicator that follows the current page. The list is read once in onCreate and handed to
 * DeviceStatePagerAdapter, so database changes appear only after the activity is created again.
 */
package com.solrenex.valrt.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentActivity;

import app.adapters.DeviceStatePagerAdapter;
import app.db.DeviceDatabase;

import com.solrenex.valrt.R;
import com.solrenex.valrt.views.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;

public class DashboardFragmentActivity extends FragmentActivity{

    public DeviceDatabase dataStore;
    public ArrayList<HashMap<String, String>> items;
    public DeviceStatePagerAdapter adapter;
    public ViewPager viewPager;
    public CirclePageIndicator pageIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity_dashboard);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        dataStore = new DeviceDatabase(this);
        // Each map in the list holds one device's string fields and becomes one pager page.
        items = dataStore.getAllDevices();
        adapter = new DeviceStatePagerAdapter(getSupportFragmentManager(),items);

        viewPager.setAdapter(adapter);
        pageIndicator.setViewPager(viewPager);
        // With exactly one device the indicator is set to GONE and takes no space; with zero or
        // several devices it stays as the layout set it.
        if(items.size()==1)
            pageIndicator.setVisibility(View.GONE);
    }
}
