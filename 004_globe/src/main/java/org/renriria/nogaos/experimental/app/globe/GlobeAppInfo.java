/*
 * Registers the Globe app under the id "globe" with a localized name and icon. start builds a
 * GlobeApp for the window and capabilities the host supplies.
 */
package org.renriria.nogaos.experimental.app.globe;

import javax.swing.JInternalFrame;

import org.renriria.nogaos.api.apps.App;
import org.renriria.nogaos.api.apps.AppInfo;
import org.renriria.nogaos.api.apps.Apps;
import org.renriria.nogaos.api.gui.Ico;
import org.renriria.nogaos.api.gui.Icons;
import org.renriria.nogaos.api.i18n.Messages;

/**
 * Metadata for the Globe app (experimental), showing an interactive Earth globe.
 */
public final class GlobeAppInfo implements AppInfo {

	private static final Messages messages = Messages.of(GlobeAppInfo.class);

	@Override
	public String id() {
		return "globe";
	}

	@Override
	public String name() {
		return messages.t("app.name");
	}

	@Override
	public Ico appIcon() {
		return Icons.loadIco("globe.ico");
	}

	@Override
	public App start(final JInternalFrame window, final Apps apps) {
		return new GlobeApp(window, apps);
	}
}
