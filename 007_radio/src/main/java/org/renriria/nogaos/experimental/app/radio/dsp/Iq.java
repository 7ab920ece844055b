package org.renriria.nogaos.experimental.app.radio.dsp;

/**
 * Converts the unsigned interleaved I/Q bytes off the link to floats in
 * [-1, 1]. An odd byte left at the end of a block is carried over to
 * the next call.
 */
public final class Iq {
    /** The float for each of the 256 byte codes, centred at zero. */
    private static final float[] Values = Iq.values();

    /**
     * -1 means no byte is carried; real byte codes are 0 to 255.
     */
    private int carry = -1;

    /**
     * Converts {@code [from, to)} of interleaved I/Q bytes.
     *
     * @return the number of samples written to {@code i} and {@code q}.
     */
    public int convert(final byte[] bytes, final int from, final int to,
                       final float[] i, final float[] q) {
        int b = from;
        int n = 0;
        if (carry >= 0 && b < to) {
            i[0] = Iq.Values[carry];
            q[0] = Iq.Values[bytes[b] & 0xFF];
            carry = -1;
            b++;
            n = 1;
        }
        for (; b + 1 < to; b += 2) {
            i[n] = Iq.Values[bytes[b] & 0xFF];
            q[n] = Iq.Values[bytes[b + 1] & 0xFF];
            n++;
        }
        if (b < to) {
            carry = bytes[b] & 0xFF;
        }
        return n;
    }

    private static float[] values() {
        float[] values = new float[256];
        for (int v = 0; v < 256; v++) {
            // Example: code 0 gives -1, 255 gives 1, and 127 and 128 sit 1/255 either side of
            // zero.
            values[v] = (v - 127.5f) / 127.5f;
        }
        return values;
    }
}
