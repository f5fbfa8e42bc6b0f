/*
 * Keeps the app's one HarmonicsFile. InitializeActivity hands over the copy of the harmonics file
 * that it puts in the app's own storage. A process that starts elsewhere (a widget, the provider)
 * opens HarmonicsFile's fallback path, which is that same copy on a device.
 */
package com.weltevo.app;

import com.weltevo.library.HarmonicsFile;

import java.io.File;

public class HarmonicsFileSI {

	private static HarmonicsFile sHarmonicsFile;

	/**
	 * Opens the given copy, unless the instance already reads that path.
	 */
	public static synchronized void setFile(File file) {
		if (sHarmonicsFile == null || !sHarmonicsFile.getFilePath().equals(file.getAbsolutePath()))
			sHarmonicsFile = new HarmonicsFile(file);
	}

	public static synchronized HarmonicsFile getInstance() {
		if (sHarmonicsFile == null)
			sHarmonicsFile = new HarmonicsFile((File) null);
		return sHarmonicsFile;
	}
}
