/*
 * Registers a sound file with SoundMixer and keeps the returned handle in status; play restarts
 * that handle, and a negative status reports the sound as not loaded.
 */
package com.velravik.desktop.util;

import java.io.File;

public class FileLoadTask extends Sound {

	private String filePath;
	private volatile int status;

	public FileLoadTask(String filePath) {
		super(filePath);
	}

	@Override
	public void play() {
		SoundMixer.restart(status);
	}

	@Override
	public boolean isLoaded() {
		if (status >= 0)
			return true;
		else
			return false;
	}

	@Override
	public void setSource(String filePath) {
		this.filePath = filePath;
		// Reset first so a failed addSource leaves -1.
		status = -1;
		try {
			status = SoundMixer.addSource(new File(filePath));
			return;
		} catch (Exception e) {
			ErrorReportFrame.reportError("", e);
		}
		return;
	}
}
