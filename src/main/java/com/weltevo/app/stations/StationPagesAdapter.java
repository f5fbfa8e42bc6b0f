/*
 * Supplies three station list pages to a ViewPager: tides, currents and favorites, each a
 * StationsListFragment built from an arguments bundle. The constructor attaches the adapter to the
 * pager, and page titles come from StationsListFragment.getTitle.
 */
package com.weltevo.app.stations;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class StationPagesAdapter extends FragmentPagerAdapter {
	
	private int mElementCount;
	
	private ViewPager mPager;
	
	private FragmentActivity mActivity;

	
	public StationPagesAdapter(FragmentActivity activity, ViewPager pager) {
		
		super(activity.getSupportFragmentManager());		
		
		mActivity = activity;
		mPager = pager;
		
		mElementCount = 3;
		
		// Attaching here means the pager is ready once the constructor returns, so callers can set
		// the current page right after.
		mPager.setAdapter(this);
		
	}
	
	@Override
	public int getCount() {		
		return mElementCount;
	}

	@Override
	public Fragment getItem(int position) {
		
		Bundle bundle = new Bundle();
			
		switch (position)
		{
			
			case 0: 	
				// Position 0 lists tide stations and 1 currents; position 2 sets only
				// showFavorites.
				bundle.putBoolean("isCurrent", false);		
				break;	
			case 1: 
				bundle.putBoolean("isCurrent", true);		
				break;						
			case 2: 				
				bundle.putBoolean("showFavorites", true);
				break;
		}
			
		return StationsListFragment.newInstance(bundle);	
	}
	
	@Override
	public int getItemPosition(Object object) {
		
		// Existing page fragments are kept on notifyDataSetChanged; only the count and titles are
		// read again.
		return PagerAdapter.POSITION_UNCHANGED;
	}
	
	@Override
	public String getPageTitle(int position) {
		return StationsListFragment.getTitle(position, mActivity);
	}
	
	public int getSelectedNavigationIndex() {
		
		return mPager.getCurrentItem();
	}

	@Override
	protected void finalize() throws Throwable {
		
		mPager.removeAllViews();
		
		mPager = null;
		mActivity = null;
		
		super.finalize();
	}
	

}
