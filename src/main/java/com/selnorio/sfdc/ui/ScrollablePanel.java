/*
 * Supplies content for a scroll pane that always matches the viewport's width, so only vertical
 * scrolling occurs, and its own preferred height decides when the vertical bar appears.
 */
package com.selnorio.sfdc.ui;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;

/**
 * JPanel that follows the viewport width and scrolls vertically inside a JScrollPane.
 */
final class ScrollablePanel extends JPanel implements Scrollable {
    private SettingsDialog owner;

    ScrollablePanel(SettingsDialog owner) {
        this.owner = owner;
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // Fixed steps, in pixels, whatever the orientation or direction: 16 per unit here, 60 per
        // block below.
        return 16;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 60;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }
}
