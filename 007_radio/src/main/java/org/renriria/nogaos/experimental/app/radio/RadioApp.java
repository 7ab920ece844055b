/*
 * Wraps one running radio as an App: the constructor builds a MainWindow inside the given internal
 * frame. menus() forwards to that window, so the app's menus are whatever the window supplies.
 */
package org.renriria.nogaos.experimental.app.radio;

import java.util.List;

import javax.swing.JInternalFrame;

import org.renriria.nogaos.api.apps.App;
import org.renriria.nogaos.api.apps.AppMenu;
import org.renriria.nogaos.api.apps.Apps;
import org.renriria.nogaos.experimental.app.radio.ui.MainWindow;

/** A running instance: owns its main window. */
public final class RadioApp implements App {
    private final MainWindow main;

    public RadioApp(final JInternalFrame window, final Apps apps) {
        this.main = new MainWindow(window, apps);
    }

    @Override
    public List<AppMenu> menus() {
        return main.menus();
    }
}
