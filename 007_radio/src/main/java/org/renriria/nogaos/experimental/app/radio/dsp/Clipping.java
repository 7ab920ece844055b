package org.renriria.nogaos.experimental.app.radio.dsp;

import java.util.Arrays;

/**
 * Overload measured at the source, over the last second.
 *
 * <p>Counts the converter bytes sitting at either extreme code. The
 * second is split into buckets; the fraction is updated whenever a
 * bucket fills.</p>
 */
public final class Clipping {
    /** The fraction of clipped bytes above which the input counts as overloaded. */
    public static final double Overload = 0.001;

    /** Buckets per second. */
    private static final int Buckets = 10;

    private final int bucketBytes;
    private final int[] clipped = new int[Clipping.Buckets];

    // Progress within the current bucket, kept across calls.
    private int bucket;
    private int inBucket;
    private int clippedInBucket;

    /**
     * Volatile so that a reader on another thread sees the latest value without a lock.
     */
    private volatile double fraction;

    /** @param bytesPerSecond the converter's byte rate, each bucket holding a tenth of it. */
    public Clipping(final int bytesPerSecond) {
        // Example: 4,800,000 bytes per second gives buckets of 480,000 bytes. A rate below ten
        // gives zero-byte buckets, which never fill.
        this.bucketBytes = bytesPerSecond / Clipping.Buckets;
    }

    /**
     * The interleaved I/Q bytes exactly as the converter emitted them.
     *
     * @param count the bytes filled, not a sample count.
     */
    public void count(final byte[] bytes, final int count) {
        int i = inBucket;
        int hit = clippedInBucket;
        for (int n = 0; n < count; n++) {
            byte b = bytes[n];
            // 0 and 0xFF are the lowest and highest unsigned byte codes.
            if (b == 0 || b == (byte) 0xFF) {
                hit++;
            }
            i++;
            if (i == bucketBytes) {
                // The slot overwritten is the oldest, so the sum always covers the last ten full
                // buckets.
                clipped[bucket] = hit;
                bucket = (bucket + 1) % Clipping.Buckets;
                i = 0;
                hit = 0;
                int total = 0;
                for (int c : clipped) {
                    total += c;
                }
                // The long cast keeps the denominator from overflowing. The partly filled bucket
                // is not counted.
                fraction = total / (double) (bucketBytes * (long) Clipping.Buckets);
            }
        }
        inBucket = i;
        clippedInBucket = hit;
    }

    /** The fraction of bytes at an extreme code, over the last second. */
    public double fraction() {
        return fraction;
    }

    public boolean overloaded() {
        return fraction > Clipping.Overload;
    }

    public void reset() {
        Arrays.fill(clipped, 0);
        bucket = 0;
        inBucket = 0;
        clippedInBucket = 0;
        fraction = 0;
    }
}
