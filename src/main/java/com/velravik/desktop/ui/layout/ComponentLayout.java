/*
 * A LayoutManager that flows components into rows, driven by tokens parsed from each component's
 * constraint string when the component is added. Every sizing and layout call rebuilds the rows
 * from the current visible components. It then derives shared tab-stop x positions from the widest
 * segment of each column. layoutContainer adds two adjustments on top: it shares spare height
 * among vfill rows, and within each row it shares spare width among hfill cells or shifts the row
 * for its alignment. Sizing and layout both take the container's tree lock, and the constraint map
 * is the only state kept between calls.
 */
package com.velravik.desktop.ui.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lays components out in rows, left to right, steered by the constraint string given to
 * {@code Container.add(String, Component)}, for example {@code panel.add("br hfill", field)}.
 * The tokens, separated by spaces:
 * <ul>
 * <li>{@code br}: the component starts a new row ({@code <br>} is read the same way);</li>
 * <li>{@code p}: the component starts a new row after a paragraph gap;</li>
 * <li>{@code tab}: the component starts at the next tab stop; the n-th tab stop of every row
 * lines up with that of the other rows, so labels and fields form columns;</li>
 * <li>{@code hfill}: the component takes the width left over in its row;</li>
 * <li>{@code vfill}: the component's row takes the height left over in the container, and the
 * component fills the row's height;</li>
 * <li>{@code left}, {@code center}, {@code right}: the alignment of the component's row.</li>
 * </ul>
 * Other text ("" or " ", or no constraint at all) keeps the component on the current row.
 * Hidden components take no space, but a break they carry still starts a new row.
 */
public class ComponentLayout implements LayoutManager {

    /** Space added above a row started by {@code p}, on top of the vertical gap. */
    private static final int PARAGRAPH_SPACE = 10;

    private static final int LEFT = 0;
    private static final int CENTER = 1;
    private static final int RIGHT = 2;

    private final int hgap;
    private final int vgap;
    /**
     * Token lists keyed by component; a component added without a constraint string is treated as
     * having the single token "".
     */
    private final Map<Component, List<String>> constraints = new HashMap<>();

    /** A layout with gaps of 5 pixels between components, between rows and at the edges. */
    public ComponentLayout() {
        this(5, 5);
    }

    /**
     * @param hgap space between components of a row and at the left and right edges
     * @param vgap space between rows and at the top and bottom edges
     */
    public ComponentLayout(int hgap, int vgap) {
        this.hgap = hgap;
        this.vgap = vgap;
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        // A null name becomes empty, and lowercasing means "BR" or "Tab" work the same as "br" and
        // "tab".
        String text = name == null ? "" : name.trim().toLowerCase();
        List<String> tokens = new ArrayList<>();
        // Splitting an empty string gives [""], which matches no token, so the component stays on
        // the current row.
        for (String token : text.split("\\s+")) {
            tokens.add(token.equals("<br>") ? "br" : token);
        }
        constraints.put(comp, tokens);
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        constraints.remove(comp);
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return layoutSize(parent, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return layoutSize(parent, false);
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            List<Row> rows = buildRows(parent, true);
            int[] stops = tabStops(rows);
            Insets insets = parent.getInsets();
            // Width inside the insets, minus one hgap at each edge.
            int availableWidth = parent.getWidth() - insets.left - insets.right - 2 * hgap;
            int availableHeight = parent.getHeight() - insets.top - insets.bottom - 2 * vgap;

            // Spare height goes in equal shares to the rows holding a vfill component.
            int fillRows = 0;
            for (Row row : rows) {
                if (row.vfill) fillRows++;
            }
            // This can be negative when the container is smaller than preferred; vfill rows then
            // shrink, but never below their minimum height.
            int spareHeight = availableHeight - contentHeight(rows);
            int y = insets.top + vgap;
            for (Row row : rows) {
                int rowHeight = row.height;
                if (row.vfill) {
                    // Each vfill row takes an equal share of what is left, so the last one gets
                    // the rounding remainder. Example: spare 10 over 3 rows gives 3, 3, 4.
                    // fillRows is at least 1 here because this row counts as one.
                    int share = spareHeight / fillRows;
                    spareHeight -= share;
                    fillRows--;
                    rowHeight = Math.max(row.height + share, row.minHeight);
                }
                // The gap above a row holds vgap, or vgap plus PARAGRAPH_SPACE for a p row, and is
                // 0 for the first row.
                y += row.gapAbove;
                placeRow(row, stops, insets.left + hgap, y, availableWidth, rowHeight);
                y += rowHeight;
            }
        }
    }

