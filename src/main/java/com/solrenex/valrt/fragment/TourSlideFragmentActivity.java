/*
 * Builds the six-page onboarding tour. Six fragments are created by class name in a fixed order,
 * handed to FragmentListPagerAdapter, and shown in a ViewPager with a circle page indicator. The
 * order of the add calls is the page order, so the video slide is the fifth page. The activity
 * keeps no state about the current page and only connects the pager to its adapter and indicator.
 */
package com.solrenex.valrt.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentActivity;

import app.adapters.FragmentListPagerAdapter;
import app.dashboard.TourFirstSlideFragment;
import app.dashboard.TourSecondSlideFragment;
import app.dashboard.TourThirdSlideFragment;
import app.dashboard.TourSlideFragment;
import app.dashboard.VideoSlideFragment;
import app.dashboard.TourSlideSixthFragment;

import com.solrenex.valrt.R;
import com.solrenex.valrt.views.CirclePageIndicator;

import java.util.Vector;

public class TourSlideFragmentActivity extends FragmentActivity {

    public CirclePageIndicator pageIndicator;
    public FragmentListPagerAdapter tourAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.fragment_activity_tourslide);

        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

        // Index 0 of this Vector is the page shown first, and index 5 is the last page a swipe can
        // reach.
        Vector<Fragment> tourFragmentList = new Vector<Fragment>();
        // Fragment.instantiate creates each fragment from its class name through its public
        // no-argument constructor, without an arguments bundle.
        tourFragmentList.add(Fragment.instantiate(this, TourFirstSlideFragment.class.getName()));
        tourFragmentList.add(Fragment.instantiate(this, TourSecondSlideFragment.class.getName()));
        tourFragmentList.add(Fragment.instantiate(this, TourThirdSlideFragment.class.getName()));
        tourFragmentList.add(Fragment.instantiate(this, TourSlideFragment.class.getName()));
        tourFragmentList.add(Fragment.instantiate(this, VideoSlideFragment.class.getName()));
        tourFragmentList.add(Fragment.instantiate(this, TourSlideSixthFragment.class.getName()));


        // The adapter serves these six fragments through this activity's support fragment manager.
        tourAdapter = new FragmentListPagerAdapter(super.getSupportFragmentManager(), tourFragmentList);

        ViewPager tourSlideViewPager = (ViewPager) super.findViewById(R.id.tourslide_fragment_viewpager);

        tourSlideViewPager.setAdapter(tourAdapter);

        // The indicator takes its pages from this pager, which by now has the six-fragment
        // adapter.
        pageIndicator.setViewPager(tourSlideViewPager);
    }
}
