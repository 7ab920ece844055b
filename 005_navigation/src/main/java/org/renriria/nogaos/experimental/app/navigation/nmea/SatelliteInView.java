package org.renriria.nogaos.experimental.app.navigation.nmea;

import org.jspecify.annotations.Nullable;

/** One entry from a {@code GSV} block. */
public record SatelliteInView(
    String talker,
    int id,
    @Nullable Integer elevation,
    @Nullable Integer azimuth,
    @Nullable Integer signalToNoise) {}
