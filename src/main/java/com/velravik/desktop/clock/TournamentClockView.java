/*
 * Draws a tournament clock as centred lines of text on a white rounded panel: the level, the
 * remaining time, an optional ante and the blinds. The setters only store values. Those that
 * change text width set lastLayoutWidth to -1, so the next paintComponent refits every font size
 * with fitFontSize; otherwise sizes stay cached for the current component size. paintComponent
 * also asks the TournamentClock given to the constructor whether it is paused, to grey the time.
 * None of the setters calls repaint, so callers must repaint after changing values.
 */
package com.velravik.desktop.clock;

import com.biotools.meerkat.Action;
import com.velravik.desktop.app.AppContext;
import com.velravik.desktop.app.Messages;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * The visualization component that displays the clock and supporting info.
 *
 */
public class TournamentClockView extends JComponent
{
  protected long timeMillis = 0;
  protected int level = 0;
  protected double smallBlind;
  protected double bigBlind;
  protected double ante;
  protected String levelText;
  protected TournamentClock clock;
  protected ImageIcon splashIcon;

  public TournamentClockView( TournamentClock clock )
  {
    this.clock = clock;
    // The splash image path depends on Messages.isLite().
    String splash = "data/pix/poki-splash.png";
    if( Messages.isLite() ) splash = "data/pix/poki-splash-lite.png";
    splashIcon = new ImageIcon(splash);
    // Starting from level 0 means a paint before any setLevel still has a title to draw.
    levelText = levelText(0);
  }

  /**
   * Calculates the appropriate font size for the view.
   *
   * @param text       the label of the view
   * @param g          the graphics context
   * @param boundsX    the x size of the view
   * @param boundsY    the y size of the view
   * @return the right size:  a number of pixels.
   */
  private static final Font TITLE_FONT = new Font("TimesRoman", Font.BOLD, 24);
  /**
   * The size grows in steps of 2 from 8 while the text stays under 95% of both bounds, capped at
   * 1024, then steps back once. For example, if 30 is the first size too wide, 28 is returned, and
   * the result is never below 8. The last tried font is left set on g, so callers set their own
   * font before drawing.
   */
  private int fitFontSize( String text, Graphics g, int boundsX, int boundsY )
  {
    int size = 8;
    g.setFont(TITLE_FONT.deriveFont((float)size));
    FontMetrics metrics = g.getFontMetrics();

    while( ( metrics.stringWidth(text) < .95 * boundsX &&
             metrics.getHeight() < .95 * boundsY ) &&
             size < 1024)
    {
      size += 2;
      g.setFont(TITLE_FONT.deriveFont((float)size));
      metrics = g.getFontMetrics();
    }

    return Math.max(8,size-2);
  }

  private int levelFontSize;
  private int clockFontSize;
  private int blindsFontSize;
  private int anteFontSize;

  // Keep track of the last window size so we can perform component layout
  // and calculate font size only when needed.
  private volatile int lastLayoutWidth = -1;
  /**
   * No real size equals -1, so setters store -1 here to force a refit on the next paint.
   */
  private volatile int lastLayoutHeight = -1;

  /**
   * Paints to the g Graphics object.
   *
   * @param g  the graphics object to paint to
   */
  public void paintComponent( Graphics g )
  {
    ((Graphics2D)g).getComposite();

    String levelStr = levelText;
    String clockStr = formatClock(getTimeMillis());
    String anteStr = anteText();
    String blindsStr = blindsText();

    int width = getWidth();
    int height = getHeight();
    int inset = 5;

    Graphics2D g1 = (Graphics2D)g;
    g1.setColor(Color.DARK_GRAY);
    g1.fillRoundRect(0, 0,
                     width-1, height-1,
                     15, 15);

    g1.setColor(Color.WHITE);
    g1.fillRoundRect(inset, inset,
                     width-1-inset-inset, height-1-inset-inset,
                     15, 15);

    // Font sizes are refit only when the size changed or a setter cleared lastLayoutWidth: the
    // level gets 20% of the height, the time 40%, and ante and blinds 15%.
    if( width != lastLayoutWidth || height != lastLayoutHeight )
    {
      lastLayoutWidth = width;
      lastLayoutHeight = height;
      levelFontSize = fitFontSize(levelStr, g, width, (int)(height*.2));

      clockFontSize = fitFontSize(clockStr, g, width, (int)(height*.4));

      // Ante and blinds share one size, fitted to whichever string has more characters, with
      // character count used in place of drawn width.
      if( anteStr.length() > blindsStr.length() )
      {
        anteFontSize = blindsFontSize =
            fitFontSize(anteStr, g, width, (int)(height*.15));
      }
      else
      {
        anteFontSize = blindsFontSize =
            fitFontSize(blindsStr, g, width, (int)(height*.15));
      }
    }

    AppContext.setRenderHints((Graphics2D)g);

    //Paint Level and level font
    g.setFont(TITLE_FONT.deriveFont((float)levelFontSize));
    FontMetrics metrics = g.getFontMetrics();
    g.setColor(Color.BLACK);
    // Using the ascent as the baseline puts the top of the level text at the panel's top edge.
    g.drawString(levelStr,
                 width/2-metrics.stringWidth(levelStr)/2,
                 metrics.getAscent());

    //Paint Clock and clock font
    g.setFont(TITLE_FONT.deriveFont((float)clockFontSize));
    // i is read before metrics is replaced, so it is the level font's line height, and the time's
    // baseline sits that far plus 30% of the height down.
    int i = metrics.getHeight();
    metrics = g.getFontMetrics();

    // A black copy drawn 2 pixels right and down forms the shadow behind the coloured time.
    g.setColor(Color.BLACK);
    // drop shadow
    g.drawString(clockStr,
                 width/2-metrics.stringWidth(clockStr)/2+2,
                 i+(int)(height*.3)+2
                 );

    g.setColor(Color.BLUE);
    if( clock.isPaused() ) g.setColor(Color.LIGHT_GRAY);
    g.drawString(clockStr,
                 width/2-metrics.stringWidth(clockStr)/2,
                 i+(int)(height*.3)
                 );

    //Paint ante and ante font
    int offset = 0;
    // A zero ante draws nothing and leaves offset at 0, so the blinds take the ante's place at 60%
    // of the height.
    if( getAnte() != 0 )
    {
      g.setFont(TITLE_FONT.deriveFont((float)anteFontSize));
      metrics = g.getFontMetrics();
      int j = metrics.getHeight();
      g.setColor(Color.GREEN.darker().darker());
      g.drawString(anteStr,
                   width/2-metrics.stringWidth(anteStr)/2,
                   j+(int)(height*.6)
                   );

      // Line height plus descent pushes the blinds line fully below the ante line.
      offset = j + metrics.getDescent();
    }

    //Paint blinds and blinds font
    g.setFont(TITLE_FONT.deriveFont((float)blindsFontSize));
    metrics = g.getFontMetrics();
    int k = metrics.getHeight();
    g.setColor(Color.GREEN.darker().darker());
    g.drawString(blindsStr,
                 width/2-metrics.stringWidth(blindsStr)/2,
                 k+(int)(height*.6) + offset
                 );

    AppContext.resetRenderHints((Graphics2D)g);
  }

