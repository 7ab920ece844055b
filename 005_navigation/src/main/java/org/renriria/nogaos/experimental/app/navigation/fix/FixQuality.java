package org.renriria.nogaos.experimental.app.navigation.fix;

/**
 * What a position is built from — and whether it may be trusted for navigation.
 *
 * <ul>
 *   <li>{@link #Autonomous} / {@link #Differential} / {@link #Precise} — reliable</li>
 *   <li>{@link #Estimated} — dead reckoning (GGA quality 6, mode {@code E}); not reliable</li>
 *   <li>{@link #Simulated} — simulator or manual input; not reliable</li>
 * </ul>
 */
public enum FixQuality {

    Autonomous(true),
    Differential(true),
    Precise(true),
    Estimated(false),
    Simulated(false);

    private final boolean reliable;

    FixQuality(final boolean reliable) {
        this.reliable = reliable;
    }

    /** Whether a position of this quality may be used for real navigation. */
    public boolean reliable() {
        return reliable;
    }

    /** Maps a GPGGA quality indicator. */
    public static FixQuality ofGga(final int quality) {
        // Quality 0 (no fix) also maps to Autonomous. Whether the position is valid is decided by
        // the caller.
        return switch (quality) {
            case 2, 3, 9 -> Differential;
            case 4, 5 -> Precise;
            case 6 -> Estimated;
            case 7, 8 -> Simulated;
            default -> Autonomous; // 1, and 0
        };
    }

    /**
     * Maps an RMC/GLL mode indicator. Unknown or missing modes keep {@code fallback}.
     */
    public static FixQuality ofMode(final char mode, final FixQuality fallback) {
        return switch (mode) {
            case 'A' -> Autonomous;
            case 'D' -> Differential;
            // All three modes map to Precise.
            case 'F', 'P', 'R' -> Precise;
            case 'E' -> Estimated;
            case 'S', 'M' -> Simulated;
            // 'N' also falls back. RMC and GLL pass their valid flag to FixAggregator separately,
            // so validity is not taken from the mode here.
            default -> fallback;
        };
    }

}
