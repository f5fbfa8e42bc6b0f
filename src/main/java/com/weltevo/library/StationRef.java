/*
 * Java handle for a station record held by native code, exposing its record number, name,
 * position, time zone and the reference and current flags. It is built either from field values or
 * from an existing native peer.
 */
package com.weltevo.library;

import com.weltevo.library.common.NativeObject;

public final class StationRef extends NativeObject {
	
	/**
	 * All eight values go to native init; the getters read them back from native code.
	 */
	public StationRef(String filePath, int recordNumber, String name, float latitude, float longitude, String timeZone, boolean reference, boolean current) {
		init(filePath, recordNumber, name, latitude, longitude, timeZone, reference, current);
	}
	
	/**
	 * Only the peer is used; name and reference are ignored.
	 */
	public StationRef(long peer, String name, boolean reference) {
		init(peer);
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
	/**
	 * Returns the inherited native handle; HarmonicsFile passes it to Tide and Current to reach
	 * this station's data.
	 */
	public long getPeer() {
		return mPeer;
	}

	private native void init(String filePath, int recordNumber, String name, float latitude, float longitude, String timeZone, boolean reference, boolean current);
	
	private native void init(long peer);

	@Override
	public native void free();
	
	public native boolean isCurrent();
	
	public native boolean isReference();
	
	public native float getLatitude();
	
	public native String getName();
	
	public native int getRecordNumber();
	
	public native float getLongitude();
	
	public native String getTimeZone();
}
