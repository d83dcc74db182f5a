/*
 * Swing panel that shows one player's account record, taken from a `ServerPacket`, and lets the
 * admin act on it through `AdminController`. Typing in the search field and pressing Enter goes
 * through `submitSearch` and `search` to `controller.lookupPlayer`, and `setPlayer` fills every
 * label and control from a packet. Each action control sends its change for the selected player's
 * search key. Boot, Release, Fix PGX and Set PGX then search for that key again to reload it. All
 * components are created lazily by their getters, so each exists once and is shared by the layout
 * code, `setPlayer` and the listeners.
 */
package com.melsaro.server.admin.ui;

import com.biotools.meerkat.Action;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.ui.layout.ComponentLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

/**
 * The listeners read `selectedPlayer` and `controller` when they fire, not when they are created,
 * so they always act on the most recent `setPlayer` and `setController` values.
 */
public class PlayerPanel extends JPanel {
   private AdminController controller;
   private JTextField     searchField;
   private JPanel     searchPanel;
   private JPanel detailsPanel;
   private ServerPacket selectedPlayer;
   private JLabel userLabel;
   private JLabel roomLabel;
   private JLabel balanceLabel;
   private JLabel cashLabel;
   private JLabel accessLabel;
   private JCheckBox chatCheckBox;
   private JCheckBox bannedCheckBox;
   private JButton bootButton;
   private JButton fixPgxButton;
   private JButton setPgxButton;
   private JButton releaseButton;
   private JButton dashButton;
   private JTextField tempField;
   private JTextField keyField;

   /**
    * PlayerPanel
    *
    */
   public PlayerPanel(AdminController controller) {
      super();
      this.controller=controller;
      setLayout(new BorderLayout(2,2));
      setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
      add(getSearchPanel(),BorderLayout.NORTH);
      add(getDetailsPanel(),BorderLayout.CENTER);
      // An empty packet is loaded so every label and enabled state has a value before any lookup
      // has been done.
      setPlayer(new ServerPacket());
      ImageLoader.applyFontSize(this, 10.0F);
   }

    /**
    * Method getSearchPanel.
    * @return JPanel
    */
   private JPanel getSearchPanel() {
      if (searchPanel == null) {
         searchPanel = new JPanel();
         searchPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
         searchPanel.setLayout(new BoxLayout(searchPanel, BoxLayout.X_AXIS));
         searchPanel.add(new JLabel("Search: "));
         searchPanel.add(Box.createHorizontalStrut(5));
         searchPanel.add(getSearchField());
      }
      return searchPanel;
   }

   /**
    * Method setController.
    * @param newController
    */
   public void setController(AdminController newController) {
      // Takes effect for the next click, because the listeners read this field each time they run.
      controller=newController;
   }

   /**
    * Method setPlayer.
    * @param player
    */
   public void setPlayer(ServerPacket player) {
      selectedPlayer=player;
      // Fix PGX is offered only for an editable record whose cash is exactly 0.0.
      getFixPgxButton().setEnabled(!player.isReadOnly() && player.getCash()==0.0);
      getBootButton().setEnabled(!player.isReadOnly());
      getBannedCheckBox().setEnabled(!player.isReadOnly());
      getChatCheckBox().setEnabled(!player.isReadOnly());

      // The search key is put back into the field and fully selected, so the next text the admin
      // types replaces it.
      getSearchField().setText(player.getSearchKey());
      getSearchField().selectAll();
      getUserLabel().setText(player.getUserName());
      getKeyField().setText(player.getKey());
      getKeyField().setToolTipText("<html><div width=300>"+player.getKeyInfo()+"</div></html>");
      getAccessLabel().setText(player.getAccess());
      if (player.isOnline()) {
         // A room name of the literal text "null" is shown as the lobby; the room is shown only
         // for online players.
         if (player.getRoomName().equals("null")) {
            getRoomLabel().setText("[lobby]");
         } else {
            getRoomLabel().setText(player.getRoomName());
         }
      } else {
         getRoomLabel().setText("[offline]");
      }
      getBalanceLabel().setText(Action.formatCash(player.getBankroll()));
      getCashLabel().setText("("+Action.formatCash(player.getCash())+")");
      getChatCheckBox().setSelected(player.isChatAllowed());
      getBannedCheckBox().setSelected(player.isBanned());
      // This later call is the one that decides the Boot state: it requires the record to be
      // editable and the player to be online.
      getBootButton().setEnabled(!player.isReadOnly() && player.isOnline());
      // Re-enabled for each player because the Dash action disables itself after one use on the
      // shown key.
      getDashButton().setEnabled(true);
   }

