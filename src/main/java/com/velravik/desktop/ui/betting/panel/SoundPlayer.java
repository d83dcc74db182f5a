/*
 * Loads sounds as ClipPlayer objects and plays them at once or after a delay, skipping any sound
 * that failed to load.
 */
package com.velravik.desktop.ui.betting.panel;

import com.velravik.desktop.util.ClipPlayer;
import com.velravik.desktop.util.Sound;

import javax.swing.Timer;

/**
 * Loads sound files and plays them through Java Sound clips. A sound that could not be loaded
 * (missing file, no audio device) is skipped silently when played.
 */
public class SoundPlayer {

    /**
     * @param path the sound file, e.g. "data/sounds/bingbong.wav"
     * @return the loaded sound; its isLoaded() is false when loading failed
     */
    public Sound load(String path) {
        return new ClipPlayer(path);
    }

    /**
     * Plays the sound from its start.
     *
     * @param sound       a sound from {@link #load(String)}
     * @param delayMillis wait this long before playing; zero or less plays it at once
     */
    public void play(Sound sound, int delayMillis) {
        // Null and unloaded sounds are ignored without any error.
        if (sound == null || !sound.isLoaded())
            return;
        if (delayMillis <= 0) {
            sound.play();
        } else {
            // A one-shot Swing timer plays the sound on the event dispatch thread after the delay,
            // without blocking the caller. Each call gets its own timer, so delayed plays do not
            // cancel each other.
            Timer timer = new Timer(delayMillis, e -> sound.play());
            timer.setRepeats(false);
            timer.start();
        }
    }
}
