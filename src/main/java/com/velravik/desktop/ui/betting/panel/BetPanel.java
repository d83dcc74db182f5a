/*
 * Builds and runs a bet-sizing panel: six preset buttons in two rows of three, an amount display
 * between minus and plus buttons, a translucent shadow behind them and a footer, all laid out
 * upward from a bottom y coordinate. Showing the panel rebuilds the presets from the current hand
 * through BetSizeOptions and writes their labels onto the buttons. Clicking a preset, the display
 * or a step button changes the shared BetAmount held by AppContext and then calls app.refresh().
 * Button and Display compare what they last painted with the current state in queueRedraw and mark
 * themselves dirty only when that differs. Callers register every part through addComponents and
 * switch them on or off together with setPanelVisible.
 */
package com.velravik.desktop.ui.betting.panel;

import com.velravik.desktop.app.AppContext;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.game.HandState;
import com.velravik.desktop.game.PlayerState;
import com.velravik.desktop.ui.control.AmountDisplay;
import com.velravik.desktop.ui.control.BetSizeOptions;
import com.velravik.desktop.ui.control.BetSizeOptions.BetOption;
import com.velravik.desktop.ui.animation.RenderQueue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.text.DecimalFormat;
import java.util.List;
import java.util.function.BooleanSupplier;

public class BetPanel {

   /**
    * Colour for the border and text of a highlighted preset and for the display border while its
    * text is being edited.
    */
   static final Color accent = new Color(255, 178, 60);
   static final Color accentDark = new Color(232, 122, 10);
   /** Overall width of the bet panel. */
   static final int panelWidth = 160;

   private static final int buttonWidth = 50;
   private static final int buttonHeight = 21;
   private static final int gap = 5;
   private static final int toolbarHeight = 24;
   private static final int iconSize = 24;

   private static final Font smallFont = new Font("Trebuchet MS", Font.BOLD, 12);
   private static final Font largeFont = new Font("Trebuchet MS", Font.BOLD, 15);

   private final AppContext app;
   private final Footer footer;
   private final Shadow shadow;
   /**
    * Fixed at six slots: options past the sixth get no button, and clicks on a slot that has no
    * option are ignored by chooseOption.
    */
   private final Button[] buttons = new Button[6];
   private final Display display;
   private final Button decreaseButton;
   private final Button increaseButton;

   /** Options offered for the current spot, refreshed each time the panel is shown. */
   private List<BetOption> options = List.of();
   /** Index of the chosen preset, or -1 when none is chosen. */
   private int selectedIndex = -1;
   /** Bet amount when {@code selectedIndex} was set, used to detect manual edits. */
   private double selectedAmount;

   public BetPanel(final AppContext app, final Footer footer, final int x, final int y) {
      this.app = app;
      this.footer = footer;

      // The layout stacks upward from y: footer, gap, toolbar, gap, second row, 3 px, first row.
      // With a footer 20 high and y = 500 this gives footerY 480, toolbarY 451, second row 425 and
      // first row 401.
      final int footerY = y - footer.getHeight();
      final int toolbarY = footerY - gap - toolbarHeight;
      final int optionsRow2Y = toolbarY - gap - buttonHeight;
      final int optionsRow1Y = optionsRow2Y - 3 - buttonHeight;

      final int shadowGap = 4;
      // The shadow reaches 4 px past both panel edges, starts 5 px above the first row and ends 3
      // px below y. In the example above it is 168 wide, starts at 396 and is 107 high.
      shadow = new Shadow(x - shadowGap, optionsRow1Y - 5, panelWidth + 2 * shadowGap, y + 3 - (optionsRow1Y - 5));

      for(int i = 0; i < buttons.length; i++) {
         // The lambdas below need an effectively final copy of the loop index.
         final int slot = i;
         buttons[i] = new Button(buttonWidth, buttonHeight, 0, () -> isSelected(slot));
         // i % 3 gives the column, at offsets 0, 55 and 110, so the third button ends exactly at
         // panelWidth. Indices 0 to 2 form the upper row.
         buttons[i].setPosition(x + (i % 3) * (buttonWidth + gap), i < 3 ? optionsRow1Y : optionsRow2Y);
         buttons[i].addActionListener(e -> chooseOption(slot));
      }

      // The display is 160 - 10 - 48 = 102 wide, the minus button sits at x + 107 and the plus
      // button at x + 136. Together they span the full 160 px.
      final int displayWidth = BetPanel.panelWidth - 2 * gap - 2 * iconSize;
      final int decreaseX = x + displayWidth + gap;
      display = new Display(displayWidth, toolbarHeight);
      display.setPosition(x, toolbarY);
      // Clicking the amount field drops the preset highlight, so no preset stays marked once the
      // user works with the amount directly.
      display.addActionListener(e -> {
         app.clearSelection();
         selectedIndex = -1;
      });

      // A sign of -1 or 1 makes the button draw a minus or plus icon instead of a label. The null
      // supplier means these buttons are never highlighted.
      decreaseButton = new Button(iconSize, toolbarHeight, -1, null);
      decreaseButton.setPosition(decreaseX, toolbarY);
      decreaseButton.addActionListener(e -> adjustByBigBlinds(-1));

      increaseButton = new Button(iconSize, toolbarHeight, 1, null);
      increaseButton.setPosition(x + displayWidth + gap + iconSize + gap, toolbarY);
      increaseButton.addActionListener(e -> adjustByBigBlinds(1));

      footer.setPosition(x, footerY);
      // The panel starts hidden. Passing false skips refreshOptions, so construction does not read
      // the hand state.
      setPanelVisible(false);
   }

