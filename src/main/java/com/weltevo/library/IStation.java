/*
 * Information shared by tide and current stations: name, sun and moon rise and set times, moon
 * phase for a time, and metadata looked up by name.
 */
package com.weltevo.library;

public interface IStation{
	
	//info methods
	String getStationName();
	public RiseAndSet getSunsetAndSunrise(long time);
	public RiseAndSet _getMoonsetAndMoonrise(long time);
	public int getMoonPhase(long time);
	String getMetadataByName(String name);
		
	
	/**
	 * Moon phase codes run 0 to 7 from new through waning crescent, with -1 for an error.
	 */
	public static final int MOON_ERROR           = -1;
	public static final int MOON_NEW             =  0;
	public static final int MOON_WAXING_CRESCENT =  1;
	public static final int MOON_FIRST_QUARTER   =  2;
	public static final int MOON_WAXING_GIBBOUS  =  3;
	public static final int MOON_FULL            =  4;
	public static final int MOON_WANING_GIBBOUS  =  5;
	public static final int MOON_LAST_QUARTER    =  6;
	public static final int MOON_WANING_CRESCENT =  7;

	
	/**
	 * Boxed Long fields start as null, so a null rise or set time means no value was filled in.
	 */
	final static class RiseAndSet {
		public Long riseTime = null;
		public Long setTime  = null;
	}
}
