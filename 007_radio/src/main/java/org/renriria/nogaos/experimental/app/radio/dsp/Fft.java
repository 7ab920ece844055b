package org.renriria.nogaos.experimental.app.radio.dsp;

/**
 * The in-place radix-2 FFT the monitor runs on.
 *
 * <p>Twiddles are read out of precomputed cosine and sine tables.</p>
 */
public final class Fft {
    private final int size;
    private final int[] reversed;
    private final float[] cos;
    private final float[] sin;

    /** @param size must be a power of two, greater than one. */
    public Fft(final int size) {
        if (size < 2 || Integer.bitCount(size) != 1) {
            throw new IllegalArgumentException("not a power of two: " + size);
        }
        this.size = size;
        int bits = Integer.numberOfTrailingZeros(size);
        this.reversed = new int[size];
        for (int k = 0; k < size; k++) {
            // Example: for size 8 (three bits), index 1 (001) maps to 4 (100).
            reversed[k] = Integer.reverse(k) >>> (32 - bits);
        }
        this.cos = new float[size / 2];
        this.sin = new float[size / 2];
        for (int k = 0; k < size / 2; k++) {
            cos[k] = (float) Math.cos(2 * Math.PI * k / size);
            // The sine is stored negated, so the twiddles are exp(-2*pi*i*k/N), the forward
            // transform.
            sin[k] = (float) -Math.sin(2 * Math.PI * k / size);
        }
    }

    public int size() {
        return size;
    }

    /**
     * Transforms in place.
     *
     * <p>Not normalized: a complex exponential of amplitude one emerges
     * as a single bin of magnitude {@code N}. Any window is applied by
     * the caller beforehand.</p>
     */
    public void transform(final float[] re, final float[] im) {
        // re and im must hold at least size values; only the first size are touched.
        for (int k = 0; k < size; k++) {
            int r = reversed[k];
            // Swapping only when r > k exchanges each pair once; a second swap would undo the
            // first.
            if (r > k) {
                float tr = re[k];
                re[k] = re[r];
                re[r] = tr;
                float ti = im[k];
                im[k] = im[r];
                im[r] = ti;
            }
        }
        for (int half = 1; half < size; half *= 2) {
            // Reading every step-th table entry gives the angles 2*pi*k/(2*half) that a span of
            // 2*half needs.
            int step = size / (2 * half);
            for (int start = 0; start < size; start += 2 * half) {
                for (int k = 0; k < half; k++) {
                    float wr = cos[k * step];
                    float wi = sin[k * step];
                    int a = start + k;
                    int b = a + half;
                    float xr = re[b] * wr - im[b] * wi;
                    float xi = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
    }
}