   public void addComponents(final List list) {
      list.add(shadow);
      for(final Button b : buttons) {
         list.add(b);
      }
      list.add(display);
      list.add(decreaseButton);
      list.add(increaseButton);
      list.add(footer);
   }

   /**
    * Presets are rebuilt only when the panel is shown, never when it is hidden. Every part then
    * gets the same enabled flag.
    */
   public void setPanelVisible(final boolean value) {
      if(value) {
         refreshOptions();
      }
      shadow.setEnabled(value);
      for(final Button b : buttons) {
         b.setEnabled(value);
      }
      display.setEnabled(value);
      decreaseButton.setEnabled(value);
      increaseButton.setEnabled(value);
      footer.setEnabled(value);
   }

   /** Rebuilds the preset labels from the current spot. */
   private void refreshOptions() {
      // The highlight is cleared first so an old index never points into the newly built list.
      selectedIndex = -1;
      try {
         final HandState hs = app.getHandState();
         final PlayerState ps = hs.getPlayer(app.getHeroSeat());
         final double toCall = ps.getAmountToCall();
         // The stack passed on is what remains after calling, floored at zero: a bankroll of 10
         // facing 12 to call gives 0.
         options = BetSizeOptions.buildBetOptions(hs.isPreFlop(), hs.getBigBlindSize(), AmountDisplay.getCommittedBetAmount(ps, hs), toCall, hs.getTotalPotSize(), hs.getMinRaise(),
            Math.max(0.0, ps.getBankRoll() - toCall));
         for(int i = 0; i < buttons.length && i < options.size(); i++) {
            buttons[i].setActionCommand(formatLabel(options.get(i)));
         }
      } catch(final RuntimeException ex) {
         Messages.error("BetPanel.refresh: " + ex);
      }
   }

   static String formatLabel(final BetOption option) {
      // The pattern keeps at most one decimal: 3.0 becomes "3" and 33.33 becomes "33.3".
      final String value = new DecimalFormat("0.#").format(option.value);
      // MIN, POT and ALL_IN use fixed text. The other types put the formatted value into a message
      // pattern.
      return switch(option.type) {
         case MIN -> Messages.get("BetPanel.Min");
         case BIG_BLINDS -> Messages.format("BetPanel.BigBlindsPattern", value);
         case TIMES -> Messages.format("BetPanel.TimesPattern", value);
         case POT_PERCENT -> Messages.format("BetPanel.PotPercentPattern", value);
         case POT -> Messages.get("BetPanel.Pot");
         case ALL_IN -> Messages.get("BetPanel.AllIn");
      };
   }

   /** Sets the bet amount to the chosen preset's stored value. */
   private void chooseOption(final int index) {
      if(index >= options.size()) {
         return;
      }
      final BetAmount amount = app.getBetAmount();
      amount.reset();
      amount.setAmount(options.get(index).amount);
      selectedIndex = index;
      // The amount is read back from BetAmount rather than taken from the option, so isSelected
      // compares against the value actually stored.
      selectedAmount = amount.getAmount();
      app.refresh();
   }

   private void adjustByBigBlinds(final int direction) {
      final BetAmount amount = app.getBetAmount();
      amount.reset();
      // The amount moves by one big blind from the value read after reset. With a big blind of 2,
      // a decrease from 10 gives 8.
      amount.setAmount(amount.getAmount() + direction * app.getHandState().getBigBlindSize());
      this.selectedIndex = -1;
      app.refresh();
   }

