/*
 * Fills the file, window, view and tools menus inherited from BaseMenu with items built by its
 * factory methods. Each build method adds to the existing menu field and returns it. Two parts
 * depend on Messages when the menus are built: the online item appears only when online play is
 * available, and the upgrade and register items appear only outside the pro version.
 */
package com.velravik.desktop.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class LiteMenu extends BaseMenu {

  public LiteMenu(AppController ac) {
    super(ac);
  }

  @Override
  protected JMenu buildFileMenu() {
    // Items appear in this order, with a separator splitting the app actions from preferences,
    // language, import, export and exit.
    fileMenu.add(newGameItem());
    fileMenu.add(newTournamentItem());
    fileMenu.add(openGameItem());
    fileMenu.add(saveGameItem());
    fileMenu.add(editTableItem());
    fileMenu.add(playerManagerItem());
    fileMenu.add(handHistoryItem());
    fileMenu.add(statisticsItem());
    if (Messages.isOnlineAvailable()) {
      fileMenu.add(onlineItem());
    }
    fileMenu.addSeparator();
    fileMenu.add(preferencesItem());
    fileMenu.add(languageItem());
    fileMenu.add(importItem());
    fileMenu.add(exportItem());
    fileMenu.add(exitItem());
    return fileMenu;
  }

  @Override
  protected JMenu buildWindowMenu() {
    windowMenu.add(cascadeItem());
    windowMenu.add(tileItem());
    windowMenu.addSeparator();
    windowMenu.add(closeAllItem());
    return windowMenu;
  }

  @Override
  protected JMenu buildViewMenu() {
    viewMenu.add(showChatItem());
    viewMenu.add(showLogItem());
    viewMenu.add(showStatsItem());
    viewMenu.add(showOddsItem());
    return viewMenu;
  }

  @Override
  protected JMenu buildToolsMenu() {
    toolsMenu.add(helpContentsItem());
    toolsMenu.add(tutorialItem());
    if (!Messages.isProVersion()) {
      toolsMenu.add(createUpgradeItem());
      toolsMenu.add(registerItem());
    }
    toolsMenu.addSeparator();
    toolsMenu.add(websiteItem());
    toolsMenu.add(forumItem());
    toolsMenu.addSeparator();
    toolsMenu.add(checkUpdatesItem());
    toolsMenu.addSeparator();
    toolsMenu.add(aboutItem());
    return toolsMenu;
  }

  /**
   * Builds the upgrade entry with its text and tooltip looked up from message keys; choosing it
   * asks Messages to open the upgrade page, passing the controller.
   */
  protected JMenuItem createUpgradeItem() {
    JMenuItem mi = new JMenuItem(Messages.getString("PokerAppLiteMenu.UpgradeMenuItem"));
    mi.setToolTipText(Messages.getString("PokerAppLiteMenu.UpgradeMenuItemToolTip"));
    ActionListener al = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        Messages.openUrl(controller, "http://www.cardgame.example/pro_upgrade.php");
      }
    };
    mi.addActionListener(al);
    return mi;
  }

}
