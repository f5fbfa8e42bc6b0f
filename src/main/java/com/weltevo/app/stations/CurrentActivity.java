/*
 * Shows current predictions for one station, as TideActivity shows a tide's. It is TideActivity
 * with a current's parts: the "station_id" is looked up among the currents, and a CurrentView and a
 * CurrDirectionView take the places of the tide graph and value. The launch extras, the layout,
 * the sun and moon panel, the date, the menu, the favourite toggle and Up work as on the tide
 * screen.
 */
package com.weltevo.app.stations;

import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.zenreno.app.R;
import com.weltevo.app.HarmonicsFileSI;
import com.weltevo.library.ICurrent;
import com.weltevo.library.IStation;
import com.weltevo.library.StationRef;
import com.weltevo.views.CurrDirectionView;
import com.weltevo.views.CurrentView;

import java.util.Calendar;

/**
 * Activity that shows the current prediction graph, the sun and moon view and the current's speed
 * and direction for a single station.
 */
public class CurrentActivity extends TideActivity implements CurrentView.OnSampleChanged {

	private CurrentView currentView;
	private CurrDirectionView currDirectionView;

	@Override
	protected String getStationsPath() {
		return "/currents";
	}

	@Override
	protected IStation createStation(StationRef st_ref) {
		return HarmonicsFileSI.getInstance().getCurrent(st_ref);
	}

	@Override
	protected void addGraph(IStation station, Calendar baseTime, int days,
			LayoutInflater inflater) {
		((RelativeLayout) mMainView.findViewById(R.id.tideCurrentGraphArea))
				.addView(currentView = new CurrentView(this, baseTime, (ICurrent) station, days));

		currDirectionView = new CurrDirectionView(this, null);
		currDirectionView.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		((RelativeLayout) mMainView.findViewById(R.id.tideCurrentDisplayArea))
				.addView(currDirectionView);
	}

	@Override
	protected void initGraph() {
		currentView.init();
	}

	@Override
	protected void startGraph(long minute) {
		currentView.setOnSampleChangeListener(this);
		currentView.setMinute(minute);
	}

	@Override
	public void onSampleChanged(Calendar time, ICurrent.CurrentSample sample,
			boolean is_speed_increasing) {
		dateview.setDate(time.getTimeInMillis());
		currDirectionView.onSampleChanged(time, sample, is_speed_increasing);
		// The sun and moon view only follows the time of the sample.
		sunAndMoonView.onSampleChanged(time, (float) sample.speed, 0, 0);
	}
}
