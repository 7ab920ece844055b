package org.renriria.nogaos.experimental.app.navigation.fix;

import java.time.Instant;

import org.renriria.nogaos.experimental.app.navigation.geo.Position;
import org.jspecify.annotations.Nullable;

/**
 * The best-known own position. Motion, altitude and the precision figures are optional
 * because they are not always known or fresh.
 */
public record Fix(Instant time, Position position, @Nullable Double speedKnots,
                  @Nullable Double courseTrue, @Nullable Double altitudeMetres,
                  FixQuality quality, @Nullable Integer satellitesUsed,
                  @Nullable Double hdop, FixSource source) {

    /** Whether this fix is usable for real navigation (not estimated or simulated). */
    public boolean reliable() {
        // Reliability comes from quality alone. The source is reported separately by simulated().
        return quality.reliable();
    }

    /** Whether this fix comes from a simulated source rather than a receiver. */
    public boolean simulated() {
        return source.simulated();
    }

}
