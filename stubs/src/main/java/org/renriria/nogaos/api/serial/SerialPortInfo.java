// Stand-in of the host API: one serial port the host knows.
package org.renriria.nogaos.api.serial;

/** A port: the id it is opened by and a description for people. */
public record SerialPortInfo(String id, String description) {
}
