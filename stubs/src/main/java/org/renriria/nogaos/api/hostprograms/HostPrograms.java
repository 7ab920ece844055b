// Stand-in of the host API: programs of the host machine that an app may start.
package org.renriria.nogaos.api.hostprograms;

/** Starts known programs of the host machine. */
public final class HostPrograms {
}
