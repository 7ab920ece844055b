package org.renriria.nogaos.experimental.app.space;

import java.util.Random;

/**
 * A made-up galaxy: a dense middle, and a few spiral arms curling outwards.
 * Every star has a position and a brightness, and for a given seed it looks
 * the same every time the program runs.
 *
 * <p>Nothing here is real astronomy.
 */
public final class Galaxy {

    /**
     * The default seed. Every star and neighbour comes from one Random in a fixed order, so any
     * change here moves all of them.
     */
    public static final long SEED = 20_261_005L;
    public static final int STARS = 3_000;
    public static final int NEIGHBOURS = 300;
    public static final int ARMS = 2;
    public static final int BRIGHTNESSES = 3;
    /** Where our sun sits, in the units used below: 0 is the centre, 1 the rim. */
    public static final double SUN_DISTANCE = 0.62;

    // The shape, in the arbitrary units the pictures turn into pixels
    private static final double MIDDLE_SHARE = 0.20;   // this fraction of stars is the dense middle
    private static final double MIDDLE_SIZE = 0.13;
    private static final double ARM_START = 0.10;
    private static final double WINDING = 2.4;         // how tightly the arms curl
    private static final double ARM_SPREAD = 0.20;     // how far stars wander from their arm
    private static final double SUN_CLEARING = 0.08;   // no neighbour this close to the sun

    private final float[] starX = new float[STARS];
    private final float[] starY = new float[STARS];
    private final byte[] starBrightness = new byte[STARS];
    private final float[] neighbourX = new float[NEIGHBOURS];
    private final float[] neighbourY = new float[NEIGHBOURS];
    private final byte[] neighbourBrightness = new byte[NEIGHBOURS];

    public Galaxy() {
        this(SEED);
    }

    public Galaxy(final long seed) {
        Random random = new Random(seed);

        // With 3,000 stars and a 0.20 share this is 600. The first 600 indices are the middle.
        // MilkyWayPicture.MIDDLE_STARS must give the same count to colour them.
        int middle = (int) (STARS * MIDDLE_SHARE);
        for (int i = 0; i < STARS; i++) {
            double distance;
            double angle;
            if (i < middle) {
                // The absolute value keeps the distance non-negative. About two thirds of the
                // middle stars land within MIDDLE_SIZE of the centre.
                distance = Math.abs(random.nextGaussian()) * MIDDLE_SIZE;
                angle = random.nextDouble() * Math.PI * 2.0;
            } else {
                // Arms alternate by index. The middle count is even, so the first arm star is on
                // arm 0.
                int arm = i % ARMS;
                // Uniform over [0.10, 1.0). This is never below ARM_START, so the log in armAngle
                // stays finite.
                double along = ARM_START + (1.0 - ARM_START) * random.nextDouble();
                // A 5 % jitter per standard deviation, so a few stars fall slightly past the rim
                // at 1.
                distance = along * (1.0 + random.nextGaussian() * 0.05);
                angle = armAngle(arm, along) + random.nextGaussian() * ARM_SPREAD;
            }
            starX[i] = (float) (distance * Math.cos(angle));
            starY[i] = (float) (distance * Math.sin(angle));
            starBrightness[i] = (byte) random.nextInt(BRIGHTNESSES);
        }

        // Neighbours are scattered over a square around the sun, keeping clear of the sun itself
        for (int i = 0; i < NEIGHBOURS; ) {
            double x = random.nextDouble() * 2.0 - 1.0;
            double y = random.nextDouble() * 2.0 - 1.0;
            if (Math.hypot(x, y) < SUN_CLEARING) {
                continue;
            }
            neighbourX[i] = (float) x;
            neighbourY[i] = (float) y;
            neighbourBrightness[i] = (byte) random.nextInt(BRIGHTNESSES);
            i++;
        }
    }

    /**
     * The angle of the given arm at the given distance. The stars and our sun
     * use this same formula, so the sun sits out on an arm.
     */
    public static double armAngle(final int arm, final double distance) {
        // At distance ARM_START the log is 0, so each arm starts at its base angle, and arm 1 is
        // rotated by π. At the sun's 0.62, the curl adds 2.4 × ln(6.2) ≈ 4.38 rad.
        return (arm * 2 * Math.PI / ARMS) + WINDING * Math.log(distance / ARM_START);
    }

    public static double sunX() {
        // The sun sits exactly on arm 0 at SUN_DISTANCE, with none of the stars' jitter.
        return SUN_DISTANCE * Math.cos(armAngle(0, SUN_DISTANCE));
    }

    public static double sunY() {
        return SUN_DISTANCE * Math.sin(armAngle(0, SUN_DISTANCE));
    }

    public float starX(final int i) {
        return starX[i];
    }

    public float starY(final int i) {
        return starY[i];
    }

    public int starBrightness(final int i) {
        return starBrightness[i];
    }

    public float neighbourX(final int i) {
        return neighbourX[i];
    }

    public float neighbourY(final int i) {
        return neighbourY[i];
    }

    public int neighbourBrightness(final int i) {
        return neighbourBrightness[i];
    }

}
