// Stand-in of the host API: a started app.
package org.renriria.nogaos.api.apps;

import java.util.List;

/** A started app: the host puts its menus in the window's menu bar. */
public interface App {

    List<AppMenu> menus();
}
