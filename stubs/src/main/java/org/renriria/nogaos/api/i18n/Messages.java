// Stand-in of the host API: an app's texts.
package org.renriria.nogaos.api.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * The texts of an app: the nearest messages.properties (UTF-8) in a class's package or a parent package.
 * {@code {0}}, {@code {1}}, ... in a text are replaced by the arguments.
 */
public final class Messages {

    private final Properties texts;
    private final String where;

    private Messages(Properties texts, String where) {
        this.texts = texts;
        this.where = where;
    }

    public static Messages of(Class<?> owner) {
        String pkg = owner.getPackageName();
        while (true) {
            String resource = (pkg.isEmpty() ? "" : pkg.replace('.', '/') + "/") + "messages.properties";
            try (InputStream in = owner.getClassLoader().getResourceAsStream(resource)) {
                if (in != null) {
                    Properties texts = new Properties();
                    texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    return new Messages(texts, resource);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            if (pkg.isEmpty()) {
                throw new MissingResourceException("No messages.properties for " + owner.getName(),
                        owner.getName(), "");
            }
            int dot = pkg.lastIndexOf('.');
            pkg = dot < 0 ? "" : pkg.substring(0, dot);
        }
    }

    /** The text of the key, its placeholders filled; a missing key throws. */
    public String t(String key, Object... args) {
        String text = texts.getProperty(key);
        if (text == null) {
            throw new MissingResourceException("No text " + key + " in " + where, where, key);
        }
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }
}
