/*
 * Feeds a ViewPager two ChooseListFragment pages, tides first and currents second, and names them
 * with ChooseListFragment.getTitle. The constructor attaches itself to the given pager, so making
 * the adapter is all a caller needs to do to fill the pager.
 */
package com.weltevo.app.choose;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class ChoosePagesAdapter extends FragmentPagerAdapter {
	private ViewPager mPager;
	private FragmentActivity mActivity;

	public ChoosePagesAdapter(FragmentActivity activity, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		mActivity = activity;
		mPager = pager;
		mPager.setAdapter(this);
	}

	@Override
	public Fragment getItem(int position) {
		Bundle bundle = new Bundle();
		switch (position) {
		case 0:
			// The page position decides the "isCurrent" argument, so page 0 lists tides and page 1
			// lists currents.
			bundle.putBoolean("isCurrent", false);
			break;
		case 1:
			bundle.putBoolean("isCurrent", true);
			break;
		default:
			break;
		}

		return ChooseListFragment.newInstance(bundle);
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public int getItemPosition(Object object) {
		// Reporting every page as unchanged keeps the existing fragments when the pager refreshes
		// instead of rebuilding them.
		return POSITION_UNCHANGED;
	}

	@Override
	public String getPageTitle(int position) {
		return ChooseListFragment.getTitle(position, mActivity);
	}

	public int getSelectedNavigationIndex() {
		// The selected page index follows getItem's order: 0 for tides, 1 for currents.
		return (this.mPager.getCurrentItem());
	}

	@Override
	protected void finalize() throws Throwable {

		this.mPager.removeAllViews();
		this.mPager = null;
		this.mActivity = null;
		super.finalize();
	}
}
