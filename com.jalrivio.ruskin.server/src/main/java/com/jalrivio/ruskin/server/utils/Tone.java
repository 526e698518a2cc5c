/*
 * Plays sine tones on the default audio output: sound opens a signed 8-bit mono line at 8000
 * samples per second, writes samples one byte at a time, then drains and closes it.
 */
package com.jalrivio.ruskin.server.utils;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * This class is intended to contain methods for producing sound
 */
public class Tone
{
    public static final float SAMPLE_RATE = 8000f;

    public static void sound(int hz, int msecs)
    {
        try
        {
            byte[] buf = new byte[1];
            AudioFormat af =
                new AudioFormat(
                                SAMPLE_RATE, // sampleRate
                                8, // sampleSizeInBits
                                1, // channels
                                true, // signed
                                false); // bigEndian
            SourceDataLine sdl = AudioSystem.getSourceDataLine(af);
            sdl.open(af);
            sdl.start();
            // At 8000 samples per second there are 8 samples per millisecond, so msecs 100 writes
            // 800 samples.
            for (int i = 0; i < msecs * 8; i++)
            {
                // One full cycle spans SAMPLE_RATE/hz samples; at 1000 Hz that is 8 samples.
                double angle = i / (SAMPLE_RATE / hz) * 2.0 * Math.PI;
                // Scaling by 110 keeps every sample within the signed byte range.
                buf[0] = (byte)(Math.sin(angle) * 110.);
                sdl.write(buf, 0, 1);
            }
            // drain blocks until queued samples have played, so sound returns only after the tone
            // ends.
            sdl.drain();
            sdl.stop();
            sdl.close();
        }
        catch (LineUnavailableException e)
        {
        }
    }

    public static void main(String[] args)
    {

        sound(1000, 100);
        sound(100, 1000);
        sound(5000, 100);

    }

}
