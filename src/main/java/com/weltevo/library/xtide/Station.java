/*
 * Base for Tide and Current: the constructor hands the source file and station peer to native
 * init. The station name, sun and moon times, moon phase and metadata lookups are native.
 */
package com.weltevo.library.xtide;

import com.weltevo.library.HarmonicsFile;
import com.weltevo.library.IStation;
import com.weltevo.library.common.NativeObject;

public class Station extends NativeObject implements IStation {


	/**
	 * Initialization is native, so the peer must come from the same harmonics file.
	 */
	public Station(HarmonicsFile file, long peer) {
		init(file, peer);
	}

	
	
	@Override
	public native String getStationName();

	@Override
	public native IStation.RiseAndSet getSunsetAndSunrise(long time);

	public native IStation.RiseAndSet getMoonsetAndMoonrise(long time);

	@Override
	public native int getMoonPhase(long time);

	@Override
	public native String	getMetadataByName(String name);
	
	
	@Override
	public RiseAndSet _getMoonsetAndMoonrise(long time) {
		return getMoonsetAndMoonrise(time);
	}
	
	protected native void init(HarmonicsFile file, long peer);


	@Override
	public native void free();


}
