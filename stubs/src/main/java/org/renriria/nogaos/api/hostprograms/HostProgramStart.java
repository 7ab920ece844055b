// Stand-in of the host API: what asking the host to start one of its programs came to.
package org.renriria.nogaos.api.hostprograms;

/** The program started, or the reason it did not. */
public sealed interface HostProgramStart {

    /** The program runs; its output is read through the run. */
    record Started(HostProgramRun run) implements HostProgramStart {
    }

    /** The host does not let the app run this program. */
    record NotAllowed() implements HostProgramStart {
    }

    /** The program is not installed on the host machine. */
    record NotInstalled() implements HostProgramStart {
    }

    /** Too many of the app's programs run already. */
    record TooMany() implements HostProgramStart {
    }

    /** The program could not be started. */
    record StartFailed(String detail) implements HostProgramStart {
    }
}
