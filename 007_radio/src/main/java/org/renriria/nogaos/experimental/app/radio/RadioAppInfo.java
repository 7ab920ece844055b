/*
 * Describes the radio to the app host. It gives a fixed id, a name looked up under app.name in
 * this class's messages, and an icon loaded from an ico resource. start returns a new RadioApp on
 * each call.
 */
package org.renriria.nogaos.experimental.app.radio;

import javax.swing.JInternalFrame;

import org.renriria.nogaos.api.apps.App;
import org.renriria.nogaos.api.apps.AppInfo;
import org.renriria.nogaos.api.apps.Apps;
import org.renriria.nogaos.api.gui.Ico;
import org.renriria.nogaos.api.gui.Icons;
import org.renriria.nogaos.api.i18n.Messages;

/** Manifest of the software radio: id, icon, name, and how to start it. */
public final class RadioAppInfo implements AppInfo {
    private static final Messages messages = Messages.of(RadioAppInfo.class);

    @Override
    public String id() {
        return "radio";
    }

    @Override
    public String name() {
        return messages.t("app.name");
    }

    @Override
    public Ico appIcon() {
        return Icons.loadIco("netshow.ico");
    }

    @Override
    public App start(final JInternalFrame window, final Apps apps) {
        // Each start builds a separate instance with its own MainWindow, so several frames do not
        // share state.
        return new RadioApp(window, apps);
    }
}
