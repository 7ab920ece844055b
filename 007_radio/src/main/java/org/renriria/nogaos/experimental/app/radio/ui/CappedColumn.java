/*
 * Sizes and places only the container's first child, centred in the space left after insets and a
 * margin on each side, and never larger than maxWidth by maxHeight. Any other children are
 * ignored, and the add and remove hooks do nothing, since the manager keeps no per-component
 * state.
 */
package org.renriria.nogaos.experimental.app.radio.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/** Lays out one child in the middle of its container, inside a margin and no larger than a cap. */
public final class CappedColumn implements LayoutManager {

    private final int maxWidth;
    private final int maxHeight;
    private final int margin;

    public CappedColumn(final int maxWidth, final int maxHeight, final int margin) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.margin = margin;
    }

    @Override public void addLayoutComponent(final String name, final Component component) { }

    @Override public void removeLayoutComponent(final Component component) { }

    @Override public Dimension preferredLayoutSize(final Container parent) {
        return around(parent, true); }

    @Override public Dimension minimumLayoutSize(final Container parent) {
        return around(parent, false); }

    private Dimension around(final Container parent, final boolean preferred) {
        Insets insets = parent.getInsets();
        Dimension child = parent.getComponentCount() == 0 ? new Dimension()
                : preferred ? parent.getComponent(0).getPreferredSize() : parent.getComponent(0).getMinimumSize();
        // Child size capped, then margin and insets added: a 900x300 child with a 600x400 cap, a
        // margin of 10 and no insets gives 620x320.
        return new Dimension(Math.min(maxWidth, child.width) + 2 * margin + insets.left + insets.right,
                Math.min(maxHeight, child.height) + 2 * margin + insets.top + insets.bottom); }

    @Override public void layoutContainer(final Container parent) {
        if (parent.getComponentCount() == 0) return;
        Insets insets = parent.getInsets();
        // room and high can go below zero in a container smaller than its insets and margins, so w
        // and h are clamped to 0.
        int room = parent.getWidth() - insets.left - insets.right - 2 * margin;
        int high = parent.getHeight() - insets.top - insets.bottom - 2 * margin;
        int w = Math.max(0, Math.min(maxWidth, room));
        int h = Math.max(0, Math.min(maxHeight, high));
        // The leftover space is split evenly on both sides: 1000 wide, no insets, margin 10 and
        // cap 600 give room 980, w 600 and x = 10 + 190 = 200.
        parent.getComponent(0).setBounds(insets.left + margin + (room - w) / 2,
                insets.top + margin + (high - h) / 2, w, h); }
}
