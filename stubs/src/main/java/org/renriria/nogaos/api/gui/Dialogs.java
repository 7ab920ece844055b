// Stand-in of the host API: message, question and input dialogs.
package org.renriria.nogaos.api.gui;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jspecify.annotations.Nullable;

/** Option-pane dialogs; inside the host's desktop they open as internal frames over the app. */
public final class Dialogs {

    private Dialogs() {
    }

    /**
     * Internal when the parent lies on a desktop, except inside a dialog that is internal already: Swing does not
     * block for an internal dialog over another one, so that one opens as a window.
     */
    private static boolean onDesktop(@Nullable Component parent) {
        return parent != null && JOptionPane.getDesktopPaneForComponent(parent) != null
                && SwingUtilities.getAncestorOfClass(JOptionPane.class, parent) == null;
    }

    public static void showMessage(Component parent, Object message, String title, int type) {
        if (onDesktop(parent)) {
            JOptionPane.showInternalMessageDialog(parent, message, title, type);
        } else {
            JOptionPane.showMessageDialog(parent, message, title, type);
        }
    }

    public static int showConfirm(Component parent, Object message, String title, int option) {
        return showConfirm(parent, message, title, option, JOptionPane.QUESTION_MESSAGE);
    }

    public static int showConfirm(Component parent, Object message, String title, int option, int type) {
        return onDesktop(parent)
                ? JOptionPane.showInternalConfirmDialog(parent, message, title, option, type)
                : JOptionPane.showConfirmDialog(parent, message, title, option, type);
    }

    public static int showOption(Component parent, Object message, String title, int option, int type,
                                 @Nullable Icon icon, Object[] options, Object initial) {
        return onDesktop(parent)
                ? JOptionPane.showInternalOptionDialog(parent, message, title, option, type, icon, options, initial)
                : JOptionPane.showOptionDialog(parent, message, title, option, type, icon, options, initial);
    }

    public static @Nullable Object showInput(Component parent, Object message, String title, int type,
                                             @Nullable Icon icon, Object @Nullable [] values,
                                             @Nullable Object initial) {
        return onDesktop(parent)
                ? JOptionPane.showInternalInputDialog(parent, message, title, type, icon, values, initial)
                : JOptionPane.showInputDialog(parent, message, title, type, icon, values, initial);
    }
}
