package org.renriria.nogaos.experimental.app.navigation.waypoints;

import java.time.LocalDate;

import org.jspecify.annotations.Nullable;

/// What is known about one harbour. Blank text is stored as `null`.
public record PortDetails(

        /// The channel the harbour answers on, or `null` when none is listed.
        @Nullable String vhfChannel,

        /// The harbour's telephone number, or `null` when none is listed.
        @Nullable String phone,

        /// A note about the place, or `null` when it holds no note.
        @Nullable String info,

        /// The sources behind the details, space-separated in one line.
        @Nullable String source,

        /// When the figures were read.
        @Nullable LocalDate sourceDate

) {

    /// A harbour holding no details.
    public static final PortDetails None = new PortDetails(null, null, null, null, null);

    /**
     * Normalising here turns blank text from any caller into null. The date is not text and is
     * left alone.
     */
    public PortDetails {
        vhfChannel = Waypoint.blankToNull(vhfChannel);
        phone = Waypoint.blankToNull(phone);
        info = Waypoint.blankToNull(info);
        source = Waypoint.blankToNull(source);
    }
}
