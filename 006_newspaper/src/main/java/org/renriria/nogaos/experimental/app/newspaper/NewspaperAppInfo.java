package org.renriria.nogaos.experimental.app.newspaper;

import javax.swing.JInternalFrame;

import org.renriria.nogaos.api.apps.App;
import org.renriria.nogaos.api.apps.AppInfo;
import org.renriria.nogaos.api.apps.Apps;
import org.renriria.nogaos.api.gui.Ico;
import org.renriria.nogaos.api.gui.Icons;
import org.renriria.nogaos.api.i18n.Messages;

/**
 * What the desktop needs to know about the newspaper app, and how to start it.
 */
public final class NewspaperAppInfo implements AppInfo {
  private static final Messages messages = Messages.of(NewspaperAppInfo.class);

  /**
   * appIcon loads this path again on every call; nothing here keeps the loaded icon.
   */
  private static final String ICON = "32x32-only/newspaper2.ico";

  @Override public String id() {
    // A fixed string, unlike name, which depends on the user's language.
    return "newspaper";
  }

  /** The app's name, in the user's language. */
  @Override public String name() {
    return messages.t("app.name");
  }

  @Override public Ico appIcon() {
    return Icons.loadIco(ICON);
  }

  /**
   * @param window the window the app runs in.
   * @param apps   what an app can ask of the system, and the file it is being handed.
   */
  @Override public App start(final JInternalFrame window, final Apps apps) {
    // Whatever apps.openedFile() gives is passed on unchanged.
    return new NewspaperApp(window, apps, apps.openedFile());
  }
}
