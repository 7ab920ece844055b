package org.renriria.nogaos.experimental.app.navigation.fix;

/**
 * FixSource.ofPort sets this from the port id, and only the replay id is Simulated.
 */
public enum SourceKind {

    /** A real receiver on a serial port. */
    Receiver,

    /** The simulator or the replay port. */
    Simulated

}
