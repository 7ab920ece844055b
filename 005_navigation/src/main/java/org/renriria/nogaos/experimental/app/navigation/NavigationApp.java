/*
 * Wraps the navigation window as an App: the constructor builds a MainWindow from the host's
 * internal frame and Apps, and menus hands back that window's menus.
 */
package org.renriria.nogaos.experimental.app.navigation;

import java.util.List;

import javax.swing.JInternalFrame;

import org.renriria.nogaos.api.apps.App;
import org.renriria.nogaos.api.apps.AppMenu;
import org.renriria.nogaos.api.apps.Apps;
import org.renriria.nogaos.experimental.app.navigation.ui.MainWindow;

/// The navigation app: its main window and the menus that window offers.
public final class NavigationApp implements App
{
    private final MainWindow main;

    public NavigationApp(final JInternalFrame window, final Apps apps)
    {
        this.main = new MainWindow(window, apps);
    }

    @Override
    public List<AppMenu> menus()
    {
        // The app keeps no menus of its own; the list comes from the window on each call.
        return main.menus();
    }
}
