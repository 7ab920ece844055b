package org.renriria.nogaos.experimental.app.navigation.fix;

/**
 * FixAggregator.state reports NoData before NoFix, so stale data never shows as NoFix.
 */
public enum ReceiverStatus {

    /** Nothing received from the receiver at all (no sentences within the staleness window). */
    NoData,

    /** Talking, but holding no fresh valid position. */
    NoFix,

    /** A fix the UI may draw. */
    HasFix

}
