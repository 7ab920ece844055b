package org.renriria.nogaos.experimental.app.navigation.fix;

import org.jspecify.annotations.Nullable;

/**
 * One satellite in view. {@code used} tells whether its ID appears in a fresh GPGSA solution.
 */
public record Satellite(String constellation, int id,
                        @Nullable Integer elevation, @Nullable Integer azimuth,
                        @Nullable Integer signalToNoise, boolean used) {
}
