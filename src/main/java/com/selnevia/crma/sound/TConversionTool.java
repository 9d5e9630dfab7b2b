package com.selnevia.crma.sound;

/**
 * Sample conversions for G.711 mu-law audio.
 */
public class TConversionTool {

    private static final int BIAS = 0x84;

    /**
     * Decodes one G.711 mu-law byte to a 16-bit linear sample.
     */
    private static short ulaw2linear(byte ulawByte) {
        // Mu-law bytes are stored with every bit inverted.
        int ulaw = ~ulawByte & 0xFF;
        int exponent = (ulaw >> 4) & 0x07;
        // Byte 0x00 inverts to 0xFF, giving exponent 7 and mantissa 15. That is ((120 + 132) << 7)
        // - 132 = 32124, negated by the sign bit.
        int sample = ((((ulaw & 0x0F) << 3) + BIAS) << exponent) - BIAS;
        return (short) ((ulaw & 0x80) != 0 ? -sample : sample);
    }

    /**
     * Decodes length mu-law bytes from offset to 8-bit PCM, signed or, as 8-bit WAV takes it,
     * unsigned (offset by 128).
     */
    public static byte[] ulaw2pcm8(byte[] buffer, int offset, int length, boolean signed) {
        byte[] pcm = new byte[length];
        for (int i = 0; i < length; i++) {
            // Keeps the top 8 bits: -32124 >> 8 is -126, or 2 unsigned.
            int sample = ulaw2linear(buffer[offset + i]) >> 8;
            pcm[i] = (byte) (signed ? sample : sample + 128);
        }
        return pcm;
    }
}
