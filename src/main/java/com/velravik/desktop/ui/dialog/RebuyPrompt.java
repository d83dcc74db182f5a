/*
 * Shows a prompt asking the player at one seat whether to buy a set number of chips for a price,
 * as either a rebuy or an add-on. The title names the player and the body states the chip count
 * and cost above Yes and No buttons. Both buttons call respond, which credits the chips on Yes and
 * closes the prompt either way.
 */
package com.velravik.desktop.ui.dialog;

import com.biotools.meerkat.Action;
import com.velravik.desktop.app.Messages;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RebuyPrompt extends BasePanel
{
	private int seatIndex;
	private double chips;
	private double cost;
	/**
	 * Becomes part of the message keys used by getTitle and buildContent, so those keys must
	 * contain this exact text, space included.
	 */
	private String kind = "Rebuy";

	public RebuyPrompt(int seat, double chipCount, double price, boolean addOn)
	{
		seatIndex = seat;
		chips = chipCount;
		cost = price;
		if(addOn)
			kind = "Add On";
	}

	@Override
	public JLabel getTitle()
	{
		Object args[] = new Object[1];
		args[0] = getController().getGame().getPlayer(seatIndex).getName();
		String s = "RebuyPrompt."+kind+"NamePattern";
		return new JLabel(Messages.format(s, args), 0);
	}

	@Override
	public JPanel buildContent()
	{
		Object args[] = new Object[2];
		// Only the displayed count is cut down to a whole number; 1500.75 chips shows as 1500, but
		// respond still adds all 1500.75.
		int i = (int)chips;
		args[0] = new Integer(i);
		args[1] = Action.formatCash(cost);
		String s = "RebuyPrompt."+kind+"CostPattern";
		JLabel label = new JLabel(Messages.format(s, args), 0);
		JButton yesButton = new JButton("Yes");
		class YesListener implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				respond(true);
			}
		}

		yesButton.addActionListener(new YesListener());
		JButton noButton = new JButton("No");
		class NoListener implements ActionListener
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				respond(false);
			}
		}

		noButton.addActionListener(new NoListener());
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		// Axis 0 lays the buttons out left to right. The glue on both ends centres the pair, and
		// the 30-pixel struts keep them away from the edges.
		buttonPanel.setLayout(new BoxLayout(buttonPanel, 0));
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(Box.createHorizontalStrut(30));
		buttonPanel.add(yesButton);
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(noButton);
		buttonPanel.add(Box.createHorizontalStrut(30));
		buttonPanel.add(Box.createHorizontalGlue());
		DialogPanel dialogpanel = new DialogPanel();
		dialogpanel.setLayout(new BorderLayout(10, 10));
		dialogpanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		dialogpanel.add(label, "North");
		dialogpanel.add(buttonPanel, "South");
		return dialogpanel;
	}

	// Applies the chips only when accepted with a non-negative amount, then closes the prompt.
	public void respond(boolean accepted)
	{
		if(accepted && chips >= 0.0D)
			getController().getGame().getPlayer(seatIndex).addChips(chips);
		close(true);
	}
}
