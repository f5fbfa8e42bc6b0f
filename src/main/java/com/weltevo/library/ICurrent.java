/*
 * Current-station contract, giving single samples, week samples, daily events and per-day
 * predictions as CurrentSample values of speed, direction and time.
 */
package com.weltevo.library;

public interface ICurrent extends IStation {
	/**
	 * Three event-kind codes: flood 0, ebb 1, slack 2.
	 */
	public static final int FLOOD_EVENTS = 0;
	public static final int EBB_EVENTS   = 1;
	public static final int SLACK_EVENTS = 2;
	
	public CurrentSample _getPrediction(long time);
	public CurrentSample[] _getWeekCurrentPrediction(long time);
	public CurrentSample[][] _getDailyEvents(long time);
	
	public CurrentSample[] getDailyPrediction(long time);
	public CurrentSample[] getArbitraryDaysCurrentPrediction(long time,final int days);


	/**
	 * Plain value holder that native code and callers fill and read directly.
	 */
	static final class CurrentSample {
		public double speed;
		public double direction;
		public long   time;
		
		public CurrentSample(double speed, double direction, long time){
			this.speed = speed;
			this.direction = direction;
			this.time = time;
		}
	}
}
