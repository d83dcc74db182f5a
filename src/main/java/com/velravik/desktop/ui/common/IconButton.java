/*
 * Two kinds of picture buttons. One is a toolbar button whose icon file is looked up by a relative
 * path. The other is a borderless button with one picture per state.
 */
package com.velravik.desktop.ui.common;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * A button that shows a picture instead of text: either a toolbar icon from
 * {@code data/pix/toolbar/}, or a set of pictures for its states (normal, rollover, disabled and
 * pressed) drawn without the usual button border.
 */
public class IconButton extends JButton {

    /** Folder of the toolbar icons. */
    private static final String TOOLBAR_FOLDER = "data/pix/toolbar/";

    /** Size of the blank icon that stands in for a missing icon file. */
    private static final int BLANK_SIZE = 16;

    /**
     * A toolbar button.
     *
     * @param iconFile the icon's file name in {@code data/pix/toolbar/}; a missing file gives a
     *                 blank icon
     * @param tooltip  the tooltip text
     */
    public IconButton(String iconFile, String tooltip) {
        // A relative path, so it resolves against the process's working directory.
        File file = new File(TOOLBAR_FOLDER + iconFile);
        // Only a regular file counts; otherwise a transparent 16 by 16 image keeps the button at a
        // steady size.
        setIcon(file.isFile() ? new ImageIcon(file.getPath())
                : new ImageIcon(new BufferedImage(BLANK_SIZE, BLANK_SIZE, BufferedImage.TYPE_INT_ARGB)));
        setToolTipText(tooltip);
        setMargin(new Insets(2, 2, 2, 2));
    }

    /**
     * A button drawn only by its pictures.
     *
     * @param icons   the pictures by state: 0 rollover, 1 normal, 2 disabled, 3 pressed
     * @param tooltip the tooltip text
     * @param minimum the smallest size the button takes
     */
    public IconButton(ImageIcon[] icons, String tooltip, Dimension minimum) {
        // The array needs at least four entries in this order; a shorter one throws
        // ArrayIndexOutOfBoundsException.
        setRolloverIcon(icons[0]);
        setIcon(icons[1]);
        setDisabledIcon(icons[2]);
        setPressedIcon(icons[3]);
        // Rollover must be enabled for the rollover picture to appear.
        setRolloverEnabled(true);
        setToolTipText(tooltip);
        setMinimumSize(minimum);
        setMargin(new Insets(0, 0, 0, 0));
        // With the border, content fill and focus ring off, only the pictures are drawn.
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
    }
}
