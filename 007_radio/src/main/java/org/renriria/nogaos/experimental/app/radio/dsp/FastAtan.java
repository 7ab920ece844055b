package org.renriria.nogaos.experimental.app.radio.dsp;

/**
 * A polynomial in place of {@link Math#atan2}: {@code atan(z)} is
 * approximated over z in [0, 1] and the other octants follow by
 * symmetry.
 */
public final class FastAtan {
    private static final float HalfPi = (float) (Math.PI / 2);
    private static final float Pi = (float) Math.PI;

    private FastAtan() {
    }

    public static float atan2(final float y, final float x) {
        float ax = Math.abs(x);
        float ay = Math.abs(y);
        // Both zero gives 0 instead of the 0/0 that the division would produce.
        if (ax == 0 && ay == 0) {
            return 0;
        }
        float angle;
        // The smaller magnitude is always divided by the larger, so z stays in [0, 1], where the
        // polynomial applies.
        if (ay <= ax) {
            angle = FastAtan.octant(ay / ax);
        } else {
            angle = FastAtan.HalfPi - FastAtan.octant(ax / ay);
        }
        if (x < 0) {
            angle = FastAtan.Pi - angle;
        }
        // The sign of y picks the half-plane, so results span [-pi, pi].
        return y < 0 ? -angle : angle;
    }

    private static float octant(final float z) {
        float z2 = z * z;
        return z * (0.9998660f + z2 * (-0.3302995f + z2 * (0.1801410f
                + z2 * (-0.0851330f + z2 * 0.0208351f))));
    }
}