   /**
    * Method getDetailsPanel.
    * @return JPanel
    */
   private JPanel getDetailsPanel() {
      if (detailsPanel == null) {
         detailsPanel = new JPanel(new ComponentLayout());
         detailsPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
         detailsPanel.add("br", new JLabel("User: "));
         detailsPanel.add("tab",getUserLabel());
         detailsPanel.add("tab",getKeyField());
         detailsPanel.add("tab",getReleaseButton());
         detailsPanel.add("tab",getDashButton());
         detailsPanel.add("br", new JLabel("Account: "));
         detailsPanel.add("tab",getBalanceLabel());
         detailsPanel.add("tab",getCashLabel());
         detailsPanel.add("tab",getSetPgxButton());
         detailsPanel.add("br", new JLabel("Table: "));
         detailsPanel.add("tab",getRoomLabel());
         detailsPanel.add("tab",getBootButton());
         detailsPanel.add("tab",getFixPgxButton());
         detailsPanel.add("br", new JLabel("Access: "));
         detailsPanel.add("tab",getAccessLabel());
         detailsPanel.add("tab",getChatCheckBox());
         detailsPanel.add("tab",getBannedCheckBox());

      }
      return detailsPanel;
   }

   /**
    * Method getChatCheckBox.
    * @return JCheckBox
    */
   private JCheckBox getChatCheckBox() {
      if (chatCheckBox==null) {
         chatCheckBox=new JCheckBox("Chat Allowed");
         // Only user clicks fire this ActionListener; `setSelected` in `setPlayer` does not send
         // an ActionEvent, so showing a record never writes its chat flag back.
         chatCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               controller.setChatAllowed(
                  selectedPlayer.getSearchKey(),
                  chatCheckBox.isSelected());
            }
         });
      }
      return chatCheckBox;
   }

   /**
    * Method getBannedCheckBox.
    * @return JCheckBox
    */
   private JCheckBox getBannedCheckBox() {
      if (bannedCheckBox==null) {
         bannedCheckBox=new JCheckBox("Banned");
         // As with chat, only a user click sends the new banned state; loading a record with
         // `setSelected` does not.
         bannedCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               controller.setBanned(
                  selectedPlayer.getSearchKey(),
                  bannedCheckBox.isSelected());
            }
         });
      }
      return bannedCheckBox;
   }

   /**
    * Method getBootButton.
    * @return JButton
    */
   private JButton getBootButton() {
      if (bootButton==null) {
         bootButton=new JButton("Boot");
         bootButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               controller.bootPlayer(selectedPlayer.getSearchKey());
               // Looks the same key up again so the panel shows the state after the boot.
               search(selectedPlayer.getSearchKey());
            }
         });
      }
      return bootButton;
   }

   /**
    * Method getReleaseButton.
    * @return JButton
    */
   private JButton getReleaseButton() {
      if (releaseButton==null) {
         releaseButton=new JButton("Release");
         releaseButton.setToolTipText("Release the key / name binding");
         releaseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               controller.releaseKey(selectedPlayer.getSearchKey());
               search(selectedPlayer.getSearchKey());
            }
         });
      }
      return releaseButton;
   }

   /**
    * Method getDashButton.
    * @return JButton
    */
   private JButton getDashButton() {
      if (dashButton==null) {
         dashButton=new JButton("Dash");
         dashButton.setToolTipText("Add Dashes to displayed key");
         dashButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               StringBuffer buf=new StringBuffer(keyField.getText());
               // Each insert makes the buffer one longer, so stepping by 5 puts a dash after every
               // 4 original characters: "ABCDEFGHIJKL" becomes "ABCD-EFGHIJKL" at i=4, then
               // "ABCD-EFGH-IJKL" at i=9, and the loop stops at i=14, the new length.
               for(int i=4;i<buf.length();i+=5) {
                 buf.insert(i, '-');
               }
               keyField.setText(buf.toString());
               // Disabled so a second click cannot add dashes to the already dashed text.
               dashButton.setEnabled(false);
            }
         });
      }
      return dashButton;
   }

   /**
    * Method getFixPgxButton.
    * @return JButton
    */
   private JButton getFixPgxButton() {
      if (fixPgxButton==null) {
         fixPgxButton=new JButton("Fix PGX");
         fixPgxButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               controller.fixPgx(selectedPlayer.getSearchKey());
               search(selectedPlayer.getSearchKey());
            }
         });
      }
      return fixPgxButton;
   }

   /**
    * Method getSetPgxButton.
    * @return JButton
    */
   private JButton getSetPgxButton() {
      if (setPgxButton==null) {
         setPgxButton=new JButton("Set PGX");
         setPgxButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               // The dialog opens with the current bankroll. It returns null on cancel, which
               // leaves everything unchanged.
               String newCash=
                  JOptionPane.showInputDialog(
                  setPgxButton,
                  "Set new bankroll:",
                  new Double(selectedPlayer.getBankroll())
                  );
               if (newCash!=null) {
                  try {
                     // Input such as "1500.5" becomes 1500.5 and is sent. Text that does not parse
                     // only beeps, and nothing is sent.
                     double cash=Double.parseDouble(newCash);
                     controller.setBankroll(selectedPlayer.getSearchKey(),cash);
                     search(selectedPlayer.getSearchKey());
                  } catch (NumberFormatException nfe) {
                     java.awt.Toolkit.getDefaultToolkit().beep();
                  }
               }
            }
         });
      }
      return setPgxButton;
   }

   /**
    * Method getRoomLabel.
    * @return JLabel
    */
   private JLabel getRoomLabel() {
      if (roomLabel==null) {
         roomLabel=new JLabel();
      }
      return roomLabel;
   }

   /**
    * Method getUserLabel.
    * @return JLabel
    */
   private JLabel getUserLabel() {
      if (userLabel==null) {
         userLabel=new JLabel();
      }
      return userLabel;
   }

   /**
    * Method getBalanceLabel.
    * @return JLabel
    */
   private JLabel getBalanceLabel() {
      if (balanceLabel==null) {
         balanceLabel=new JLabel();
      }
      return balanceLabel;
   }

   /**
    * Method getKeyField.
    * @return JTextField
    */
   private JTextField getKeyField() {
      if (keyField == null) {
         keyField = new JTextField(16);
         // Read-only so the key can be selected and copied but not edited; the Dash button is the
         // only thing that changes its text.
         keyField.setEditable(false);
      }
      return keyField;
   }

   /**
    * Method getCashLabel.
    * @return JLabel
    */
   private JLabel getCashLabel() {
      if (cashLabel==null) {
         cashLabel=new JLabel();
      }
      return cashLabel;
   }

   /**
    * Method getAccessLabel.
    * @return JLabel
    */
   private JLabel getAccessLabel() {
      if (accessLabel==null) {
         accessLabel=new JLabel();
      }
      return accessLabel;
   }

   /**
    * Method getSearchField.
    * @return JTextField
    */
   private JTextField getSearchField() {
      if (searchField==null) {
         searchField = new JTextField(12);
         class SearchListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
               submitSearch();
            }
         }
         searchField.addActionListener(new SearchListener());
      }
      return searchField;
   }

   /**
    * Method submitSearch.
    */
   private void submitSearch() {
      // Holds the field's lock while the text is read and cleared, so the same input is not taken
      // twice.
      synchronized (getSearchField()) {
         String criteria = getSearchField().getText().trim();
         getSearchField().setText("");
         // Blank or all-whitespace input is dropped after clearing, so no lookup is sent for it.
         if (criteria.length()>0) {
            search(criteria);
         }
      }
   }
   
   /**
    * Only sends the lookup request; the panel shows the result when `setPlayer` is later called
    * with the returned packet.
    */
   public void search(String criteria) {
      controller.lookupPlayer(criteria);
   }
}
