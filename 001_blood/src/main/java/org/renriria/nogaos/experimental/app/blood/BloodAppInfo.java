package org.renriria.nogaos.experimental.app.blood;

import javax.swing.JInternalFrame;

import org.renriria.nogaos.api.apps.App;
import org.renriria.nogaos.api.apps.AppInfo;
import org.renriria.nogaos.api.apps.Apps;
import org.renriria.nogaos.api.apps.Capability;
import org.renriria.nogaos.api.gui.Ico;
import org.renriria.nogaos.api.gui.Icons;
import org.renriria.nogaos.api.i18n.Messages;

/** The info object of the blood app; it uses speech when present. */
public final class BloodAppInfo implements AppInfo {

	/** The localised texts of this info object. */
	private static final Messages messages = Messages.of(BloodAppInfo.class);

	@Override
    public String id() {
        return "blood";
    }

	@Override
    public String name() {
        return messages.t("app.name");
    }

	@Override
    public Ico appIcon() {
        return Icons.loadIco("32x32-only/first_aid.ico");
    }

	@Override
    public App start(JInternalFrame window, Apps apps) {
        // BloodApp takes an absent speech capability as null and then hides Listen and the
        // read-aloud menu item.
        return new BloodApp(window, apps.tryRequire(Capability.SPEECH));
    }
}
