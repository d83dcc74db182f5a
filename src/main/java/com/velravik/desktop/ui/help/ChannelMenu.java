/*
 * Builds a popup menu in which the user picks which lobby chat channels to listen to (a check box
 * per row) and the one channel to talk on (a radio button per row, all in one ButtonGroup). Rows
 * cover the numbered channels 1 to the count read from Messages, then Lobby and Admin. The talk
 * channel and the listen list are loaded lazily from the preferences keys LOBBY_CHANNEL_TALK and
 * LOBBY_CHANNEL_LISTEN, and every change writes them back. Picking a talk channel also adds it to
 * the listen list. The listen box of the current talk channel cannot be cleared. The constructor
 * builds the rows, and building them triggers both loads, so stored choices set each button's
 * starting state.
 */
package com.velravik.desktop.ui.help;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;

class ChannelMenu extends JPopupMenu {
    /**
     * Joins listen channel IDs in the stored preference, so ["1","Lobby","Admin"] is stored as
     * "1-Lobby-Admin"; an ID containing this character would come back as two IDs after reload.
     */
    private static final String CHANNEL_SEPARATOR = "-";
    private LobbyWindow lobby;
    private JButton closeButton;
    
    /**
     * Maps a button name (the channel ID) to its button. Only listen check boxes are registered,
     * so a lookup by ID returns the check box, never the talk radio button.
     */
    private Map buttonMap;
    /**
     * Null until the first getTalkChannel call, which fills it from preferences; setTalkChannel
     * replaces it.
     */
    String talkChannel;
    ButtonGroup channelGroup;
    /**
     * Ordered channel IDs being listened to; addListenChannel keeps it free of duplicates. Null
     * until getListenChannels first loads it.
     */
    private ArrayList listenChannels;
    
    
    /**
     * Creates the 10x10 close button once and reuses it; pressing it hides the popup through
     * hideMenu.
     */
    private JButton getCloseButton() {
        if (closeButton == null) {
            closeButton = new JButton(new ImageIcon(Messages.getResource("pix/opts_close.png").getPath()));
            closeButton.setBorderPainted(false);
            closeButton.setOpaque(true);            
            closeButton.setPreferredSize(new Dimension(10, 10));
            class CloseButtonListener implements ActionListener {
                @Override
                public void actionPerformed(ActionEvent e) {
                    hideMenu();
                }            
            }
            closeButton.addActionListener(new CloseButtonListener());
        }
        return closeButton;
    }