  private String levelText( int level )
  {
    StringBuffer buf = new StringBuffer();
    buf.append(Messages.format("TournamentClock.TournamentClockView.LevelPattern",new Object[]{new Integer(level)}));
    return buf.toString();
  }

  public long getTimeMillis()
  {
    return timeMillis;
  }

  public void setTimeMillis( long timeMillis )
  {
    this.timeMillis = timeMillis;
  }

  public int getLevel()
  {
    return level;
  }

  public void setLevel( int level )
  {
    this.level = level;
    levelText = levelText(level);
    // The level text changes width, so the fonts must be refit.
    lastLayoutWidth = -1;
  }

  private String formatClock( long timeMillis )
  {
    StringBuffer buf = new StringBuffer();
    // Integer division drops partial seconds, and minutes are not wrapped into hours: 125999 ms
    // gives 125 s, which is 2 minutes and 5 seconds, shown as 02 and 05; 6000000 ms gives 100
    // minutes.
    long seconds = timeMillis / 1000;
    double minutes = Math.floor(seconds / 60);
    double extraSeconds = seconds - minutes * 60;

    buf.append(Messages.format("TournamentClock.TournamentClockView.ClockPattern",new Object[]{formatTwoDigits(minutes),
                               formatTwoDigits(extraSeconds)}));
    return buf.toString();
  }

  private String formatTwoDigits( double dig )
  {
    StringBuffer buf = new StringBuffer();
    int i = (int)dig;
    // Values under 10 get a leading zero; larger ones keep all their digits, so 100 stays 100.
    if( i > 9 )
    {
      buf.append(i);
    }
    else
    {
      buf.append("0" + i);
    }

    return buf.toString();
  }

  public void setTitle( String title )
  {
    // The layout width is not reset here, so the level font keeps its size until the size
    // changes. A later setLevel replaces this text.
    levelText = title;
  }

  public double getAnte()
  {
    return ante;
  }

  public void setAnte( double ante )
  {
    this.ante = ante;
    // The ante, small blind and big blind setters all clear the layout, because their text widths
    // feed the shared ante and blinds font size.
    lastLayoutWidth = -1;
  }

  public double getBigBlind()
  {
    return bigBlind;
  }

  public void setBigBlind( double bigBlind )
  {
    this.bigBlind = bigBlind;
    lastLayoutWidth = -1;
  }

  public double getSmallBlind()
  {
    return smallBlind;
  }

  public void setSmallBlind( double smallBlind )
  {
    this.smallBlind = smallBlind;
    lastLayoutWidth = -1;
  }

  public String blindsText()
  {
    StringBuffer buf = new StringBuffer();
    buf.append(Messages.format("TournamentClock.TournamentClockView.BlindsPattern",new Object[]{formatChips(getSmallBlind()),formatChips(getBigBlind())}));
    return buf.toString();
  }

  public String anteText()
  {
    StringBuffer buf = new StringBuffer();
    if( getAnte() != 0 )
    {

    }
    // The ante text is built even for a zero ante, because paintComponent compares its length with
    // the blinds text when sizing fonts.
    buf.append(Messages.format("TournamentClock.TournamentClockView.AntePattern",new Object[]{formatChips(getAnte())}));
    return buf.toString();
  }

  private String formatChips( double chips )
  {
    // Chip amounts are shown as the Action.formatCash string without its first character.
    return Action.formatCash(chips).substring(1);
  }
}
