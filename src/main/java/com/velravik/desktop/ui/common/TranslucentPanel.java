/*
 * Paints a panel whose background is blended at a fixed alpha over what lies behind it, while its
 * children draw normally.
 */
package com.velravik.desktop.ui.common;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class TranslucentPanel extends JPanel
{
	double opacity = 1.0;
	
	public TranslucentPanel(double opacity)
	{
		this.opacity = opacity;
		setOpaque(false);
	}

	@Override	
	public void paint(Graphics g)
	{
	    Graphics2D g2d = (Graphics2D)g;

	    Composite composite = g2d.getComposite();

	    // AlphaComposite rejects alpha outside 0.0 to 1.0. The old composite is restored before
	    // super.paint, so children paint unblended.
	    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)opacity));
	    g2d.setColor(this.getBackground());
	    g2d.fillRect(g.getClipBounds().x, g.getClipBounds().y, g.getClipBounds().width, g.getClipBounds().height);

	    g2d.setComposite(composite);
		
	    super.paint(g);
	}
}
