/*
 * Tide-station contract: a level at a time, a week of levels, daily low and high events, and
 * levels over an arbitrary number of days.
 */
package com.weltevo.library;

public interface ITide extends IStation {
	
	float _getPrediction(long time);
	float[] _getWeekTidePrediction(long time);
	TideSample[][] _getDailyEvents(long time); // 0 level = Low Tide 
																						 // 1 level = High Tide 
	   /**extra info methods*/
	public static final int LOW_LEVEL_EVENTS = 0;
	public static final int HIGH_LEVEL_EVENTS= 1; 
		
	TideSample[] getDailyPrediction(long time);
	float[] getArbitraryDaysTidePrediction(long time,final int days);
	
	
	/**
	 * Pairs a tide level with its time.
	 */
	static class TideSample {
		public float value;
		public long  time;
		
		public TideSample(float value, long time){
			this.value = value;
			this.time = time;
		}
	}
	
}
