/*
 * Wraps a native harmonics data file whose path goes to native init at construction.
 * getNextStationRef hands out station references one call at a time. getTide and getCurrent wrap a
 * station's peer handle in Tide or Current objects that keep this file as their source.
 */
package com.weltevo.library;

import com.weltevo.library.common.NativeObject;
import com.weltevo.library.xtide.Current;
import com.weltevo.library.xtide.Tide;

import java.io.File;
import java.util.List;

public class HarmonicsFile extends NativeObject {

	private String mFilePath;
	private List<StationRef> mStationRefList;
	
	
	/**
	 * A null File falls back to a fixed default path instead of failing.
	 */
	public HarmonicsFile(File file) {
		this( file != null ? file.getAbsolutePath() : "/data/user/0/com.flytomap.tides_currents/h.tcd");
	}
	
	public HarmonicsFile(String filePath) {
		mFilePath = filePath;
		init(filePath);
	}
	
	/**
	 * Only the reference's peer handle is passed on, so the Tide reads its data through that
	 * handle.
	 */
	public ITide getTide(StationRef station) {
		return new Tide(this, station.getPeer());
	}
	
	public ITide getTide(long peer) {
		return new Tide(this, peer);
	}
	
	public ICurrent getCurrent(StationRef station) {
		return new Current(this, station.getPeer());
	}
	
	public ICurrent getCurrent(long peer) {
		return new Current(this, peer);
	}
	
	public String getFilePath() {
		return mFilePath;
	}

	private native void init(String filepath);
	

	public native StationRef getNextStationRef();

	@Override
	public native void free();

}
