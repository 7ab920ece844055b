// Stand-in of the host API: the languages of the host.
package org.renriria.nogaos.api.i18n;

import java.util.Locale;

/** A language the host can show. */
public enum Language {
    Catalan("ca"),
    English("en"),
    Spanish("es");

    private final String code;

    Language(String code) {
        this.code = code;
    }

    /** The ISO 639-1 code, such as "ca". */
    public String code() {
        return code;
    }

    public Locale locale() {
        return Locale.of(code);
    }
}
