/*
 * Describes the navigation app to the host catalog with a fixed id, a translated name and a
 * bundled icon. Its start method builds a new NavigationApp around the frame and Apps it is given.
 */
package org.renriria.nogaos.experimental.app.navigation;

import javax.swing.JInternalFrame;

import org.renriria.nogaos.api.apps.App;
import org.renriria.nogaos.api.apps.AppInfo;
import org.renriria.nogaos.api.apps.Apps;
import org.renriria.nogaos.api.gui.Ico;
import org.renriria.nogaos.api.gui.Icons;
import org.renriria.nogaos.api.i18n.Messages;

/// The catalog entry of the navigation app.
public final class NavigationAppInfo implements AppInfo
{
    /**
     * One static catalogue, shared by all instances, that the app name is looked up in.
     */
    private static final Messages messages = Messages.of(NavigationAppInfo.class);

    @Override
    public String id()
    {
        return "navigation";
    }

    @Override
    public String name()
    {
        // The name is read from the catalogue on each call, not stored.
        return messages.t("app.name");
    }

    @Override
    public Ico appIcon()
    {
        return Icons.loadIco("32x32-only/ship.ico");
    }

    @Override
    public App start(final JInternalFrame window, final Apps apps)
    {
        // Each call yields a fresh app with its own MainWindow.
        return new NavigationApp(window, apps);
    }
}
