// Stand-in of the host API: the machine's serial ports.
package org.renriria.nogaos.api.serial;

/** Lists and opens serial ports. */
public final class SerialPorts {
}
