/*
 * Plays a sound file as an applet audio clip; the inherited constructor calls setSource, which
 * loads the clip that play and isLoaded rely on.
 */
package com.velravik.desktop.util;

import java.applet.AudioClip;
import java.io.File;
import java.net.MalformedURLException;

import javax.swing.JApplet;

public class AppletSound extends Sound {
	/**
	 * No initializer here: the superclass constructor sets this through setSource, and an
	 * initializer would then reset it to null.
	 */
	AudioClip clip;  
	
	public AppletSound(String path) {
		super(path);
	}
	
	@Override
	public void play() {
		clip.play();
	}
	
	@Override
	public boolean isLoaded() {
		return clip != null;
	}
	
	@Override
	public void setSource(String path) {
		File file=new File(path);
		try {
			clip = JApplet.newAudioClip(file.toURI().toURL());
		} catch (MalformedURLException e) {
			ErrorReportFrame.reportError("", e);
		}
	}
}
