/*
 * Registers the Geography app under the id "geography" with a localized name and a globe icon.
 * start builds the app with a MapLibrary over the shared app storage, which is the source of the
 * maps, and a Progress over the per-user app storage, which holds the stars.
 */
package org.renriria.nogaos.experimental.app.geography;

import javax.swing.JInternalFrame;

import org.renriria.nogaos.api.apps.App;
import org.renriria.nogaos.api.apps.AppInfo;
import org.renriria.nogaos.api.apps.Apps;
import org.renriria.nogaos.api.apps.Capability;
import org.renriria.nogaos.api.gui.Ico;
import org.renriria.nogaos.api.gui.Icons;
import org.renriria.nogaos.api.i18n.Messages;
import org.renriria.nogaos.api.storage.app.AppStorage;

/**
 * The Geography app's entry: its id, name and icon, and how it starts with the shared map library
 * and the user's progress.
 */
public final class GeographyAppInfo implements AppInfo {

    private static final Messages messages = Messages.of(GeographyAppInfo.class);

    @Override
    public String id() {
        return "geography";
    }

    @Override
    public String name() {
        return messages.t("app.name");
    }

    @Override
    public Ico appIcon() {
        return Icons.loadIco("globe_map.ico");
    }

    @Override
    public App start(final JInternalFrame window, final Apps apps) {
        // require returns a general capability object; it is cast to AppStorage for both the
        // shared storage and the per-user storage.
        return new GeographyApp(
                window,
                apps,
                new MapLibrary((AppStorage) apps.require(Capability.AppStorage)),
                new Progress((AppStorage) apps.require(Capability.UserAppStorage)));
    }
}