    /** Places the components of one row whose top is at y. */
    private void placeRow(Row row, int[] stops, int left, int y, int availableWidth, int rowHeight) {
        // Width left after the row's natural width, measured from its tab stops; it can be
        // negative.
        int spareWidth = availableWidth - row.width(stops, hgap);
        int fills = 0;
        for (Cell cell : row.cells) {
            if (cell.hfill) fills++;
        }
        int offset = 0;
        if (fills == 0 && spareWidth > 0) {
            // Alignment only applies when no cell fills and there is room to spare. Example: spare
            // 40 gives offset 20 for center and 40 for right.
            offset = row.align == CENTER ? spareWidth / 2 : row.align == RIGHT ? spareWidth : 0;
        }
        // grow is how much the hfill components placed so far have been widened (or narrowed).
        int grow = 0;
        int segment = -1;
        int x = 0;
        for (Cell cell : row.cells) {
            // A cell in a new segment jumps to that segment's tab stop, pushed right by however
            // much earlier hfill cells in the row grew, so later columns are not overlapped.
            if (segment < cell.segment) {
                segment = cell.segment;
                x = stops[segment] + grow;
            }
            int width = cell.size.width;
            if (cell.hfill) {
                // Same remainder-to-last sharing as for rows; a negative spare shrinks fill cells,
                // but not below their minimum width.
                int share = spareWidth / fills;
                spareWidth -= share;
                fills--;
                width = Math.max(width + share, cell.component.getMinimumSize().width);
                grow += width - cell.size.width;
            }
            // A non-vfill cell keeps its own height, capped at the row's height, and is centered
            // vertically in the row.
            int height = cell.vfill ? rowHeight : Math.min(cell.size.height, rowHeight);
            cell.component.setBounds(left + offset + x, y + (rowHeight - height) / 2, width, height);
            x += width + hgap;
        }
    }

    private Dimension layoutSize(Container parent, boolean preferred) {
        synchronized (parent.getTreeLock()) {
            // Preferred size uses each component's preferred size; minimum size uses each
            // component's minimum size.
            List<Row> rows = buildRows(parent, preferred);
            int[] stops = tabStops(rows);
            int width = 0;
            for (Row row : rows) {
                width = Math.max(width, row.width(stops, hgap));
            }
            Insets insets = parent.getInsets();
            return new Dimension(width + 2 * hgap + insets.left + insets.right,
                    contentHeight(rows) + 2 * vgap + insets.top + insets.bottom);
        }
    }

    private static int contentHeight(List<Row> rows) {
        int height = 0;
        for (Row row : rows) {
            // gapAbove already holds the vgap between rows, so no other gap is added here.
            height += row.gapAbove + row.height;
        }
        return height;
    }

    /**
     * The x of each tab stop from the left edge of the rows: stop n lies just right of the widest
     * segment n-1 of all rows (a segment is the part of a row between two tabs).
     */
    private int[] tabStops(List<Row> rows) {
        int count = 0;
        for (Row row : rows) {
            count = Math.max(count, row.segmentCount());
        }
        int[] stops = new int[count];
        // stops[0] stays 0. Each later stop is past the widest previous segment of every row that
        // reaches it. Example: segment 0 widths 50 and 80 with hgap 5 give stops[1] = 85.
        for (int n = 1; n < count; n++) {
            for (Row row : rows) {
                if (row.segmentCount() > n) {
                    stops[n] = Math.max(stops[n], stops[n - 1] + row.segmentWidth(n - 1, hgap) + hgap);
                }
            }
        }
        return stops;
    }

