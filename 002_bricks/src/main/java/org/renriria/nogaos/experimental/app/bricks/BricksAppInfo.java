/*
 * Registers the bricks app under the id "bricks", with a translated name and an icon, and opens it
 * by creating a BricksApp in the window the host hands over. The Apps argument is not used.
 */
package org.renriria.nogaos.experimental.app.bricks;

import javax.swing.JInternalFrame;

import org.renriria.nogaos.api.apps.App;
import org.renriria.nogaos.api.apps.AppInfo;
import org.renriria.nogaos.api.apps.Apps;
import org.renriria.nogaos.api.gui.Ico;
import org.renriria.nogaos.api.gui.Icons;
import org.renriria.nogaos.api.i18n.Messages;

/** The registration of the bricks app: its id, name, icon and how to start it. */
public final class BricksAppInfo implements AppInfo {

    private static final Messages messages = Messages.of(BricksAppInfo.class);

    @Override
    public String id() {
        return "bricks";
    }

    @Override
    public String name() {
        return messages.t("app.name");
    }

    @Override
    public Ico appIcon() {
        return Icons.loadIco("bricks.ico");
    }

    @Override
    public App start(final JInternalFrame window, final Apps apps) {
        // Each start makes a new BricksApp, so every window gets its own build and step count.
        return new BricksApp(window);
    }
}
