// Stand-in of the host API: a pop-up menu.
package org.renriria.nogaos.api.gui;

import java.awt.Component;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/** A pop-up menu built entry by entry. */
public final class ContextMenu {

    private ContextMenu() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The entries of one pop-up menu. */
    public static final class Builder {
        private final JPopupMenu menu = new JPopupMenu();

        private Builder() {
        }

        public Builder item(String label, Runnable action) {
            return item(label, true, action);
        }

        public Builder item(String label, boolean enabled, Runnable action) {
            JMenuItem item = new JMenuItem(label);
            item.setEnabled(enabled);
            item.addActionListener(_ -> action.run());
            menu.add(item);
            return this;
        }

        public Builder separator() {
            menu.addSeparator();
            return this;
        }

        /** Shows the menu at this point of the component. */
        public void show(Component invoker, int x, int y) {
            menu.show(invoker, x, y);
        }
    }
}
