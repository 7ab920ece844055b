// Stand-in of the host: it does the host's part and no more. It finds an app by its id, opens it in an
// internal frame on a desktop window, hands it its Apps, and shows its menus.
package org.renriria.nogaos.host;

import java.awt.Dimension;
import java.nio.file.Path;
import java.util.List;
import java.util.ServiceLoader;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import org.jspecify.annotations.Nullable;
import org.renriria.nogaos.api.apps.App;
import org.renriria.nogaos.api.apps.AppInfo;
import org.renriria.nogaos.api.apps.AppMenu;
import org.renriria.nogaos.api.apps.Apps;

/** {@code Launcher <app id> [file]} opens the app; with no argument it lists the ids. */
public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) {
        List<AppInfo> infos = ServiceLoader.load(AppInfo.class).stream().map(ServiceLoader.Provider::get).toList();
        if (args.length == 0) {
            infos.forEach(info -> System.out.println(info.id()));
            return;
        }
        AppInfo info = infos.stream().filter(i -> i.id().equals(args[0])).findFirst().orElse(null);
        if (info == null) {
            System.err.println("No app with the id " + args[0]);
            System.exit(2);
            return;
        }
        Path file = args.length > 1 ? Path.of(args[1]) : null;
        SwingUtilities.invokeLater(() -> open(info, file));
    }

    private static void open(AppInfo info, @Nullable Path file) {
        JFrame desktopWindow = new JFrame(info.name());
        desktopWindow.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JDesktopPane desktop = new JDesktopPane();
        desktop.setPreferredSize(new Dimension(1240, 820));
        desktopWindow.setContentPane(desktop);
        desktopWindow.pack();
        desktopWindow.setVisible(true);

        JInternalFrame window = new JInternalFrame(info.name(), true, true, true, true);
        window.setFrameIcon(info.appIcon());
        window.setSize(800, 600);
        window.addInternalFrameListener(new InternalFrameAdapter() {
            @Override
            public void internalFrameClosed(InternalFrameEvent e) {
                System.exit(0);
            }
        });
        desktop.add(window);
        App app = info.start(window, new Apps(info.id(), window, file));
        JMenuBar bar = new JMenuBar();
        for (AppMenu menu : app.menus()) {
            bar.add(menu.toMenu());
        }
        window.setJMenuBar(bar);
        window.setVisible(true);
        try {
            window.setSelected(true);
        } catch (java.beans.PropertyVetoException e) {
            // The app keeps the focus elsewhere.
        }
        // As in the host, the window's menu shortcuts work even when the app leaves nothing focused
        // (e.g. after the focused button was hidden). While focus passes between two components the owner is
        // null for a moment: look again once that transfer has ended, and once more, so that a focus request the
        // app queued meanwhile (e.g. after disabling the focused button) is served first; act only on a null
        // that lasts.
        java.awt.KeyboardFocusManager focus = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager();
        focus.addPropertyChangeListener("focusOwner", e -> {
            if (e.getNewValue() == null) {
                SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(() -> {
                    if (focus.getFocusOwner() == null && desktopWindow.isFocused()) {
                        window.getContentPane().requestFocusInWindow();
                    }
                }));
            }
        });
    }
}
