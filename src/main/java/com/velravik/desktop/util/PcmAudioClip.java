package com.velravik.desktop.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

///////////////////////////////////////////////////
// PCM BASED AUDIO CLIP
///////////////////////////////////////////////////
class PcmAudioClip {

    // public functions for accessing data
    public AudioFormat format;
    public byte[] data;
    public int position;
    public boolean finished = false;
    public int sizeBytes;

    // create clip from PCM array
    public PcmAudioClip(byte[] data, AudioFormat format) {
        // store data
        this.data = data;
        this.position = 0;
        this.format = format;
    }
    
    // create clip by fully decoding AudioInputStream into memory
    public PcmAudioClip(AudioInputStream audioInputStreamIn) throws IOException {

        // create a big byte array stream
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The buffer holds exactly one frame, so every read returns whole frames. The format's
        // frame size must be positive, because an unspecified size of -1 makes this array
        // allocation throw.
        byte[] tempReadArray = new byte[audioInputStreamIn.getFormat().getFrameSize()];
        int count=0;
        while ((count=audioInputStreamIn.read(tempReadArray))>=0) {
            byteArrayOutputStream.write(tempReadArray, 0, count);
        }
        audioInputStreamIn.close();
        data = byteArrayOutputStream.toByteArray();
        position = 0;
        // The format is still readable after close and is taken from the same stream the bytes
        // came from.
        format = audioInputStreamIn.getFormat();
    }

    // set the size of the sound by converting from milliseconds to bytes
    public void setSizeFromMs(int milliseconds) {
        // For example, 2 channels at 44100 Hz and 16 bits give 2 * 44100 * 16 / 8 = 176400 bytes
        // per second.
        float bytesInOneSecond = this.format.getChannels() * this.format.getSampleRate() * this.format.getSampleSizeInBits()  / 8.0f;

        // Continuing the example, 500 ms gives 500 * 176400 / 1000 = 88200 bytes. The fraction is
        // truncated toward zero.
        this.sizeBytes = (int)(milliseconds * bytesInOneSecond / 1000.0f);
    }
}