    /**
     * Lays out leading glue and struts so the bold title sits toward the right with the close
     * button after it, and returns the box itself for the menu's north slot.
     */
    private JComponent createTitleBar() {
        Box titleBox = Box.createHorizontalBox();
        JPanel titlePanel = new JPanel();
        
        titlePanel.setBorder(BorderFactory.createMatteBorder(
                0, 0, 1, 0, Color.GRAY.darker().darker()));
        titlePanel.add(Box.createVerticalStrut(10), BorderLayout.NORTH);
        JLabel label = new JLabel(Messages.getText("OnlineLobby.LobbyChatOptionsTitle"));
        label.setFont(titlePanel.getFont().deriveFont(Font.BOLD, 12));            
        
        titleBox.add(Box.createHorizontalGlue());
        titleBox.add(Box.createHorizontalStrut(20));
        titleBox.add(label);
        
        titleBox.add(Box.createHorizontalStrut(25));
        titleBox.add(getCloseButton());
        
        titleBox.add(Box.createHorizontalStrut(2));
        titlePanel.add(titleBox);

        return titleBox;
    }    
    
    
    /**
     * The three headings sit WEST, CENTER and EAST, matching where createChannelRow puts the check
     * box, name label and radio button in each row.
     */
    private JComponent createHeaderPanel() {
        
        JPanel headerPanel = new JPanel(new BorderLayout());
        headerPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
        headerPanel.add(Box.createVerticalStrut(15), BorderLayout.NORTH);
        headerPanel.add(createHeaderBox(Messages.getText("OnlineLobby.Listen")), BorderLayout.WEST);
        headerPanel.add(createPaddedLabel(Messages.getText("OnlineLobby.Channel"), 20), BorderLayout.CENTER);
        headerPanel.add(createHeaderBox(Messages.getText("OnlineLobby.Talk")), BorderLayout.EAST);
        headerPanel.add(Box.createVerticalStrut(5), BorderLayout.SOUTH);
        
        return headerPanel;
    }
      
    
    /**
     * Fills the popup from top to bottom: title bar, column headers, one row per channel, then a
     * two-line HTML footer.
     */
    public ChannelMenu(LobbyWindow parent) {
        lobby = parent;
        
        add(createTitleBar(), BorderLayout.NORTH);
        JPanel topPanel = new JPanel(new BorderLayout());
        add(topPanel, BorderLayout.CENTER);
        topPanel.add(createHeaderPanel(), BorderLayout.NORTH);
        
        // channel list panel        
        Box channelPanel = Box.createVerticalBox();
        topPanel.add(channelPanel);
        add(channelPanel, BorderLayout.SOUTH);
                
        final String MESSAGE_PREFIX = "OnlineLobby.Channel.";
        // The channel count is stored as message text. Text that is not an integer throws
        // NumberFormatException here, and the menu is not built.
        int numberOfChannels = Integer.parseInt(Messages.getText("OnlineLobby.ChannelId.Count"));
        // With a count of "3", this adds rows with IDs "1", "2" and "3", labelled by the texts
        // OnlineLobby.Channel.1 to OnlineLobby.Channel.3.
        for (int channelId = 1; channelId <= numberOfChannels; channelId++) {
            channelPanel.add(createChannelRowDefault(
                    (channelId) + "", 
                    Messages.getText(MESSAGE_PREFIX + channelId)));
        }
        // Lobby can be listened to or not, but its talk button starts disabled.
        channelPanel.add(createChannelRow(
                "Lobby",
                Messages.getText("OnlineLobby.Channel.Lobby"),
                false, 
                true));
        // Admin has both buttons disabled; the load in getListenChannels adds Admin to the listen
        // list in both of its branches.
        channelPanel.add(createChannelRow(
                "Admin",
                Messages.getText("OnlineLobby.Channel.Admin"),
                true, 
                true));
        
        channelPanel.add(Box.createVerticalStrut(15));
        
        Box footerPanel = Box.createHorizontalBox();
        footerPanel.add(Box.createHorizontalStrut(15));
        footerPanel.add(new JLabel(
                "<html>" + Messages.getText("OnlineLobby.ChannelOptions1") 
                    + "<br>" + Messages.getText("OnlineLobby.ChannelOptions2") + "</html>"));
        footerPanel.add(Box.createHorizontalStrut(15));
            JPanel ppp = new JPanel();
            add(ppp, BorderLayout.SOUTH);
            ppp.add(footerPanel);
            ppp.add(Box.createVerticalStrut(10), BorderLayout.SOUTH);
    }
    
    private void hideMenu() {
        this.setVisible(false);
    }
    
    private Box createHeaderBox(String text) {
        
        return createPaddedLabel(text, 4);
    }
    
    private Box createPaddedLabel(String text, int padding) {
        return createLabelBox(text, padding, true);
    }
    
