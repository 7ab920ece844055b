package org.renriria.nogaos.experimental.app.radio.ui;

/** Text made safe to stand inside a JLabel's HTML. */
public final class Html {

    private Html() { }

    /** Escapes &amp;, &lt;, &gt; and &quot;. */
    public static String escape(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
