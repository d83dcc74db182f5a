/*
 * Loads a whole audio file into a javax.sound Clip and replays it from its start on demand:
 * setSource fills the clip, isLoaded reports whether that worked, and play rewinds and starts it.
 */
package com.velravik.desktop.util;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;

public class ClipPlayer extends Sound {
    private Clip clip;

    public ClipPlayer(String fileName) {
        super(fileName);
    }

    @Override
    public void setSource(String source) {
        File f = new File(source);
        // Cleared first so that a failure at either stage below leaves isLoaded() false instead of
        // keeping an earlier clip.
        clip = null;
        AudioInputStream ais = null;
        try {
            ais = AudioSystem.getAudioInputStream(f);
        } catch (Exception e) {
            ErrorReportFrame.reportError("", e);
        }
        if (ais != null) {
            AudioFormat format = ais.getFormat();
            DataLine.Info info = new DataLine.Info(Clip.class, format);
            try {
                clip = (Clip) AudioSystem.getLine(info);
                clip.open(ais);
                ais.close();
            } catch (Exception ex) {
                ErrorReportFrame.reportError("", ex);
                clip = null;
            }
        } else {
            System.out.println("ClipPlayer.<init>(): can't get data from file " + f.getName());
        }
    }

    @Override
    public boolean isLoaded() {
        return clip != null;
    }

    @Override
    public void play() {
        // Rewinding to frame 0 makes each call restart the sound; the clip must be loaded, since
        // it is used here without a null check.
        clip.setFramePosition(0);
        clip.start();
    }
}
