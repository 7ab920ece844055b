/*
 * Describes the space app to the host: a fixed id, a localized name, an icon loaded from
 * world_star.ico, and a start method that builds a SpaceApp inside the window and Apps it is
 * given.
 */
package org.renriria.nogaos.experimental.app.space;

import javax.swing.JInternalFrame;

import org.renriria.nogaos.api.apps.App;
import org.renriria.nogaos.api.apps.AppInfo;
import org.renriria.nogaos.api.apps.Apps;
import org.renriria.nogaos.api.gui.Ico;
import org.renriria.nogaos.api.gui.Icons;
import org.renriria.nogaos.api.i18n.Messages;

public final class SpaceAppInfo implements AppInfo {

    private static final Messages messages = Messages.of(SpaceAppInfo.class);

    @Override
    public String id() {
        // Constant id, unlike the name, which comes from messages.
        return "space";
    }

    @Override
    public String name() {
        return messages.t("app.name");
    }

    @Override
    public Ico appIcon() {
        return Icons.loadIco("world_star.ico");
    }

    @Override
    public App start(final JInternalFrame window, final Apps apps) {
        return new SpaceApp(window, apps);
    }
}
