/*
 * Plays sounds through a native library loaded when the class initializes; setSource only stores
 * the path that play hands to the native call, so isLoaded is always true.
 */
package com.velravik.desktop.util;

public class NativeSound extends Sound {
	static {
		System.loadLibrary("soundLib");
	}
	private native void playSound(String s);
	
	String soundPath;
	
	public NativeSound(String path) {
		super(path);
	}

	@Override
	public boolean isLoaded() {
		return true;
	}
	
	@Override
	public void play() {
		playSound(soundPath);
	}
	
	@Override
	public void setSource(String soundPath) {
		this.soundPath = soundPath;
	}
}
