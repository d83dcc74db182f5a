package com.velravik.desktop.ui;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.ui.common.ColorPalette;
import com.velravik.desktop.ui.dialog.DialogPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

/**
 * Recolours an already-built UI in place when the theme changes. Walking every
 * component tree maps each colour the old palette handed out to its counterpart in the new palette.
 */
public final class ThemeRefresher {

    private ThemeRefresher() {}

    public static void applyTheme(String themeName) {
        // Capture the old palette first; once setTheme runs, these fields hold the new colours and
        // the old-to-new mapping could not be built.
        Color oldBg = ColorPalette.background;
        Color oldPanel = ColorPalette.panel;
        Color oldText = ColorPalette.text;
        Color oldDialogBg = DialogPanel.defaultBackground;

        // Switch both palettes
        ColorPalette.setTheme(themeName);
        // Dialogs take the new window background instead of a colour of their own.
        DialogPanel.defaultBackground = ColorPalette.background;

        // Exact palette colors are matched by identity; derived colors are matched by value.
        Map<Color, Color> directMap = new IdentityHashMap<>();
        // Identity keys mean only the exact Color objects the old palette handed out are replaced.
        // An equal colour built elsewhere is not matched here. If two old fields share one
        // instance, the later put wins.
        directMap.put(oldBg, ColorPalette.background);
        directMap.put(oldPanel, ColorPalette.panel);
        directMap.put(oldText, ColorPalette.text);
        // A null dialog default has nothing to map. Otherwise old dialog backgrounds become the
        // new window background.
        if (oldDialogBg != null) directMap.put(oldDialogBg, ColorPalette.background);

        Map<Color, Color> derivedMap = new HashMap<>();
        // darker() and brighter() return fresh objects, so components using them can only be found
        // by value. This is why the second map is a HashMap, which relies on Color.equals.
        putColorMapping(derivedMap, oldBg.darker(),    ColorPalette.background.darker());
        putColorMapping(derivedMap, oldPanel.brighter(), ColorPalette.panel.brighter());

        // Lookups try the identity map first, then the value map.
        ComponentRecolorer recolorer = new ComponentRecolorer(directMap, derivedMap);

        // Recolor every displayable window
        for (Window w : Window.getWindows()) {
            // Disposed windows are skipped; hidden but still displayable windows are recoloured
            // too.
            if (w.isDisplayable()) {
                // Menu bars must come first. They are found by identity with the old colours, and
                // recolor() would already have swapped those colours out.
                recolorer.recolorMenuBars(w, oldBg, oldPanel);
                recolorer.recolor(w);
                w.repaint();
            }
        }

        // Let the main view refresh after the theme change
        AppController facade = AppController.getInstance();
        // The controller or its main view may not exist yet, for example when the theme is applied
        // during startup.
        if (facade != null && facade.getMainView() != null) {
            facade.getMainView().refresh();
        }
    }

    /**
     * Registers a derived-color mapping unless the old color is pure black or pure white.
     */
    private static void putColorMapping(Map<Color, Color> map, Color oldColor, Color newColor) {
        // Alpha is masked off, so a translucent black still counts as black. For example,
        // 0x80000000 & 0xFFFFFF gives 0.
        int rgb = oldColor.getRGB() & 0xFFFFFF;
        // Value matching on pure black or white would also catch every component that sets those
        // colours for reasons unrelated to the theme.
        if (rgb == 0 || rgb == 0xFFFFFF) return;
        map.put(oldColor, newColor);
    }

    /**
     * Color remapping engine. Colors found in neither map are left unchanged.
     */
    private static final class ComponentRecolorer {
        private final Map<Color, Color> colorMap;
        private final Map<Color, Color> derivedColorMap;
        private final List<JScrollBar> scrollBars = new ArrayList<>();

        ComponentRecolorer(Map<Color, Color> colorMap, Map<Color, Color> derivedColorMap) {
            this.colorMap = colorMap;
            this.derivedColorMap = derivedColorMap;
        }

        /**
         * Returns null for null or unmapped colours; callers treat null as "leave unchanged".
         */
        private Color mapColor(Color c) {
            if (c == null) return null;
            Color exact = colorMap.get(c);
            return exact != null ? exact : derivedColorMap.get(c);
        }

        /**
         * Reapplies the theme to live menu bars whose background is still a previous theme color:
         * mapped colors are reset, the look-and-feel is reinstalled on the bar and its popup menus, and
         * {@link ColorPalette#styleMenuBar} is applied again. Other menu bars are left alone.
         */
        void recolorMenuBars(Component c, Color oldBg, Color oldPanel) {
            // The walk stops at a menu bar; its menus are handled through the bar rather than by
            // further descent.
            if (c instanceof JMenuBar) {
                JMenuBar bar = (JMenuBar) c;
                // An inherited background reads as null, which never equals an old palette colour.
                // Only bars with the exact old instance set explicitly are restyled.
                Color bg = bar.isBackgroundSet() ? bar.getBackground() : null;
                if (bg == oldBg || bg == oldPanel) {
                    // Explicit colours are cleared before the look-and-feel is reinstalled.
                    // Otherwise the reinstall would leave the old colours in place.
                    resetMappedColors(bar);
                    for (int i = 0; i < bar.getMenuCount(); i++) {
                        JMenu menu = bar.getMenu(i);
                        if (menu != null) {
                            // Popup menus are not in the bar's component tree, so each one needs
                            // its own reset and UI update.
                            resetMappedColors(menu.getPopupMenu());
                            SwingUtilities.updateComponentTreeUI(menu.getPopupMenu());
                        }
                    }
                    SwingUtilities.updateComponentTreeUI(bar);
                    // Styling runs last so it sits on top of the freshly installed look-and-feel
                    // defaults.
                    ColorPalette.styleMenuBar(bar);
                }
                return;
            }
            if (c instanceof Container) {
                for (Component child : ((Container) c).getComponents()) {
                    recolorMenuBars(child, oldBg, oldPanel);
                }
            }
        }

