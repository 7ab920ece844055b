// Stand-in of the host API: access to the internet.
package org.renriria.nogaos.api.net;

/** Reads from the internet. */
public final class InternetAccess {
}
