package com.weltevo.library.common;

public abstract class NativeObject {

	protected long mPeer;
	/**
	 * When false, finalize leaves free to the native owner and does nothing.
	 */
	protected boolean mTakeCare = true;// if we create it in java we maintain free of object;
	
	static {
		// Runs once, before any subclass's native method can be called.
		System.loadLibrary("XTideInterface");
	}
	
	public final boolean getTakeCare() {
		return mTakeCare;
	}

	@Override
	public final void finalize() {
		// free runs at most through GC finalization here, and only for objects this side owns.
		if(mTakeCare)free();
	}
	
	public abstract void free();
}
