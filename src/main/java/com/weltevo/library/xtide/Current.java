/*
 * Current-station view of a harmonics file. Speeds, directions and events come from native
 * methods. The underscore methods required by ICurrent forward to the matching native methods, so
 * callers using the interface get the native results.
 */
package com.weltevo.library.xtide;

import com.weltevo.library.HarmonicsFile;
import com.weltevo.library.ICurrent;

public class Current extends Station implements ICurrent {

	public Current(HarmonicsFile file, long peer) {
		super(file, peer);
	}

	/**
	 * Native sample of speed and direction at the given time.
	 */
	public native ICurrent.CurrentSample getPrediction(long time);

	public native ICurrent.CurrentSample[] getWeekCurrentPrediction(long time);

	@Override
	public ICurrent.CurrentSample[] getDailyPrediction(long time) {
		return null;
	}

	@Override
	public native ICurrent.CurrentSample[] getArbitraryDaysCurrentPrediction(long time, int days);

	public native ICurrent.CurrentSample[][] getDailyEvents(long time);

	@Override
	public CurrentSample[] _getWeekCurrentPrediction(long time) {
		return getWeekCurrentPrediction(time);
	}

	@Override
	public CurrentSample _getPrediction(long time) {
		return getPrediction(time);
	}

	@Override
	public CurrentSample[][] _getDailyEvents(long time) {
		return getDailyEvents(time);
	}
}
