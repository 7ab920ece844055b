// Stand-in of the host API: the menus an app hands to the host.
package org.renriria.nogaos.api.apps;

import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.jspecify.annotations.Nullable;

/** One menu of an app's menu bar, made of entries. */
public final class AppMenu {

    /** One entry of a menu: it adds itself to a Swing menu. */
    @FunctionalInterface
    public interface Entry {
        void addTo(JMenu menu);
    }

    private final String title;
    private final boolean help;
    private final List<Entry> entries;

    private AppMenu(String title, boolean help, Entry... entries) {
        this.title = title;
        this.help = help;
        this.entries = List.of(entries);
    }

    public static AppMenu of(String title, Entry... entries) {
        return new AppMenu(title, false, entries);
    }

    /** The help menu; the host gives it its title. */
    public static AppMenu help(Entry... entries) {
        return new AppMenu("Help", true, entries);
    }

    public String title() {
        return title;
    }

    public boolean isHelp() {
        return help;
    }

    /** A Swing menu holding this menu's entries. */
    public JMenu toMenu() {
        JMenu menu = new JMenu(title);
        fill(menu, entries);
        return menu;
    }

    public static Entry submenu(String title, Entry... entries) {
        return menu -> {
            JMenu sub = new JMenu(title);
            fill(sub, List.of(entries));
            menu.add(sub);
        };
    }

    public static Entry separator() {
        return JMenu::addSeparator;
    }

    public static Entry item(String label, Runnable action) {
        return item(label, null, action, () -> true);
    }

    public static Entry item(String label, String keyStroke, Runnable action) {
        return item(label, keyStroke, action, () -> true);
    }

    public static Entry item(String label, Runnable action, BooleanSupplier enabled) {
        return item(label, null, action, enabled);
    }

    public static Entry item(String label, @Nullable String keyStroke, Runnable action, BooleanSupplier enabled) {
        return menu -> {
            JMenuItem item = new JMenuItem(label);
            if (keyStroke != null) {
                KeyStroke stroke = KeyStroke.getKeyStroke(keyStroke);
                if (stroke == null) {
                    throw new IllegalArgumentException("Not a key stroke: " + keyStroke);
                }
                item.setAccelerator(stroke);
            }
            item.addActionListener(_ -> action.run());
            menu.add(item);
            onOpen(menu, () -> item.setEnabled(enabled.getAsBoolean()));
        };
    }

    public static Entry checkItem(String label, boolean checked, Runnable action) {
        return menu -> {
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(label, checked);
            item.addActionListener(_ -> action.run());
            menu.add(item);
        };
    }

    public static Entry checkItem(String label, BooleanSupplier checked, Runnable action) {
        return menu -> {
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(label, checked.getAsBoolean());
            item.addActionListener(_ -> {
                action.run();
                item.setSelected(checked.getAsBoolean());
            });
            menu.add(item);
            onOpen(menu, () -> item.setSelected(checked.getAsBoolean()));
        };
    }

    private static void fill(JMenu menu, List<Entry> entries) {
        for (Entry entry : entries) {
            entry.addTo(menu);
        }
    }

    private static void onOpen(JMenu menu, Runnable update) {
        update.run();
        menu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                update.run();
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });
    }
}
