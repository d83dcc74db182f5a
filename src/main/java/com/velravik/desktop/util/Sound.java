package com.velravik.desktop.util;

abstract public class Sound {
	
	/**
	 * Creates a new sound for playing using path, which is a full 
	 * path to a sound file.
	 */
	public Sound(String path) {
		// Runs the subclass setSource before the subclass field initializers.
		setSource(path);
	}
	
	public abstract void play();
	
	public abstract boolean isLoaded();
	
	public abstract void setSource(String name);
}
