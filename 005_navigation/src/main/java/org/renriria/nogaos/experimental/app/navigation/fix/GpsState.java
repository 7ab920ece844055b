package org.renriria.nogaos.experimental.app.navigation.fix;

import java.time.Instant;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Everything known about the receiver at one moment: no data, no fix, or a fix.
 */
public record GpsState(ReceiverStatus status, @Nullable Fix fix, List<Satellite> satellites,
                       @Nullable Instant lastDataAt, long fixRevision, Precision precision) {

    /**
     * Precision detail; each value is null when it is unknown or no longer fresh.
     *
     * @param fixType     GPGSA fix type (1 none, 2 2D, 3 3D)
     * @param pdop        GPGSA position dilution
     * @param hdop        horizontal dilution
     * @param vdop        GPGSA vertical dilution
     * @param fixSince    instant the current unbroken fix began
     * @param dateCorrected whether the date was corrected for the GPS 1024-week rollover
     */
    public record Precision(@Nullable Integer fixType, @Nullable Double pdop,
                            @Nullable Double hdop, @Nullable Double vdop,
                            @Nullable Instant fixSince, boolean dateCorrected) {

        /**
         * All values are unknown and the date is uncorrected. Used by the short constructor.
         */
        public static final Precision None = new Precision(null, null, null, null, null, false);

    }

    public GpsState {
        // Copied, so later changes to the caller's list do not reach this state. A null element
        // throws.
        satellites = List.copyOf(satellites);
    }

    /** State without precision detail. */
    public GpsState(final ReceiverStatus status, final @Nullable Fix fix,
                    final List<Satellite> satellites, final @Nullable Instant lastDataAt,
                    final long fixRevision) {
        // The NoData path builds its state through this constructor, so it carries Precision.None.
        this(status, fix, satellites, lastDataAt, fixRevision, Precision.None);
    }

}