        /**
         * Clears explicit colors that map to a new theme color. Resetting to {@code null}
         * lets the installed Swing look-and-feel supply its default.
         */
        private void resetMappedColors(Component c) {
            // Only explicitly set colours are touched; inherited ones follow the parent anyway.
            if (c.isBackgroundSet() && mapColor(c.getBackground()) != null) {
                c.setBackground(null);
            }
            if (c.isForegroundSet() && mapColor(c.getForeground()) != null) {
                c.setForeground(null);
            }
            // A JMenu's items live in its popup menu, which is not among its children.
            if (c instanceof JMenu) {
                resetMappedColors(((JMenu) c).getPopupMenu());
            }
            if (c instanceof Container) {
                for (Component child : ((Container) c).getComponents()) {
                    resetMappedColors(child);
                }
            }
        }

        /**
         * Recursive walk over a component and everything reachable from it: children, menu popups,
         * slider labels, borders and styled documents. Only explicit colours found in a map
         * change.
         */
        void recolor(Component c) {
            if (c.isBackgroundSet()) {
                Color mapped = mapColor(c.getBackground());
                if (mapped != null) c.setBackground(mapped);
            }
            if (c.isForegroundSet()) {
                Color mapped = mapColor(c.getForeground());
                if (mapped != null) c.setForeground(mapped);
            }
            if (c instanceof JComponent) {
                // Title colours inside borders are not component colours, so they need their own
                // pass.
                recolorBorder(((JComponent) c).getBorder());
            }
            if (c instanceof DialogPanel) {
                DialogPanel dp = (DialogPanel) c;
                // The fill colour may be null; mapColor then returns null and the fill is kept.
                Color mapped = mapColor(dp.getFillColor());
                if (mapped != null) dp.setFillColor(mapped);
            }
            // Styled documents keep their own colors in named styles.
            if (c instanceof JTextComponent) {
                recolorDocument(((JTextComponent) c).getDocument());
            }
            if (c instanceof JScrollBar) {
                // Scroll bars are only queued here. They are refreshed together once the enclosing
                // window's subtree is done.
                scrollBars.add((JScrollBar) c);
            }
            if (c instanceof JMenu) {
                // A JMenu's items are stored in its popup menu.
                recolor(((JMenu) c).getPopupMenu());
            }
            if (c instanceof JSlider) {
                JSlider slider = (JSlider) c;
                // Slider labels are reached through the label table rather than the child list.
                if (slider.getLabelTable() != null) {
                    Enumeration<?> elements = slider.getLabelTable().elements();
                    while (elements.hasMoreElements()) {
                        Object label = elements.nextElement();
                        if (label instanceof Component) recolor((Component) label);
                    }
                }
            }
            if (c instanceof Container) {
                for (Component child : ((Container) c).getComponents()) {
                    recolor(child);
                }
            }

            // This runs after the children, so every scroll bar under this window has been queued.
            // updateUI reinstalls each bar's look-and-feel delegate. A walk started from a
            // non-window root leaves its bars queued until some window finishes.
            if (c instanceof Window) {
                for (JScrollBar sb : scrollBars) {
                    sb.updateUI();
                }
                // Emptied so the next window starts with its own list.
                scrollBars.clear();
            }
        }

        /**
         * Only titled and compound borders carry nested borders or colours handled here; null and
         * other borders fall through.
         */
        private void recolorBorder(Border border) {
            if (border instanceof TitledBorder) {
                TitledBorder tb = (TitledBorder) border;
                // A null title colour maps to null and is left alone.
                Color mapped = mapColor(tb.getTitleColor());
                if (mapped != null) tb.setTitleColor(mapped);
                // Recurse in case a TitledBorder wraps another border that needs remapping.
                recolorBorder(tb.getBorder());
            } else if (border instanceof CompoundBorder) {
                CompoundBorder cb = (CompoundBorder) border;
                recolorBorder(cb.getOutsideBorder());
                recolorBorder(cb.getInsideBorder());
            }
        }

        private void recolorDocument(Document document) {
            // Plain documents have no named styles, so nothing is done for them.
            if (!(document instanceof DefaultStyledDocument)) return;
            DefaultStyledDocument styledDocument = (DefaultStyledDocument) document;
            Enumeration<?> names = styledDocument.getStyleNames();
            while (names.hasMoreElements()) {
                Style style = styledDocument.getStyle((String) names.nextElement());
                // A name can be listed without a style being returned; such names are skipped.
                if (style == null) continue;
                // Only attributes defined on the style itself are rewritten, so inherited colors stay inherited.
                if (style.isDefined(StyleConstants.Foreground)) {
                    Color mapped = mapColor((Color) style.getAttribute(StyleConstants.Foreground));
                    if (mapped != null) style.addAttribute(StyleConstants.Foreground, mapped);
                }
                if (style.isDefined(StyleConstants.Background)) {
                    Color mapped = mapColor((Color) style.getAttribute(StyleConstants.Background));
                    if (mapped != null) style.addAttribute(StyleConstants.Background, mapped);
                }
            }
        }
    }
}