   /**
    * True while the bet amount still holds the selected preset's value, so the highlight clears after any other change.
    */
   private boolean isSelected(final int i) {
      // The 0.005 tolerance absorbs floating-point error, so the highlight survives rounding but
      // clears after any real change to the amount.
      return i == selectedIndex && Math.abs(app.getBetAmount().getAmount() - selectedAmount) < 0.005;
   }

   /**
    * While editing, this returns the raw edit text. Otherwise it returns the committed bet plus
    * the amount to call plus the bet amount, so 2 committed, 4 to call and 10 gives a formatted
    * 16. A missing player or any runtime failure yields an empty string, which Display also uses
    * for its change check.
    */
   private String currentText() {
      final BetAmount bet = app.getBetAmount();
      if(bet.isEditing()) {
         return bet.getEditText();
      }
      try {
         final PlayerState ps = app.getPlayerState(app.getHeroSeat());
         if(ps == null) {
            return "";
         }
         return AmountDisplay.formatAmount(AmountDisplay.getCommittedBetAmount(ps, app.getHandState()) + ps.getAmountToCall() + bet.getAmount());
      } catch(final RuntimeException ex) {
         return "";
      }
   }

   /**
    * A pressed and armed button gets the darkest gradient and a hovered one a lighter gradient. A
    * selected button gets a thicker accent border. The stroke is reset to 1 afterwards for later
    * drawing.
    */
   private static void paintButton(final Graphics2D g, final int x, final int y, final int w, final int h,
      final boolean over, final boolean active, final boolean selected) {
      final Color top = active ? new Color(38, 38, 38) : over ? new Color(104, 104, 104) : new Color(80, 80, 80);
      final Color bottom = active ? new Color(72, 72, 72) : over ? new Color(58, 58, 58) : new Color(40, 40, 40);
      g.setPaint(new GradientPaint(0, y, top, 0, y + h, bottom));
      g.fillRoundRect(x, y, w, h, 7, 7);
      g.setColor(selected ? accent : over ? new Color(165, 165, 165) : new Color(118, 118, 118));
      g.setStroke(new BasicStroke(selected ? 1.6f : 1f));
      g.drawRoundRect(x, y, w, h, 7, 7);
      g.setStroke(new BasicStroke(1f));
   }

   /**
    * Returns the antialiasing hint that was in effect, so restoreRendering can put it back. A null
    * hint falls back to the default.
    */
   private static Object enableAntialiasing(final Graphics2D g) {
      final Object previous = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      AppContext.applyQualityHints(g);
      return previous;
   }

