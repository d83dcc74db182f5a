/*
 * Builds the menu bar of a hand-history window, with File, Options and Help menus whose items call
 * back into the owning HandHistory or the application controller. The constructor fills each menu
 * through the protected factory methods, so a subclass can override one factory to replace a menu
 * or an item. Every item carries a keyboard accelerator built on the platform's menu shortcut
 * modifier, except the hole-cards toggle.
 */
package com.velravik.desktop.stats;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;

public class HandHistoryMenuBar extends JMenuBar {

	/**
	 * Window that receives the close, help and hole-cards actions. It is set before any menu is
	 * built, because createHoleCardsItem reads it during construction.
	 */
	HandHistory handler;

	JMenu fileMenu = new JMenu(Messages.getString("Stats.HandHistoryMenu.File"));

	JMenu optionsMenu = new JMenu(Messages.getString("Stats.HandHistoryMenu.Options"));

	JMenu helpMenu = new JMenu(Messages.getString("Stats.HandHistoryMenu.Help"));

	public HandHistoryMenuBar(HandHistory handler) {
		this.handler = handler;
		add(createFileMenu());
		add(createOptionsMenu());
		add(createHelpMenu());
	}

	protected JMenu createFileMenu() {
		fileMenu.add(createCloseItem());
		fileMenu.add(createQuitItem());
		return fileMenu;
	}

	protected JMenu createOptionsMenu() {
		optionsMenu.add(createHoleCardsItem());
		return optionsMenu;
	}

	protected JMenu createHelpMenu() {
		helpMenu.add(createHelpItem());
		return helpMenu;
	}

	/**
	 * Combines the key with the platform's menu modifier (Ctrl on most systems, Command on macOS).
	 */
	protected KeyStroke createMenuShortcut(int keyCode) {
		return KeyStroke.getKeyStroke(keyCode, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
	}

	protected JMenuItem createCloseItem() {
		// Mnemonic C opens the item from the open menu; the shortcut is menu modifier plus W.
		JMenuItem item = new JMenuItem(Messages.getString("Stats.HandHistoryMenu.Close"), KeyEvent.VK_C);
		item.setAccelerator(createMenuShortcut(KeyEvent.VK_W));

		class CloseItemListener implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				handler.close();
			}
		}
		item.addActionListener(new CloseItemListener());
		return item;
	}

	protected JMenuItem createQuitItem() {
		// Quit ends the whole application through the controller, not just this window.
		JMenuItem item = new JMenuItem(Messages.getString("Stats.HandHistoryMenu.QuitProgram"), KeyEvent.VK_Q);
		item.setAccelerator(createMenuShortcut(KeyEvent.VK_Q));
		item.setToolTipText(Messages.getString("Stats.HandHistoryMenu.QuitProgramToolTip"));

		class QuitItemListener implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				AppController.getInstance().quit();
			}
		}
		item.addActionListener(new QuitItemListener());
		return item;
	}

	protected JMenuItem createHelpItem() {
		JMenuItem item = new JMenuItem(Messages.getString("Stats.HandHistoryMenu.Help"), KeyEvent.VK_H);
		// Menu modifier plus slash opens help.
		item.setAccelerator(createMenuShortcut(KeyEvent.VK_SLASH));

		class HelpItemListener implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				handler.showHelp();
			}
		}
		item.addActionListener(new HelpItemListener());
		return item;
	}

	protected JMenuItem createHoleCardsItem() {
		// The check box starts in the handler's current state, so the menu matches the window when
		// it opens.
		final JCheckBoxMenuItem holeCardsItem = new JCheckBoxMenuItem(
				Messages.getString("Stats.HandHistoryMenu.ShowHoleCards"), handler.isShowingHoleCards());
		holeCardsItem.setToolTipText(Messages.getString("Stats.HandHistoryMenu.ShowOrHideHoleCards"));

		class HoleCardsToggleListener implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				// Sends the box's new state after the click, so the handler and the check mark
				// stay in step.
				handler.setShowHoleCards(holeCardsItem.isSelected());
			}
		}
		holeCardsItem.addActionListener(new HoleCardsToggleListener());
		return holeCardsItem;
	}

}
