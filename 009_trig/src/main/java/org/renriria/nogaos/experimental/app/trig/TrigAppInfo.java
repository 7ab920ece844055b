package org.renriria.nogaos.experimental.app.trig;

import javax.swing.JInternalFrame;

import org.renriria.nogaos.api.apps.App;
import org.renriria.nogaos.api.apps.AppInfo;
import org.renriria.nogaos.api.apps.Apps;
import org.renriria.nogaos.api.gui.Ico;
import org.renriria.nogaos.api.gui.Icons;
import org.renriria.nogaos.api.i18n.Messages;

/**
 * Registers the app under the id "trig" and opens TrigApp in the window it is given.
 */
public final class TrigAppInfo implements AppInfo {

    private static final Messages messages = Messages.of(TrigAppInfo.class);

    @Override
    public String id() {
        return "trig";
    }

    @Override
    public String name() {
        return messages.t("app.name");
    }

    @Override
    public Ico appIcon() {
        return Icons.loadIco("trig.ico");
    }

    /** No trig lesson needs the host's services, so {@code apps} is not passed on. */
    @Override
    public App start(final JInternalFrame window, final Apps apps) {
        return new TrigApp(window);
    }
}
