/*
 * Lays five fixed-size boxes out with ComponentLayout at gaps of 5 in a 300 by 200 panel and
 * checks the resulting positions. The constraint strings given to add place each box: "tab" aligns
 * it to a tab stop, "br" starts a new row, "hfill" stretches it, "p" starts a row with paragraph
 * space, and "center" centres that row.
 */
package com.velravik.desktop.ui.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class ComponentLayoutTest {

    private static JComponent box(int width, int height) {
        JComponent box = new JPanel();
        box.setPreferredSize(new Dimension(width, height));
        box.setMinimumSize(new Dimension(10, 10));
        return box;
    }

    @Test
    void placesRowsTabStopsFillAndAlignment() {
        JPanel panel = new JPanel(new ComponentLayout(5, 5));
        JComponent a = box(40, 20), b = box(30, 20), c = box(60, 20), d = box(30, 20), e = box(50, 30);
        panel.add("", a);
        panel.add("tab", b);
        panel.add("br", c);
        panel.add("tab hfill", d);
        panel.add("p center", e);
        panel.setSize(300, 200);
        panel.doLayout();

        // The tab stop lies right of the widest first column (c), in both rows.
        assertEquals(70, b.getX());
        assertEquals(70, d.getX());
        // hfill stretches d to the right edge, less the gap.
        assertEquals(295, d.getX() + d.getWidth());
        // br starts a row one gap below; p adds the paragraph space.
        assertEquals(5, a.getY());
        // Row one starts at 5 and is 20 high, so the next row starts at 5 + 20 + 5 = 30.
        assertEquals(30, c.getY());
        // Row two ends at 30 + 20 = 50; 50 + 5 gap gives 55, so the extra 10 up to 65 is the
        // paragraph space.
        assertEquals(65, e.getY());
        // center puts the row in the middle of the width.
        assertEquals(125, e.getX());
    }
}
