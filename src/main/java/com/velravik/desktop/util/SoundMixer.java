/*
 * Keeps up to 256 audio sources in static parallel arrays, each a PcmAudioClip paired with its own
 * SourceDataLine. Callers add sources, toggle each one's finished flag through restart and pause,
 * and call mix repeatedly; each call writes to every flagged line the bytes the clip sizes for the
 * milliseconds since the previous call.
 */
package com.velravik.desktop.util;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

public class SoundMixer {
    private static PcmAudioClip[] streams = new PcmAudioClip[256];
    private static SourceDataLine[] lines = new SourceDataLine[256];
    private static int count = 0;
    private static boolean started = false;
    private static long lastUpdate;

    private static void initialize() {
        started = true;
    }

    /**
     * Slots fill from 0 in order and only closeAll resets them, so at most 256 sources fit between
     * resets; the returned slot is the handle for restart and pause. The line is opened but not
     * started.
     */
    public static int addSource(File file) throws LineUnavailableException, IOException, UnsupportedAudioFileException {
        if (!started)
            initialize();
        AudioInputStream inputStream = AudioSystem.getAudioInputStream(file);
        AudioFormat format = inputStream.getFormat();
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, format, AudioSystem.NOT_SPECIFIED);
        PcmAudioClip stream = new PcmAudioClip(inputStream);
        streams[count] = stream;
        lines[count] = (SourceDataLine) AudioSystem.getLine(info);
        lines[count].open(format);
        count++;
        return count - 1;
    }

    public static int getSourceCount() {
        return count;
    }

    /**
     * Rewinds to the first byte; setting finished to true is what makes mix feed this source.
     */
    public static void restart(int index) {
        if (streams[index] == null)
            return;
        streams[index].position = 0;
        streams[index].finished = true;
    }

    /**
     * Keeps the position; the next mix call stops the line.
     */
    public static void pause(int index) {
        if (streams[index] == null)
            return;
        streams[index].finished = false;
    }

    public static void closeAll() {
        count = 0;
        for (int i = 0; i < streams.length; i++) {
            streams[i] = null;
            if (lines[i] != null) {
                lines[i].stop();
                lines[i].close();
                lines[i] = null;
            }
        }
    }

    /**
     * The first call only records the time. On later calls, with 10 bytes allowed and 4-byte
     * frames, max is trimmed to 8 and position advances by 8.
     */
    public static void mix() {
        long curTime = System.currentTimeMillis();
        int msElapsed = (int) (curTime - lastUpdate);
        if (lastUpdate == 0) {
            lastUpdate = System.currentTimeMillis();
            return;
        }
        for (int i = 0; i < count; i++) {
            if (!streams[i].finished && lines[i].isRunning()) {
                lines[i].stop();

            }
            if (streams[i].finished) {
                streams[i].setSizeFromMs(msElapsed);
                int max = Math.min(streams[i].sizeBytes, streams[i].data.length - streams[i].position);
                // write only whole frames
                max = max - max % streams[i].format.getFrameSize();
                if (max > 0) {
                    lines[i].write(streams[i].data, streams[i].position, max);
                    streams[i].position += max;
                }
                // At the end of data the flag is cleared, so the next call stops the line.
                if (streams[i].position >= streams[i].data.length) {
                    streams[i].finished = false;
                }
                if (!lines[i].isRunning()) {
                    lines[i].start();
                }
            }
        }
        // Uses the time read at the top, so time spent in this loop counts toward the next call.
        lastUpdate = curTime;
    }
}