    private Box createLabelBox(String text, int padding, boolean bold) {
        Box headerBox = Box.createHorizontalBox();
        JLabel headerLabel = new JLabel(text, JLabel.CENTER);
        
        if (bold) {
            headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD));
        }
        
        headerBox.add(Box.createHorizontalGlue());
        headerBox.add(Box.createHorizontalStrut(padding));
        headerBox.add(headerLabel);
        headerBox.add(Box.createHorizontalStrut(padding));
        headerBox.add(Box.createHorizontalGlue());
        
        return headerBox;
    }
    
    
    
    /**
     * Reading the talk channel here loads it from preferences if that has not happened yet.
     */
    private boolean isTalkChannel(String dataName) {
        return dataName.equals(getTalkChannel());
    }
    
    
    private Map getButtonMap() {
        if (buttonMap == null) {
            buttonMap = new HashMap();
        }
        
        return buttonMap;
    }
    
    
    /**
     * Keyed by the button's name; a second button with the same name replaces the first in the
     * map.
     */
    private void registerButton(AbstractButton button) {
        getButtonMap().put(button.getName(), button);
    }
    
    
    private AbstractButton findButton(String buttonName) {
        return (AbstractButton) getButtonMap().get(buttonName);
    }    
    
    
    /**
     * The channel group holds only the talk radio buttons, so this enables every one of them,
     * including the Lobby and Admin buttons disabled at build time. Listen check boxes are left as
     * they are.
     */
    public void enableAllButtons() {
        
        Enumeration buttons = getChannelGroup().getElements();
        
        while(buttons.hasMoreElements()) {
            
            ((AbstractButton) buttons.nextElement()).setEnabled(true);
        }        
    }
    
    
    private LobbyWindow getParentFrame() {
        return lobby;
    }
    
    
    /**
     * Builds one channel row: listen check box, channel label and talk radio button, all named by
     * the channel ID so listeners can recover the ID from the event source. The row is padded by
     * 10 pixels on each side.
     */
    private JComponent createChannelRow(
                String name, String channel, boolean isFixedListen, boolean isFixedTalk) {

        JPanel row = new JPanel(new BorderLayout());
        row.add(Box.createVerticalStrut(5), BorderLayout.NORTH);
        
            // Listen Button
        JCheckBox listenButton = new JCheckBox();
        row.add(listenButton, BorderLayout.WEST);
        listenButton.setName(name);
        // The first row built triggers the load of the stored listen list, so each box starts in
        // its saved state.
        listenButton.setSelected(getListenChannels().contains(name));
        if (isFixedListen) 
            listenButton.setEnabled(false);
        class ChannelListenListener implements ActionListener {
            
             @Override
             public void actionPerformed(ActionEvent e) {
                
                AbstractButton button = (AbstractButton) e.getSource();
                String name = button.getName();
                
                // Before the selection is read, the box is forced back on if this row's channel is
                // the talk channel. That box then stays checked, and its channel stays in the
                // listen list.
                if (isTalkChannel(name)) {
                    button.setSelected(true);
                }
                
                if (button.isSelected()) {
                    addListenChannel(name);
                }
                else {
                    removeListenChannel(name);
                }
            }
        }
        listenButton.addActionListener(new ChannelListenListener());
        registerButton(listenButton);
        
            // Channel Name Label
        row.add(createLabelBox(channel, 10, false), BorderLayout.CENTER);
        
            // Talk Radio Button
        JRadioButton talkButton = new JRadioButton();
        row.add(talkButton, BorderLayout.EAST);
        talkButton.setName(name);
        // The shared ButtonGroup keeps at most one talk button selected across all rows.
        getChannelGroup().add(talkButton);
        talkButton.setSelected(getTalkChannel().equals(name));
        if (isFixedTalk)
            talkButton.setEnabled(false);
        class TalkRadioListener implements ActionListener {            
            
            @Override
            public void actionPerformed(ActionEvent e) {                
                String name = ((AbstractButton) e.getSource()).getName();
                // The radio button's name is the channel ID passed on as the new talk channel.
                setTalkChannel(name);
            }
        }
        talkButton.addActionListener(new TalkRadioListener());
        
        Box overallRow = Box.createHorizontalBox();
        overallRow.add(Box.createHorizontalStrut(10));
        overallRow.add(row);
        overallRow.add(Box.createHorizontalStrut(10));
        
        return overallRow;
    }
    
    
    private JComponent createChannelRowDefault(String name, String channel) {        
        return createChannelRow(name, channel, false, false);
    }
    
    
    /**
     * Loads the talk channel once, from the stored preference or, failing that, from the default
     * channel ID text. Later calls return the cached value.
     */
    public String getTalkChannel() {
        if (talkChannel == null) {
            talkChannel = Messages.getPreferences().get(
                "LOBBY_CHANNEL_TALK", 
                Messages.getText("_OnlineLobby.ChannelId.DefaultTalkChannel"));
        }
        
        return talkChannel;
    }

    
    ButtonGroup getChannelGroup() {
        if (channelGroup == null) {
            channelGroup = new ButtonGroup();
        }
        
        return channelGroup;
    }
    
    
    /**
     * Stores the talk channel in memory and in preferences, then adds it to the listen list and
     * checks its listen box. findButton returns the check box, so the talk radio button itself is
     * not selected here; changeTalkChannel does that.
     */
    private void setTalkChannel(String channel) {
        
        talkChannel = channel;
        Messages.getPreferences().put("LOBBY_CHANNEL_TALK", channel);
        addListenChannel(channel);
        
        AbstractButton button = findButton(channel);
        if (button != null) {
            button.setSelected(true);
        }
        
        saveListenChannels();
    }
    
    
    /**
     * Switches the talk channel from outside the menu, for example when the program changes it. A
     * channel ID that fails isValidChannel is ignored without any message.
     */
    public void changeTalkChannel(String newChannel) {
    
        if (!isValidChannel(newChannel))
            return;
        
        setTalkChannel(newChannel);
        
        // Selects the radio button whose name matches, so the menu shows the new talk channel even
        // though the change did not come from a click.
        Enumeration buttons = getChannelGroup().getElements();
        while(buttons.hasMoreElements()) {
            AbstractButton button = (AbstractButton) buttons.nextElement();
            if (button.getName().equals(newChannel)) {
                button.setSelected(true);
            }
        }
        
        // Tells the user, over the main frame, which channel was chosen; the channel's display
        // name is looked up through getChannelName.
        JOptionPane.showMessageDialog(
            AppController.getInstance().getMainFrame(),
            "Your chat has been changed to the " + getChannelName(newChannel) + " channel",
            "Talk Channel Changed",
            JOptionPane.PLAIN_MESSAGE);
    }
    
    
    /**
     * Calling this loads the listen list from preferences on first use, so it can be called before
     * the menu is shown.
     */
    public boolean isListening(String channelId) {
        return getListenChannels().contains(channelId);
    }
    
    
    /**
     * Loads the listen list once. When nothing is stored, the "null" default is read and the
     * defaults are loaded. Otherwise the stored IDs are split on the separator and added, followed
     * by Admin. For example, a stored "1-3" gives ["1","3","Admin"].
     */
    private ArrayList getListenChannels() {
        if (listenChannels == null) {
            // The list is assigned before any channel is added, so the addListenChannel calls
            // below find it non-null and do not start a second load.
            listenChannels = new ArrayList();
            
            String[] channels = Messages.getPreferences().get(
                "LOBBY_CHANNEL_LISTEN", 
                "null").split(CHANNEL_SEPARATOR);
            
            // An empty stored string splits to a single empty string, so it takes the else branch
            // and adds an empty ID plus Admin.
            if (channels == null || channels[0].equals("null")) {
                loadDefaultChannels();
            }
            else {
                for (int i = 0; i < channels.length; i++) {
                    addListenChannel(channels[i]);
                }
                addListenChannel("Admin"); 
            }
        }
        
        return listenChannels;
    }    
    
    
    /**
     * Rebuilds the stored string from the current list in order and writes it to preferences. An
     * empty list is stored as "".
     */
    private void saveListenChannels() {
                
        Iterator iter = getListenChannels().iterator();
        String channels = "";
        while (iter.hasNext()) {
            channels += (String) iter.next();
            if (iter.hasNext())
                channels += CHANNEL_SEPARATOR;
        }
        
        Messages.getPreferences().put("LOBBY_CHANNEL_LISTEN", channels);
        Messages.log("CHANNELS: " + channels);
    }
    
    
    /**
     * Duplicates are skipped, but the list is saved to preferences on every call, including each
     * add made during the initial load.
     */
    private void addListenChannel(String name) {
        if (!getListenChannels().contains(name))
            getListenChannels().add(name);
        saveListenChannels();
    }
    
    
    /**
     * The defaults are every numbered channel plus Lobby and Admin; with a count of "2" the stored
     * value becomes "1-2-Lobby-Admin".
     */
    private void loadDefaultChannels() {
        int numberOfChannels = Integer.parseInt(Messages.getText("OnlineLobby.ChannelId.Count"));
        for (int channelId = 1; channelId <= numberOfChannels; channelId++) {
            addListenChannel((channelId) + "");
        }
        addListenChannel("Lobby");
        addListenChannel("Admin");
    }    
    
    
    /**
     * Removing an ID that is not in the list changes nothing, but the list is still saved.
     */
    private void removeListenChannel(String name) {
        getListenChannels().remove(name);
        saveListenChannels();
    }
    
    
    private String getChannelName(String channelId) {
        return Messages.getText("OnlineLobby.Channel." + channelId);
    }
    
    
    /**
     * Accepts only the exact decimal strings "1" through the count, "Lobby" and "Admin". With a
     * count of 5, "3" is valid, while "03" and "6" are not. The count is parsed again on every
     * call.
     */
    public static boolean isValidChannel(String channelId) {
        int numberOfChannels = Integer.parseInt(Messages.getText("OnlineLobby.ChannelId.Count"));
        for (int channelCount = 1; channelCount <= numberOfChannels; channelCount++) {
            if (Integer.toString(channelCount).equals(channelId))
                return true;
        }
        if ("Lobby".equals(channelId))
            return true;
        return "Admin".equals(channelId);
    }

}
