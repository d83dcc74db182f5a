package com.velravik.desktop.ui.dialog;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * The OverlayPanel is laid over the poker table to show dialog panels, either on a
 * semi-transparent darkening of the table or, when a background image is set, on
 * that image.
 *
 * Dialog panels can be stacked, so stackable overlays should be used when this is expected.
 */
public class OverlayPanel extends JPanel
{
    /* Table on which this overlay is currently displayed */
    AppController table;

    /* Background image of the overlay */
    public Image backgroundImage = null;

    /* List of stacked overlays with push and pop operations maintained */
    List overlayStack;

    /* True if an overlay is currently shown on the table */
    boolean overlayShown;

    /**
     * A null layout lets placePanel position the single child with setBounds. The panel is
     * non-opaque so paintComponent controls everything drawn behind the dialog.
     */
    public OverlayPanel(AppController table)
    {
      this.table = table;
      setDoubleBuffered(false);
      setOpaque(false);
      setVisible(true);
      setLayout(null);
      this.overlayStack = new ArrayList();
      overlayShown = false;
    }

    /**
     * The new panel is activated before it is placed, so it is set up by the time placePanel reads
     * its preferred size. A non-null parent is saved for popOverlay to resume. The table is
     * repainted only when an overlay was already showing, which erases the one being replaced.
     */
    public void pushOverlay(BasePanel parent, BasePanel panel)
    {
      /* If we're stacking an overlay that isn't stackable, toss a warning
         into the log */
      panel.activate(this);
      if (parent != null)
      {
        this.overlayStack.add(parent);
        /* Stacked overlays should be marked stackable */
        if (!panel.isStackable())
        {
          Messages.log("ERROR: stacking an unstackable overlay " + panel);
        }
      }
      this.placePanel(panel, -1, -1, overlayShown);
      panel.focusInput();
      overlayShown = true;
    }

    /**
     * Pops stacked overlays off the top of the stack until one of them agrees
     * to be resumed, and places that one back in the overlay.
     */
    public void popOverlay(BasePanel overlay, boolean proceed)
    {
      BasePanel po = overlay;
      // Panels whose resume returns false are dropped. The first one that returns true is shown
      // again. The table is told the overlay closed and overlayShown is cleared whether or not
      // anything was resumed.
      while (overlayStack.size() > 0)
      {
        po = (BasePanel) overlayStack.remove(overlayStack.size() - 1);
        if (po.resume(proceed))
        {
          placePanel(po, -1, -1, true);
          break;
        }
      }
      table.overlayClosed();
      overlayShown = false;
    }

    /**
     * Places a panel within the overlay.  Negative x or y values indicate we want
     * to center the panel.
     */
    public void placePanel(JPanel panel, int x, int y, boolean showInBackground)
    {
      int panelX = x, panelY = y;
      Dimension panelSize = panel.getPreferredSize();
      /* Make sure panel isn't too wide */
      if (panelSize.getWidth() > table.getTableWindow().getTableCanvas().getCanvasWidth())
      {
        panelSize.setSize(new Dimension(table.getTableWindow().getTableCanvas().getCanvasWidth() - 20,
          (int) panelSize.getHeight()));
      }
      if (panelX < 0)
      {
        panelX = (table.getTableWindow().getTableCanvas().getCanvasWidth() - panelSize.width) / 2;
      }
      if (panelY < 0)
      {
        panelY = (table.getTableWindow().getTableCanvas().getCanvasHeight() - panelSize.height) / 2;
      }
      // Only one panel is a child at a time. Stacked parents live in overlayStack, not in this
      // container.
      removeAll();
      /* Repaint the table first when requested so removed panels get erased */
      if (showInBackground) table.repaint();
      panel.setMinimumSize(panelSize);
      panel.setBounds(panelX, panelY, panelSize.width, panelSize.height);
      add(panel);
      revalidate();
    }

    @Override
    public void paintComponent(Graphics g)
    {
      /* The table image gives the size to cover */
      Image tableImage = table.getTableWindow().getTableCanvas().getCanvasImage();
      int w = tableImage.getWidth(null);
      int h = tableImage.getHeight(null);
      /* Base graphics context */
      Graphics2D g2d = (Graphics2D) g;
      g.drawImage(tableImage, 0, 0, null);
      /* Background alpha composite mode */
      Composite oldComposite = g2d.getComposite();
      if (this.backgroundImage != null)
      {
        /* Darken the table strongly and draw the background image over it */
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
        g2d.setColor(Color.BLACK);
        g2d.fillRect(0, 0, w, h);
        g.drawImage(backgroundImage, 0, 0, null);
      }
      else
      {
        /* No background image; make translucent overlay background */
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
        g2d.setColor(Color.BLACK);
        g2d.fillRect(0, 0, w, h);
      }
      g2d.setComposite(oldComposite);
    }

    /* Accessors */
    public AppController getTable()
    {
      return this.table;
    }
}
