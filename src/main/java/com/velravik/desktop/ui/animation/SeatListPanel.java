/*
 * Draws a vertical list of seats (avatar, name and stack text) inside a rounded panel at a fixed
 * screen position. layoutSeats must run before paint: it takes the app context's ten seat slots
 * that have a positive seat index and orders them by that index into seats and labels. update does
 * nothing, so this object is repainted only when other code queues it.
 */
package com.velravik.desktop.ui.animation;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import com.velravik.desktop.app.AppContext;
import com.velravik.desktop.app.AppController;
import com.velravik.desktop.ui.betting.panel.Fonts;
import com.velravik.desktop.ui.betting.panel.SeatPanel;
import com.velravik.desktop.ui.common.ColorPalette;

public class SeatListPanel extends Animation {

    SeatPanel[] seats;
    String[] labels;

    @Override
    protected void paint(Graphics2D g) {

        int x = 1020,
            y = 100,
            width = 250,
            seatHeight = 70;

        // The full ten-row area is invalidated whatever the current count, so rows left over from
        // a longer earlier list are cleared too.
        this.invalidate(new Rectangle(x, y, width, (seatHeight) * 10));

        if (this.seats.length == 0) return;

        g.setColor(ColorPalette.background);
        // The background is 70 px per seat plus 10 px of padding, so 3 seats give a 220 px tall
        // panel.
        g.fillRoundRect(x, y, width, seatHeight * this.seats.length + 10, 20, 20);

        y += 5;
        x += 10;
        for (int i = 0; i < this.seats.length; i++) {
            this.drawSeat(this.seats[i], this.labels[i], g, x, y);
            y += seatHeight;
        }
    }

    private void drawSeat(SeatPanel seat, String seatLabel, Graphics2D g, int x, int y) {

        // A seat without a name leaves its row blank, but the row still takes 70 px.
        if (seat.getName() == null) {
            return;
        }
        g.setColor(ColorPalette.foreground);
        g.setFont(Fonts.seatFont);

        g.drawImage(seat.avatar.image, x, y, null);

        x += 90;
        y += 5;
        g.drawString(seat.getName(), x, y + 20);
        g.drawString(seat.getStackText(), x, y + 40);
    }

    @Override
    public void update(RenderQueue renderQueue) {

    }

    public void layoutSeats() {
        AppContext context = AppController.getInstance().getAppContext();

        this.bounds = new Rectangle(10, 10, 100, 100);

        int count = 0;
        // First pass counts qualifying seats so both arrays can be sized exactly.
        for (int i = 0; i < 10; i++) {
            SeatPanel seat = context.seats[i];
            if (seat != null && seat.getSeatIndex() > 0) {
                count++;
            }
        }

        this.seats = new SeatPanel[count];
        this.labels = new String[count];

        // Seat indexes are 1-based; equal indexes take the next free slot
        for (int i = 0; i < 10; i++) {
            SeatPanel seat = context.seats[i];
            if (seat == null) {
                continue;
            }
            int index = seat.getSeatIndex();
            if (index <= 0) {
                continue;
            }

            // Two seats that share an index land in adjacent slots.
            int newIndex = 0;
            // A seat's slot is the number of seats with a smaller positive index. For indexes 2,
            // 5, 5 and 7 that gives 0, 1, 1 and 3; the second 5 finds slot 1 taken and moves to 2.
            for (int j = 0; j < 10; j++) {
                SeatPanel other = context.seats[j];
                if (other != null && other.getSeatIndex() > 0 && other.getSeatIndex() < index) {
                    newIndex++;
                }
            }
            while (this.seats[newIndex] != null) {
                newIndex++;
            }

            this.seats[newIndex] = seat;
            // The label captures the stack text at layout time.
            this.labels[newIndex] = seat.getStackText();
        }
    }
}
