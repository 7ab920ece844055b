// Stand-in of the host API: the grip that resizes a window from its lower right corner.
package org.renriria.nogaos.api.gui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/** Dots in a corner that resize the window they lie in when dragged. */
public final class SizeGrip extends JComponent {

    private SizeGrip() {
        setPreferredSize(new Dimension(16, 16));
        setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
        MouseAdapter drag = new MouseAdapter() {
            private Point start = new Point();
            private Dimension size = new Dimension();

            @Override
            public void mousePressed(MouseEvent e) {
                JInternalFrame frame = frame();
                if (frame != null) {
                    start = e.getLocationOnScreen();
                    size = frame.getSize();
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                JInternalFrame frame = frame();
                if (frame != null && frame.isResizable() && !frame.isMaximum()) {
                    Dimension least = frame.getMinimumSize();
                    frame.setSize(Math.max(least.width, size.width + e.getXOnScreen() - start.x),
                            Math.max(least.height, size.height + e.getYOnScreen() - start.y));
                    frame.validate();
                }
            }
        };
        addMouseListener(drag);
        addMouseMotionListener(drag);
    }

    /** Puts a grip in the lower right corner of the scroll pane, where its two scroll bars meet. */
    public static void attach(JScrollPane scroll) {
        scroll.setCorner(JScrollPane.LOWER_RIGHT_CORNER, new SizeGrip());
    }

    private JInternalFrame frame() {
        return (JInternalFrame) SwingUtilities.getAncestorOfClass(JInternalFrame.class, this);
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(Colors.ButtonFace);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Six dots in a triangle against the corner.
        for (int row = 0; row < 3; row++) {
            for (int col = 2 - row; col < 3; col++) {
                int x = getWidth() - 4 - 4 * (2 - col);
                int y = getHeight() - 4 - 4 * (2 - row);
                g.setColor(Colors.White);
                g.fillRect(x - 1, y - 1, 2, 2);
                g.setColor(Colors.ButtonShadow);
                g.fillRect(x, y, 2, 2);
            }
        }
    }
}
