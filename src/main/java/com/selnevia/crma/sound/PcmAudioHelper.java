/*
 * Builds a 44-byte header, copies the raw samples after it, and adds one zero byte when the data
 * length is odd. writeInt and writeShort write little-endian, as RIFF requires, because
 * DataOutputStream's own writeInt is big-endian.
 */
package com.selnevia.crma.sound;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps raw PCM data in a RIFF/WAVE file (a data chunk of odd size gets its pad byte).
 */
public class PcmAudioHelper {

    public static void convertRawToWav(WavAudioFormat format, File rawFile, File wavFile) throws IOException {
        // The length is cast to int, so the sizes written are right only for files under 2 GiB.
        int dataSize = (int) rawFile.length();
        // For example, 1001 data bytes give pad 1: the RIFF size is 36 + 1001 + 1 = 1038, and the
        // data chunk still says 1001.
        int pad = dataSize % 2;
        try (InputStream in = new FileInputStream(rawFile);
             DataOutputStream out = new DataOutputStream(new FileOutputStream(wavFile))) {
            // writeBytes writes the low byte of each char, which is exact for these ASCII chunk
            // tags.
            out.writeBytes("RIFF");
            // 36 covers "WAVE" (4), the fmt chunk header and body (8 + 16) and the data chunk
            // header (8).
            writeInt(out, 36 + dataSize + pad);
            out.writeBytes("WAVE");
            out.writeBytes("fmt ");
            // 16 is the length of a PCM fmt chunk body; the 1 that follows is the PCM format tag.
            writeInt(out, 16);
            writeShort(out, 1);
            writeShort(out, format.channels);
            writeInt(out, format.sampleRate);
            writeInt(out, format.getByteRate());
            writeShort(out, format.getBlockAlign());
            writeShort(out, format.bitsPerSample);
            out.writeBytes("data");
            // The data chunk size excludes the pad byte, which counts only in the RIFF size.
            writeInt(out, dataSize);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            if (pad == 1) {
                out.write(0);
            }
        }
    }

    /**
     * OutputStream.write keeps only the low 8 bits, so shifting alone splits the value. For
     * example, 44100 (0xAC44) is written as 44 AC 00 00.
     */
    private static void writeInt(OutputStream out, int value) throws IOException {
        out.write(value);
        out.write(value >> 8);
        out.write(value >> 16);
        out.write(value >> 24);
    }

    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value);
        out.write(value >> 8);
    }
}
