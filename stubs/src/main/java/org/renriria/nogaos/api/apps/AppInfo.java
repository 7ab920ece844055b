// Stand-in of the host API: the registration of an app, found by the launcher through ServiceLoader.
package org.renriria.nogaos.api.apps;

import javax.swing.JInternalFrame;

import org.renriria.nogaos.api.gui.Ico;

/** What the host knows of an app before it starts: its id, name, icon and how to start it. */
public interface AppInfo {

    String id();

    String name();

    Ico appIcon();

    App start(JInternalFrame window, Apps apps);
}
