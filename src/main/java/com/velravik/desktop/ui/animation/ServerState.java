/*
 * Builds a debug marker image once, when the class loads.
 */
package com.velravik.desktop.ui.animation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Marks drawn over the table in debug mode. The marker is a blank placeholder square.
 */
public class ServerState {

    /**
     * An 8x8 square filled with magenta, shared by all users and never rebuilt.
     */
    public static Image debugIcon = createMarker();

    private static Image createMarker() {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.MAGENTA);
        g.fillRect(0, 0, 8, 8);
        g.dispose();
        return image;
    }
}
