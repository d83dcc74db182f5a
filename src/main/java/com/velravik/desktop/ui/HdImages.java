package com.velravik.desktop.ui;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * HD loading and drawing for image-backed components. An image file under a {@code data/} folder may have
 * a higher-resolution sibling under {@code data/hd/}; such files are loaded as a
 * {@link BaseMultiResolutionImage}. Programmatic images are additionally rendered at 3x when HD is enabled.
 *
 * <p>HD loading is on by default; {@code -Dpokergenius.hd=false} turns it off.
 */
public final class HdImages {
    /**
     * HD is on unless the property is exactly "false", ignoring case. An absent or misspelled
     * value leaves it on.
     */
    private static final boolean hdEnabled = !"false".equalsIgnoreCase(System.getProperty("velravik.hd"));

    /** Integer pixel scale for programmatic (generated) drawing. */
    public static final int HD_SCALE = 3;

    /** HD siblings by absolute asset path. */
    private static final Map<String, BufferedImage> cache = new ConcurrentHashMap<>();

    private HdImages() {
    }

    /** Drop-in replacement for {@link ImageIO#read}: the image, with its HD sibling when present. */
    public static Image loadImage(File file) {
        try {
            // ImageIO.read returns null when no reader handles the format; the caller then gets
            // null.
            BufferedImage base = ImageIO.read(file);
            return base == null ? null : withHdVariant(file, base);
        } catch (IOException ex) {
            return null;
        }
    }

    public static ImageIcon loadIcon(File file) {
        Image image = loadImage(file);
        // If ImageIO cannot decode the file, ImageIcon is given the path and loads it by its own
        // means.
        return image == null ? new ImageIcon(file.getPath()) : new ImageIcon(image);
    }

    /**
     * Renders a programmatic image of {@code width}x{@code height} logical units: a 1x image, plus a 3x
     * variant in a {@link BaseMultiResolutionImage} when HD is enabled.
     */
    public static Image createImage(int width, int height, Consumer<Graphics2D> painter) {
        // With HD on, the painter runs twice, once per scale. It must draw the same picture each
        // time, in logical units.
        BufferedImage base = renderImage(width, height, 1, painter);
        if (!hdEnabled) {
            return base;
        }
        // The 1x image comes first, so the multi-resolution image reports the logical size.
        return new BaseMultiResolutionImage(base, renderImage(width, height, HD_SCALE, painter));
    }

    private static BufferedImage renderImage(int width, int height, int scale, Consumer<Graphics2D> painter) {
        // Pixel size is logical size times scale; for example, 100x40 at scale 3 gives 300x120.
        // BufferedImage rejects a zero or negative width or height.
        BufferedImage image = new BufferedImage(width * scale, height * scale, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            // At scale 1 the default rendering hints are kept.
            if (scale != 1) {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g.scale(scale, scale);
            }
            painter.accept(g);
        } finally {
            g.dispose();
        }
        return image;
    }

    /**
     * Wraps {@code base} together with its HD sibling when that sibling exists and is wider;
     * returns {@code base} unchanged otherwise.
     */
    public static Image withHdVariant(File file, Image base) {
        // A width of 0 or less means the size is unknown, as for an image still loading, so no
        // variant is attached.
        if (!hdEnabled || file == null || base == null || base.getWidth(null) <= 0) {
            return base;
        }
        File hd = toHdFile(file);
        // toPngFile returns null for a name with no extension or one already ending in .png, which
        // ends the lookup below.
        if (hd != null && !hd.isFile()) {
            // Fall back to a PNG sibling when the HD file has another extension.
            hd = toPngFile(hd);
        }
        if (hd == null || !hd.isFile()) {
            return base;
        }
        BufferedImage hdImage = cache.computeIfAbsent(hd.getAbsolutePath(), path -> readImage(new File(path)));
        // The HD file must be strictly wider than the base. An equal or smaller file is not used.
        if (hdImage == null || hdImage.getWidth() <= base.getWidth(null)) {
            return base;
        }
        return new BaseMultiResolutionImage(base, hdImage);
    }

    /**
     * The HD sibling path under {@code data/hd/}, or {@code null} when the file is not under a
     * {@code data/} folder or already lies under {@code data/hd/}.
     */
    static File toHdFile(File file) {
        // Normalising removes "." and ".." segments, and backslashes become slashes, so Windows
        // paths also match "/data/". For example, /game/data/cards/ace.jpg becomes
        // /game/data/hd/cards/ace.jpg.
        String path = file.getAbsoluteFile().toPath().normalize().toString().replace('\\', '/');
        // lastIndexOf picks the innermost data folder when several are nested.
        int anchor = path.lastIndexOf("/data/");
        // An asset already under data/hd/ has no further sibling.
        if (anchor < 0 || path.startsWith("/data/hd/", anchor)) {
            return null;
        }
        return new File(path.substring(0, anchor) + "/data/hd/" + path.substring(anchor + "/data/".length()));
    }

    private static File toPngFile(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0 || name.substring(dot).equalsIgnoreCase(".png")) {
            return null;
        }
        return new File(file.getParentFile(), name.substring(0, dot) + ".png");
    }

    private static BufferedImage readImage(File file) {
        try {
            return ImageIO.read(file);
        } catch (IOException ex) {
            return null;
        }
    }
}
