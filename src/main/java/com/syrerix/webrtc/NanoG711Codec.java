/*
 * Converts between G.711 A-law or mu-law bytes and 16-bit little-endian PCM. Decoding turns each
 * code byte into two output bytes; encoding turns each two-byte sample into one code byte and
 * drops a trailing odd byte. Invalid array, offset or length returns an empty array rather than
 * throwing.
 */
package com.syrerix.webrtc;

public final class NanoG711Codec {

    private static final int SEG_SHIFT = 4;
    private static final int QUANT_MASK = 0x0F;
    private static final int SEG_MASK = 0x70;
    /**
     * Upper bounds of the eight A-law segments; search returns the index of the first bound at or
     * above a magnitude.
     */
    private static final short[] SEG_END = {
            0x00FF, 0x01FF, 0x03FF, 0x07FF,
            0x0FFF, 0x1FFF, 0x3FFF, 0x7FFF
    };

    private NanoG711Codec() {
    }

    public static byte[] decodeAlaw(byte[] src, int offset, int len) {
        if (src == null || len <= 0 || offset < 0 || offset + len > src.length) {
            return new byte[0];
        }
        byte[] pcm = new byte[len * 2];
        int out = 0;
        for (int i = offset; i < offset + len; i++) {
            short sample = alawToLinear(src[i]);
            // Low byte first, so the output is little-endian.
            pcm[out++] = (byte) (sample & 0xFF);
            pcm[out++] = (byte) ((sample >> 8) & 0xFF);
        }
        return pcm;
    }

    static byte[] decodeUlaw(byte[] src, int offset, int len) {
        if (src == null || len <= 0 || offset < 0 || offset + len > src.length) {
            return new byte[0];
        }
        byte[] pcm = new byte[len * 2];
        int out = 0;
        for (int i = offset; i < offset + len; i++) {
            short sample = ulawToLinear(src[i]);
            pcm[out++] = (byte) (sample & 0xFF);
            pcm[out++] = (byte) ((sample >> 8) & 0xFF);
        }
        return pcm;
    }

    public static byte[] encodeAlaw(byte[] pcm, int offset, int len) {
        if (pcm == null || len <= 1 || offset < 0 || offset + len > pcm.length) {
            return new byte[0];
        }
        // Drops a trailing odd byte; e.g. len 5 encodes two samples into two code bytes.
        int sampleCount = len & ~1;
        byte[] encoded = new byte[sampleCount / 2];
        int out = 0;
        for (int i = offset; i + 1 < offset + sampleCount; i += 2) {
            int lo = pcm[i] & 0xFF;
            // The high byte is not masked, so its sign extends and the combined short keeps the
            // sample's sign.
            int hi = pcm[i + 1] << 8;
            encoded[out++] = linearToAlaw((short) (hi | lo));
        }
        return encoded;
    }

    static byte[] encodeUlaw(byte[] pcm, int offset, int len) {
        if (pcm == null || len <= 1 || offset < 0 || offset + len > pcm.length) {
            return new byte[0];
        }
        int sampleCount = len & ~1;
        byte[] encoded = new byte[sampleCount / 2];
        int out = 0;
        for (int i = offset; i + 1 < offset + sampleCount; i += 2) {
            int lo = pcm[i] & 0xFF;
            int hi = pcm[i + 1] << 8;
            encoded[out++] = linearToUlaw((short) (hi | lo));
        }
        return encoded;
    }

    private static byte linearToAlaw(short pcm16) {
        int mask;
        int search = pcm16;
        if (search >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            // Negative input is mapped to -x - 1, so -1 becomes 0 and -32768 becomes 32767 within
            // range.
            search = -search - 1;
            if (search < 0) {
                search = 32767;
            }
        }

        int segno = search((short) search);
        int aval;
        // Magnitudes above the last segment bound clamp to the largest code for that sign.
        if (segno >= 8) {
            aval = (0x7F ^ mask);
        } else {
            aval = ((segno << SEG_SHIFT)
                    | ((search >> (segno < 2 ? 4 : (segno + 3))) & QUANT_MASK)) ^ mask;
        }
        return (byte) aval;
    }

    /**
     * Returns 8 when the value exceeds every bound.
     */
    private static int search(short val) {
        for (int i = 0; i < SEG_END.length; i++) {
            if (val <= SEG_END[i]) {
                return i;
            }
        }
        return SEG_END.length;
    }

    private static short alawToLinear(byte encoded) {
        int a = encoded ^ 0x55;
        // Quantization bits are scaled up by 16, then offset by a per-segment amount and shifted
        // by segment - 1 for higher segments.
        int t = (a & QUANT_MASK) << 4;
        int seg = (a & SEG_MASK) >> SEG_SHIFT;
        switch (seg) {
            case 0:
                t += 8;
                break;
            case 1:
                t += 0x108;
                break;
            default:
                t += 0x108;
                t <<= (seg - 1);
                break;
        }
        // After the XOR, a clear top bit marks a negative sample.
        return (short) ((a & 0x80) == 0 ? -t : t);
    }

    private static byte linearToUlaw(short pcm16) {
        // Takes bit 15 of the sample as the sign and moves it into bit 7 of the code.
        int sign = (pcm16 >> 8) & 0x80;
        int value = sign != 0 ? -pcm16 : pcm16;
        // Clamping also covers -32768, whose negation is 32768 in int arithmetic.
        if (value > 32635) {
            value = 32635;
        }
        value += 0x84;

        int exponent = 7;
        int expMask = 0x4000;
        // Finds the highest set bit from bit 14 down to pick the exponent; the mantissa is the
        // four bits below it.
        while (exponent > 0 && (value & expMask) == 0) {
            exponent--;
            expMask >>= 1;
        }
        int mantissa = (value >> (exponent + 3)) & QUANT_MASK;
        return (byte) (~(sign | (exponent << SEG_SHIFT) | mantissa));
    }

    private static short ulawToLinear(byte encoded) {
        int u = ~encoded;
        int t = ((u & QUANT_MASK) << 3) + 0x84;
        // Rebuilds the magnitude with the bias, shifts by the exponent, and removes the bias when
        // applying the sign.
        t <<= (u & SEG_MASK) >> SEG_SHIFT;
        return (short) ((u & 0x80) != 0 ? (0x84 - t) : (t - 0x84));
    }
}
