// Stand-in of the host API: the services an app may ask the host for.
package org.renriria.nogaos.api.apps;

/** A service of the host, asked for with {@link Apps#require} or {@link Apps#tryRequire}. */
public enum Capability {
    AppStorage,
    UserAppStorage,
    UserAppCache,
    HostPrograms,
    SerialPorts,
    Print,
    SPEECH,
    INTERNET
}
