/*
 * Rewrites popup positions for owners inside a ScalingPane's content. The requested screen point
 * is read as the pane origin plus a logical offset, that offset is scaled through toViewPoint, and
 * the result goes to the wrapped factory; any other popup is passed on unchanged.
 */
package com.velravik.desktop.ui;

import java.awt.Component;
import java.awt.Point;

import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

/**
 * Moves popups of {@link ScalingPane}-hosted owners from logical to real screen coordinates before
 * handing them to the wrapped {@link javax.swing.PopupFactory}.
 */
final class ScalingPopupFactory extends PopupFactory {
    private final PopupFactory delegate;

    ScalingPopupFactory(PopupFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public Popup getPopup(Component owner, Component contents, int x, int y) {
        ScalingPane pane = owner == null ? null : ScalingPane.findScalingPane(owner);
        if (pane != null && pane.isShowing() && SwingUtilities.isDescendingFrom(owner, pane.getContent())) {
            Point panePos = pane.getLocationOnScreen();
            // With the pane at screen (100,50), zoom 2 and no centring offset, a request at
            // (110,60) gives logical (10,10), view (20,20), and a final position of (120,70).
            Point logical = pane.toViewPoint(new Point(x - panePos.x, y - panePos.y));
            x = panePos.x + logical.x;
            y = panePos.y + logical.y;
        }
        return delegate.getPopup(owner, contents, x, y);
    }
}
