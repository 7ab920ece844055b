package org.renriria.nogaos.experimental.app.navigation.call;

import java.util.Locale;

/// The languages of the call catalogue, each with the label its selector shows.
public enum CallLanguage
{
    Catalan("ca", "Català"),
    Spanish("es", "Castellano"),
    English("en", "English"),
    ;

    private final Locale locale;
    private final String displayName;

    CallLanguage(final String tag, final String displayName)
    {
        // Bare language tags, so each locale carries no country or variant and picks the catalogue
        // file for the language alone.
        this.locale = Locale.forLanguageTag(tag);
        this.displayName = displayName;
    }

    /// The locale whose call catalogue the calls render in.
    public Locale locale()
    {
        return locale;
    }

    /// The language's own name, as its selector shows it.
    public String displayName()
    {
        return displayName;
    }
}
