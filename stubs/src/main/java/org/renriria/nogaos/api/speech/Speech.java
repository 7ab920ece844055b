// Stand-in of the host API: speech synthesis.
package org.renriria.nogaos.api.speech;

/** Speaks text aloud. */
public final class Speech {
}
