package org.renriria.nogaos.experimental.app.radio.marine;

/** One international VHF marine channel and the frequency a listener hears it on. */
public record MarineChannel(int number, long listenHz) {
}
