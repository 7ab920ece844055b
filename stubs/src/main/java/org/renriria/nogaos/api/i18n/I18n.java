// Stand-in of the host API: the language the user chose.
package org.renriria.nogaos.api.i18n;

/** The host's current language: English, unless the system property host.language names another code. */
public final class I18n {

    private I18n() {
    }

    public static Language language() {
        String code = System.getProperty("host.language", "en");
        for (Language language : Language.values()) {
            if (language.code().equals(code)) {
                return language;
            }
        }
        return Language.English;
    }
}
