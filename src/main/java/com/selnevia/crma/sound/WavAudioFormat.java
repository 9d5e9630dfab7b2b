/*
 * Immutable holder, built through wavFormat, that derives the block align and byte rate used by
 * the WAV header.
 */
package com.selnevia.crma.sound;

/**
 * PCM format of a WAV file: sample rate, bits per sample and channel count.
 */
public class WavAudioFormat {

    public final int sampleRate;
    public final int bitsPerSample;
    public final int channels;

    private WavAudioFormat(int sampleRate, int bitsPerSample, int channels) {
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.channels = channels;
    }

    public static WavAudioFormat wavFormat(int sampleRate, int bitsPerSample, int channels) {
        return new WavAudioFormat(sampleRate, bitsPerSample, channels);
    }

    int getBlockAlign() {
        // For example, 2 channels of 16 bits give 4 bytes per frame.
        return channels * bitsPerSample / 8;
    }

    int getByteRate() {
        // For example, 8000 Hz at 1 byte per frame gives 8000 bytes per second.
        return sampleRate * getBlockAlign();
    }
}
