package com.velravik.desktop.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.AbstractMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.List;

/**
 * A multi-resolution image backed by a single buffer drawn at an integer pixel scale. It reports its
 * logical size and serves the scaled buffer as its only resolution variant.
 */
public final class VariantImage extends AbstractMultiResolutionImage {
    private final int width;
    private final int height;
    /** Pixel scale of the variants, at least 1. */
    private final int scale;
    private final BufferedImage scaledImage;

    public VariantImage(int width, int height, int scale) {
        this.width = width;
        this.height = height;
        // Scales below 1 are raised to 1.
        this.scale = Math.max(1, scale);
        // TYPE_INT_RGB has no alpha, so unpainted pixels stay black. For example, 200x100 at scale
        // 2 allocates 400x200.
        this.scaledImage = new BufferedImage(width * this.scale, height * this.scale,
                BufferedImage.TYPE_INT_RGB);
    }

    public int getScale() {
        return scale;
    }

    @Override
    public int getWidth(ImageObserver observer) {
        return width;
    }

    @Override
    public int getHeight(ImageObserver observer) {
        return height;
    }

    /** Paints into the scaled image at logical coordinates. */
    @Override
    public Graphics getGraphics() {
        Graphics2D graphics = scaledImage.createGraphics();
        // The transform lets callers draw in logical coordinates; the caller owns the Graphics and
        // disposes it.
        graphics.scale(scale, scale);
        return graphics;
    }

    @Override
    protected Image getBaseImage() {
        return scaledImage;
    }

    @Override
    public Image getResolutionVariant(double destinationWidth, double destinationHeight) {
        // The same buffer is returned for every requested size; drawing code scales it to the
        // destination.
        return scaledImage;
    }

    @Override
    public List<Image> getResolutionVariants() {
        return List.of(scaledImage);
    }
}
