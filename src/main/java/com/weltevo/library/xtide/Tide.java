/*
 * Tide-station view of a harmonics file. Levels, week and multi-day series and daily events come
 * from native methods. The underscore methods required by ITide forward to them.
 */
package com.weltevo.library.xtide;

import com.weltevo.library.HarmonicsFile;
import com.weltevo.library.ITide;

public class Tide extends Station implements ITide {

	public Tide(HarmonicsFile file, long peer) {
		super(file, peer);
	}

	public native float getPrediction(long time);

	public native float[] getWeekTidePrediction(long time);

	@Override
	public ITide.TideSample[] getDailyPrediction(long time) {
		return null;
	}
	
	@Override
	public native float[] getArbitraryDaysTidePrediction(long time, int days);

	/**
	 * Outer array indexed by ITide.LOW_LEVEL_EVENTS and HIGH_LEVEL_EVENTS.
	 */
	public native ITide.TideSample[][] getDailyEvents(long time);


	@Override
	public float[] _getWeekTidePrediction(long time) {
		return getWeekTidePrediction(time);
	}

	@Override
	public float _getPrediction(long time) {
		return getPrediction(time);
	}

	@Override
	public TideSample[][] _getDailyEvents(long time) {
		return getDailyEvents(time);
	}

}
