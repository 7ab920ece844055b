// Stand-in of the host API: the status bar at the foot of a window.
package org.renriria.nogaos.api.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** A status bar: a main part that takes the width, fixed segments after it, and a size grip. */
public final class StatusBar {

    private StatusBar() {
    }

    public static JComponent withSizeGrip(JComponent main, JComponent... segments) {
        JPanel bar = new JPanel(new BorderLayout(2, 0));
        bar.setBorder(BorderFactory.createEmptyBorder(2, 2, 0, 0));
        main.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(),
                BorderFactory.createEmptyBorder(0, 3, 0, 3)));
        bar.add(main, BorderLayout.CENTER);
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        for (JComponent segment : segments) {
            right.add(segment);
        }
        right.add(new Grip());
        bar.add(right, BorderLayout.EAST);
        return bar;
    }

    /** A segment of a fixed width. */
    public static JComponent segment(JComponent content, int width) {
        JPanel segment = new JPanel(new BorderLayout());
        segment.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(),
                BorderFactory.createEmptyBorder(0, 3, 0, 3)));
        segment.add(content, BorderLayout.CENTER);
        // An empty label has no height of its own: the font's line height keeps the segment readable.
        int line = content.getFontMetrics(content.getFont()).getHeight();
        segment.setPreferredSize(new Dimension(width, Math.max(line, content.getPreferredSize().height) + 4));
        return segment;
    }

    /** The diagonal lines in the corner. */
    private static final class Grip extends JComponent {
        Grip() {
            setPreferredSize(new Dimension(14, 14));
        }

        @Override
        protected void paintComponent(Graphics g) {
            int w = getWidth();
            int h = getHeight();
            for (int i = 3; i < 13; i += 4) {
                g.setColor(Colors.White);
                g.drawLine(w - i, h - 1, w - 1, h - i);
                g.setColor(Colors.ButtonShadow);
                g.drawLine(w - i + 1, h - 1, w - 1, h - i + 1);
            }
        }
    }
}
