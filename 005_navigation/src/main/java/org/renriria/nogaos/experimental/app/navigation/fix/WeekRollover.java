package org.renriria.nogaos.experimental.app.navigation.fix;

import java.time.LocalDate;

/**
 * Corrects the GPS week-number rollover: the GPS week is counted with 10 bits, so a receiver
 * can report a date a multiple of 1024 weeks too early. Dates before {@link #Earliest} are
 * moved forward by 1024 weeks until they are not.
 */
public final class WeekRollover {

    /** Dates earlier than this are corrected. */
    public static final LocalDate Earliest = LocalDate.of(2026, 1, 1);

    /** Length of the GPS week counter's cycle, in weeks. */
    public static final int Weeks = 1024;

    private WeekRollover() {
    }

    /**
     * Rolls {@code date} forward by {@link #Weeks} weeks at a time until it is not before
     * {@link #Earliest}; dates already at or after it are returned unchanged.
     */
    public static LocalDate correct(final LocalDate date) {
        var corrected = date;
        // Each pass adds 7168 days (about 19.6 years). A date one cycle early moves once, and a
        // date two cycles early moves twice.
        while (corrected.isBefore(Earliest)) {
            corrected = corrected.plusWeeks(Weeks);
        }
        return corrected;
    }

}