   private static void restoreRendering(final Graphics2D g, final Object previous) {
      AppContext.resetQualityHints(g);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, previous != null ? previous : RenderingHints.VALUE_ANTIALIAS_DEFAULT);
   }

   /**
    * Always returns false from contains, so it never takes pointer input from the controls above
    * it. The width - 1 and height - 1 keep the outline inside its bounds.
    */
   final static class Shadow extends AbstractComponent {
      private final int width;
      private final int height;

      Shadow(final int x, final int y, final int w, final int h) {
         width = w;
         height = h;
         setPosition(x, y);
      }

      @Override
      public int getWidth() {
         return width;
      }

      @Override
      public int getHeight() {
         return height;
      }

      @Override
      public boolean contains(final int x, final int y) {
         return false;
      }

      @Override
      public void paintComponent(final Graphics2D g) {
         if(!enabled) {
            return;
         }
         final Object previous = enableAntialiasing(g);
         g.setColor(new Color(0, 0, 0, 120));
         g.fillRoundRect(posX, posY, width - 1, height - 1, 12, 12);
         g.setColor(new Color(255, 255, 255, 40));
         g.drawRoundRect(posX, posY, width - 1, height - 1, 12, 12);
         restoreRendering(g, previous);
      }
   }

   /**
    * A non-zero sign draws a plus or minus icon. A zero sign draws actionCommand centred as text.
    */
   final static class Button extends AbstractComponent {
      private final int width;
      private final int height;
      private final int sign;
      private final BooleanSupplier enabledSupplier;
      private boolean lastActive;

      Button(final int width, final int height, final int sign, final BooleanSupplier active) {
         this.width = width;
         this.height = height;
         this.sign = sign;
         this.enabledSupplier = active;
         actionCommand = "";
      }

      @Override
      public int getWidth() {
         return width;
      }

      @Override
      public int getHeight() {
         return height;
      }

      @Override
      public Rectangle getDrawBounds() {
         // The bounds reach one pixel past each edge so the thicker selected border is included in
         // repaints.
         return new Rectangle(posX - 1, posY - 1, width + 3, height + 3);
      }

      private boolean isActive() {
         return enabledSupplier != null && enabledSupplier.getAsBoolean();
      }

      @Override
      public void queueRedraw(final RenderQueue queue) {
         // The highlight can change with no event on this button, for example when the bet amount
         // changes elsewhere. Comparing the supplier with the state last painted forces a repaint
         // only when they differ.
         if(enabled && isActive() != lastActive) {
            dirty = true;
         }
         super.queueRedraw(queue);
      }

      @Override
      public void paintComponent(final Graphics2D g) {
         if(!enabled) {
            return;
         }
         lastActive = isActive();
         final Object previous = enableAntialiasing(g);
         paintButton(g, posX, posY, width - 1, height - 1, pressed, armed && pressed, lastActive);
         // While pressed and armed, the icon or text shifts 1 px down and right.
         final int shift = armed && pressed ? 1 : 0;
         g.setColor(lastActive ? accent : new Color(0xEE, 0xEE, 0xEE));
         if(sign != 0) {
            final int cx = posX + width / 2 + shift;
            final int cy = posY + height / 2 + shift;
            g.setStroke(new BasicStroke(2f));
            g.drawLine(cx - 5, cy, cx + 5, cy);
            if(sign > 0) {
               g.drawLine(cx, cy - 5, cx, cy + 5);
            }
            g.setStroke(new BasicStroke(1f));
         } else {
            g.setFont(smallFont);
            final FontMetrics metrics = g.getFontMetrics();
            final int x = posX + (width - metrics.stringWidth(actionCommand)) / 2 + shift;
            // The text box is centred vertically and the ascent is added to reach the baseline.
            final int y = posY + (height - metrics.getHeight()) / 2 + metrics.getAscent() + shift;
            g.drawString(actionCommand, x, y);
         }
         restoreRendering(g, previous);
      }
   }

   /** Amount field showing the current bet total or the text being edited. */
   final class Display extends AbstractComponent {
      /**
       * Non-static so it can reach app and currentText. It stores the last painted text and
       * editing flag for the queueRedraw comparison.
       */
      private final int width;
      private final int height;
      private String lastText = "";
      private boolean lastActive;

      Display(final int width, final int height) {
         this.width = width;
         this.height = height;
         actionCommand = "";
      }

      @Override
      public int getWidth() {
         return width;
      }

      @Override
      public int getHeight() {
         return height;
      }

      @Override
      public Rectangle getDrawBounds() {
         return new Rectangle(posX - 1, posY - 1, width + 3, height + 3);
      }

      @Override
      public void queueRedraw(final RenderQueue queue) {
         // Recomputes the text on every queue pass and marks the field dirty when the text or the
         // editing state has changed since the last paint.
         if(enabled && (!currentText().equals(lastText) || app.getBetAmount().isEditing() != lastActive)) {
            dirty = true;
         }
         super.queueRedraw(queue);
      }

      @Override
      public void paintComponent(final Graphics2D g) {
         if(!enabled) {
            return;
         }
         lastText = currentText();
         lastActive = app.getBetAmount().isEditing();
         final Object previous = enableAntialiasing(g);
         g.setColor(new Color(10, 10, 10, 235));
         g.fillRoundRect(posX, posY, width - 1, height - 1, 6, 6);
         g.setColor(lastActive ? accent : pressed ? new Color(190, 190, 190) : new Color(140, 140, 140));
         g.setStroke(new BasicStroke(lastActive ? 1.6f : 1f));
         g.drawRoundRect(posX, posY, width - 1, height - 1, 6, 6);
         g.setStroke(new BasicStroke(1f));
         g.setFont(largeFont);
         final FontMetrics metrics = g.getFontMetrics();
         // While editing, a trailing bar acts as a caret. In big-blind display mode " BB" follows
         // the caret.
         String label = lastActive ? lastText + "|" : lastText;
         if(lastActive && AmountDisplay.isShowingInBigBlinds()) {
            label = lastText + "| BB";
         }
         final int x = posX + (width - metrics.stringWidth(label)) / 2;
         final int y = posY + (height - metrics.getHeight()) / 2 + metrics.getAscent();
         // Edited text is drawn in white and settled amounts in green.
         g.setColor(lastActive ? Color.WHITE : new Color(132, 232, 104));
         g.drawString(label, x, y);
         restoreRendering(g, previous);
      }
   }
}