    /** Splits the visible components into rows, with the sizes of the kind asked for. */
    private List<Row> buildRows(Container parent, boolean preferred) {
        List<Row> rows = new ArrayList<>();
        Row row = null;
        boolean lineBreak = false;
        boolean paragraph = false;
        for (Component component : parent.getComponents()) {
            List<String> tokens = constraints.getOrDefault(component, Arrays.asList(""));
            // Break flags are set before the visibility check, so a break on a hidden component
            // carries over to the next visible one.
            lineBreak |= tokens.contains("br");
            paragraph |= tokens.contains("p");
            if (!component.isVisible()) continue;

            if (row == null || lineBreak || paragraph) {
                int gap = rows.isEmpty() ? 0 : paragraph ? vgap + PARAGRAPH_SPACE : vgap;
                row = new Row(gap);
                rows.add(row);
                lineBreak = false;
                paragraph = false;
            }
            // The size is taken once per pass, and all later width and height arithmetic uses this
            // snapshot.
            Cell cell = new Cell(component, preferred ? component.getPreferredSize() : component.getMinimumSize());
            int tabs = 0;
            for (String token : tokens) {
                if (token.equals("tab")) tabs++;
                else if (token.equals("hfill")) cell.hfill = true;
                else if (token.equals("vfill")) cell.vfill = true;
                else if (token.equals("left")) row.align = LEFT;
                else if (token.equals("center")) row.align = CENTER;
                else if (token.equals("right")) row.align = RIGHT;
            }
            // A cell's segment is the previous cell's segment plus its own tab count, so "tab tab"
            // skips a stop. Tabs on the first cell of a row count up from 0.
            cell.segment = (row.cells.isEmpty() ? 0 : row.cells.get(row.cells.size() - 1).segment) + tabs;
            row.cells.add(cell);
            row.height = Math.max(row.height, cell.size.height);
            // The row's minimum height is the tallest minimum among its cells; layoutContainer
            // uses it as the floor for a shrunk vfill row.
            row.minHeight = Math.max(row.minHeight, component.getMinimumSize().height);
            row.vfill |= cell.vfill;
        }
        return rows;
    }

    /** A component with its size and the tokens that place it. */
    private static final class Cell {
        final Component component;
        final Dimension size;
        int segment;
        boolean hfill;
        boolean vfill;

        Cell(Component component, Dimension size) {
            this.component = component;
            this.size = size;
        }
    }

    /** One row of components. */
    private static final class Row {
        final List<Cell> cells = new ArrayList<>();
        final int gapAbove;
        int align = LEFT;
        int height;
        int minHeight;
        boolean vfill;

        Row(int gapAbove) {
            this.gapAbove = gapAbove;
        }

        int segmentCount() {
            // Assumes a non-empty row, which always holds because buildRows creates a row only
            // when it is about to add a cell to it.
            return cells.get(cells.size() - 1).segment + 1;
        }

        int segmentWidth(int segment, int hgap) {
            // Starts at -hgap so that n cells add only n-1 gaps. A segment with no cells, skipped
            // by a double tab, counts as 0 wide.
            int width = -hgap;
            for (Cell cell : cells) {
                if (cell.segment == segment) width += cell.size.width + hgap;
            }
            return Math.max(width, 0);
        }

        int width(int[] stops, int hgap) {
            int last = segmentCount() - 1;
            // A row ends at its last segment's tab stop plus that segment's width.
            return stops[last] + segmentWidth(last, hgap);
        }
    }
}
