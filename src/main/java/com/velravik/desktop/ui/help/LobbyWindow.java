/*
 * The online lobby window, which passes user actions to the lobby controller and shows what the
 * controller reports through the on and show methods. The login line parses "host:port", checks
 * the name and logs in or out; login state enables the fields or the join button. The rooms live
 * in a list that a table model reads directly, updated by name and joined with a password prompt
 * unless the room is open. Chat lines are shown only for channels the channel menu listens to, and
 * typed lines go to its talk channel. It also keeps a set of marked players that the player list
 * asks about, and brings the help tab forward when the help view reports navigation.
 */
package com.velravik.desktop.ui.help;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import com.calrevia.admin.TableInfo;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.controller.LobbyController;
import com.velravik.desktop.ui.common.ImageLoader;

/**
 * The online lobby: the login line (server, name, key), the rooms of the lobby with a button to
 * join one, the players online with the user's groups, the ratings, the help page, and the lobby
 * chat whose channels the channel menu picks. What the lobby says reaches it through the
 * {@link LobbyController}; it observes the help view's navigation to bring the help tab forward.
 */
public class LobbyWindow extends JFrame implements Observer {
    /** Lock type of a room that is joined without a password. */
    private static final int OPEN_ROOM = 13;

    /**
     * The link to the lobby; every login, join, chat and refresh request goes through it.
     */
    private final LobbyController controller;
    private final GroupManager groupManager = new GroupManager();
    /**
     * Names of players marked to stand out in the player list; only changed through
     * setUserSelected.
     */
    private final Set<String> selectedUsers = new HashSet<String>();
    /**
     * The room records the room table shows, in the order they arrived; the table model reads this
     * list directly.
     */
    private final List<TableInfo> rooms = new ArrayList<TableInfo>();

    private final JTextField hostField = new JTextField(12);
    private final JTextField nameField = new JTextField(10);
    private final JPasswordField keyField = new JPasswordField(14);
    private final JButton loginButton = new JButton(Messages.getString("OnlineLobby.LogIn"));
    private final JLabel statusLabel = new JLabel(Messages.getString("OnlineLobby.Disconnected"));
    private final JLabel countLabel = new JLabel(" ");
    private final JButton joinButton = new JButton(Messages.getString("OnlineLobby.Join"));
    private final JTable roomTable;
    private final RoomModel roomModel = new RoomModel();
    private final OnlineUsersPanel usersPanel;
    private final RatingsPanel ratingsPanel = new RatingsPanel();
    private final HelpView helpView;
    private final JTabbedPane tabs = new JTabbedPane();
    private final ChatView chatView;
    private final ChannelMenu channelMenu;

    public LobbyWindow(LobbyController controller) {
        super(Messages.getString("OnlineLobby.Title"));
        this.controller = controller;
        setIconImage(Messages.appIcon);
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        // Only one room can be selected, because joining takes a single row.
        roomTable = new JTable(roomModel);
        roomTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        roomTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click on a room joins it, just as the join button does.
                if (e.getClickCount() == 2) {
                    joinSelectedRoom();
                }
            }
        });
        joinButton.addActionListener(e -> joinSelectedRoom());
        loginButton.addActionListener(e -> toggleLogin());
        // Enter in the key field logs in or out, just as the button does.
        keyField.addActionListener(e -> toggleLogin());

        usersPanel = new OnlineUsersPanel(this);
        helpView = new HelpView(this);
        // The talk channel is looked up each time a line is sent, so the channel menu, created
        // just below, is in place by then.
        chatView = new ChatView(text -> controller.sendChat(getChannelMenu().getTalkChannel(), text));
        channelMenu = new ChannelMenu(this);

        JPanel roomsPanel = new JPanel(new BorderLayout(4, 4));
        roomsPanel.add(new JScrollPane(roomTable), BorderLayout.CENTER);
        JPanel roomButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        roomButtons.add(joinButton);
        roomButtons.add(countLabel);
        roomsPanel.add(roomButtons, BorderLayout.SOUTH);

        tabs.addTab(Messages.getString("OnlineLobby.PlayersTab"), usersPanel);
        tabs.addTab(Messages.getString("OnlineLobby.RatingsTab"), ratingsPanel);
        tabs.addTab(Messages.getString("OnlineLobby.HelpTab"), helpView);

        JSplitPane top = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, roomsPanel, tabs);
        top.setResizeWeight(0.5);

        JPanel chatPanel = new JPanel(new BorderLayout(4, 4));
        chatPanel.add(chatView, BorderLayout.CENTER);
        JButton channelsButton = new JButton(Messages.getString("OnlineLobby.Channels"));
        channelsButton.addActionListener(e -> channelMenu.show(channelsButton, 0, 0));
        chatPanel.add(channelsButton, BorderLayout.EAST);

        JSplitPane main = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, chatPanel);
        main.setResizeWeight(0.65);

        getContentPane().add(createLoginPanel(), BorderLayout.NORTH);
        getContentPane().add(main, BorderLayout.CENTER);
        // Starts logged out: the login fields are on and joining is off.
        setLoggedIn(false);
        setSize(new Dimension(960, 680));
        ImageLoader.centerOnScreen(this);
    }

    private JPanel createLoginPanel() {
        // The server field shows the controller's host and port as "host:port", which toggleLogin
        // parses back.
        hostField.setText(controller.getHost() + ":" + controller.getPort());
        // The name last saved in the preferences, or "" on first use.
        nameField.setText(Messages.getPreferences().get(LobbyController.NAME_KEY, ""));
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        panel.add(new JLabel(Messages.getString("OnlineLobby.ServerTitle")));
        panel.add(hostField);
        panel.add(new JLabel(Messages.getString("OnlineLobby.NameTitle")));
        panel.add(nameField);
        panel.add(new JLabel(Messages.getString("OnlineLobby.KeyTitle")));
        panel.add(keyField);
        panel.add(loginButton);
        panel.add(statusLabel);
        return panel;
    }

    private void toggleLogin() {
        // When logged in, the button logs out and the window clears itself at once, without
        // waiting for the controller.
        if (controller.isLoggedIn()) {
            controller.logout();
            onDisconnected();
            return;
        }
        String server = hostField.getText().trim();
        String host = server;
        int port = LobbyController.DEFAULT_PORT;
        // The last colon splits host from port: "host:5000" gives port 5000, "host" keeps the
        // default, and ":5000" has its colon at 0, so the whole text becomes the host and the
        // default port is used.
        int colon = server.lastIndexOf(':');
        if (colon > 0) {
            host = server.substring(0, colon);
            try {
                port = Integer.parseInt(server.substring(colon + 1).trim());
            } catch (NumberFormatException e) {
                // A port that isn't a number also falls back to the default.
                port = LobbyController.DEFAULT_PORT;
            }
        }
        String name = nameField.getText().trim();
        // A bad name shows the validator's message and stops the login.
        if (!com.velravik.desktop.ui.dialog.BuyInValidator.validateName(this, name)) {
            return;
        }
        // A non-null result is an error text, and the login did not start.
        String error = controller.login(host, port, name, new String(keyField.getPassword()).trim());
        if (error != null) {
            JOptionPane.showMessageDialog(this, Messages.format("OnlineLobby.ConnectFailedPattern", host + ":" + port, error),
                    Messages.getString("OnlineLobby.Title"), JOptionPane.ERROR_MESSAGE);
        } else {
            // The button stays off until onLoggedIn or onLoginRefused switches it back on through
            // setLoggedIn.
            loginButton.setEnabled(false);
        }
    }

    private void setLoggedIn(boolean in) {
        // Switches the button back on in both states, which ends the wait that toggleLogin
        // started.
        loginButton.setEnabled(true);
        loginButton.setText(Messages.getString(in ? "OnlineLobby.LogOut" : "OnlineLobby.LogIn"));
        hostField.setEnabled(!in);
        nameField.setEnabled(!in);
        keyField.setEnabled(!in);
        // Rooms can be joined only while logged in.
        joinButton.setEnabled(in);
    }

    private void joinSelectedRoom() {
        int row = roomTable.getSelectedRow();
        // Nothing happens with no row selected or while logged out.
        if (row < 0 || !controller.isLoggedIn()) {
            return;
        }
        // The view row is turned into a model row, which indexes the rooms list.
        TableInfo room = rooms.get(roomTable.convertRowIndexToModel(row));
        String password = "";
        // Rooms of any other lock type ask for a password; open rooms send "".
        if (room.getType() != OPEN_ROOM) {
            password = JOptionPane.showInputDialog(this, Messages.getString("OnlineLobby.RoomPassword"), room.getName(),
                    JOptionPane.QUESTION_MESSAGE);
            // Cancelling the prompt gives null and drops the join.
            if (password == null) {
                return;
            }
        }
        controller.joinRoom(room.getName(), password);
    }

    // ---- what the controller hands on

    public void onLoggedIn(String name, String motd) {
        // Switches the login line to the logged-in state and shows the confirmed name, which can
        // differ from the one typed.
        setLoggedIn(true);
        nameField.setText(name);
        statusLabel.setText(Messages.format("OnlineLobby.LoggedInPattern", name));
        // A message of the day that isn't blank replaces the help page.
        if (motd != null && motd.trim().length() > 0) {
            helpView.setHtml(motd);
        }
    }

    /** Shows the lobby's refusal of the login by its code. */
    public void onLoginRefused(int code) {
        setLoggedIn(false);
        statusLabel.setText(Messages.getString("OnlineLobby.Disconnected"));
        JOptionPane.showMessageDialog(this, loginRefusal(code), Messages.getString("OnlineLobby.LoginRefusedTitle"),
                JOptionPane.ERROR_MESSAGE);
    }

    /** The text for a login refusal code. */
    public static String loginRefusal(int code) {
        // Each refusal code has its own message key.
        String key = "OnlineLobby.LoginRefused." + code;
        String text = Messages.getString(key);
        // When the lookup returns the key unchanged, no text exists for that code, and the generic
        // pattern shows the number instead.
        return text.equals(key) ? Messages.format("OnlineLobby.LoginRefusedPattern", code) : text;
    }

    public void onJoinRefused(int code) {
        // Looked up per code the same way as login refusals, with the same generic fallback.
        String key = "OnlineLobby.JoinRefused." + code;
        String text = Messages.getString(key);
        showNotice(text.equals(key) ? Messages.format("OnlineLobby.JoinRefusedPattern", code) : text);
    }

    public void onDisconnected() {
        // Clears the rooms and the player list, so nothing stale is left after the connection
        // ends.
        setLoggedIn(false);
        statusLabel.setText(Messages.getString("OnlineLobby.Disconnected"));
        rooms.clear();
        roomModel.fireTableDataChanged();
        usersPanel.getUserListPanel().clearUsers();
    }

    public void showNotice(String message) {
        JOptionPane.showMessageDialog(this, message, Messages.getString("OnlineLobby.Title"), JOptionPane.INFORMATION_MESSAGE);
    }

    /** Adds the room, or replaces the record of the room of that name. */
    public void updateRoom(TableInfo room) {
        // Rooms are matched by name: a known room is replaced in place and only its row is
        // redrawn.
        for (int i = 0; i < rooms.size(); i++) {
            if (rooms.get(i).getName().equals(room.getName())) {
                rooms.set(i, room);
                roomModel.fireTableRowsUpdated(i, i);
                return;
            }
        }
        // A new room goes to the end, and the whole table is redrawn.
        rooms.add(room);
        roomModel.fireTableDataChanged();
    }

    public void removeRoom(String name) {
        // Drops every room of that name; an unknown name changes nothing but still redraws the
        // table.
        rooms.removeIf(r -> r.getName().equals(name));
        roomModel.fireTableDataChanged();
    }

    /** The rooms listed, in their order. */
    public List<TableInfo> getRooms() {
        // The live list itself, which the table model also reads, so changes made through it are
        // not shown until the model fires an event.
        return rooms;
    }

    /** A chat line of a channel; shown when the user listens to that channel. */
    public void showChat(String channel, String user, String message) {
        // Lines of channels the user does not listen to are dropped.
        if (!getChannelMenu().isListening(channel)) {
            return;
        }
        // Lobby and Admin lines show under the channel name alone and in colour; any other channel
        // shows as "user (channel)".
        boolean house = "Lobby".equals(channel) || "Admin".equals(channel);
        String channelName = Messages.getText("OnlineLobby.Channel." + channel);
        chatView.postChatMessage(house ? channelName : user + " (" + channelName + ")", message, house);
    }

    public void showUser(String name, String table) {
        // Passed on to the players tab with the "USER" kind.
        usersPanel.showMessage(name, table, "USER");
    }

    public void removeUser(String name) {
        usersPanel.getUserListPanel().removeUser(name);
    }

    public void setUserCount(int count) {
        countLabel.setText(Messages.format("OnlineLobby.UsersOnlinePattern", count));
    }

    public void setBankroll(double bankroll, double inPlay) {
        // Rewrites the status line with the name and the bankroll and in-play amounts, formatted
        // as cash.
        statusLabel.setText(Messages.format("OnlineLobby.LoggedInPattern", controller.getUserName()) + "  "
                + Messages.format("OnlineLobby.BankrollPattern", com.biotools.meerkat.Action.formatCash(bankroll),
                        com.biotools.meerkat.Action.formatCash(inPlay)));
    }

    // ---- what the panels ask of the window

    ChannelMenu getChannelMenu() {
        return channelMenu;
    }

    public ChatView getChatView() {
        return chatView;
    }

    public GroupManager getGroupManager() {
        return groupManager;
    }

    public RatingsPanel getRatingsPanel() {
        return ratingsPanel;
    }

    /** The players tab: the players online and the user's groups. */
    public OnlineUsersPanel getPlayersTab() {
        return usersPanel;
    }

    /** Selects the player's row in the players list (extend keeps the rows already selected). */
    public void selectPlayer(String name, boolean extend) {
        UserListPanel.UserList list = usersPanel.getUserListPanel().getChatPanel();
        // A player not in the list is ignored.
        int row = list.getNames().indexOf(name);
        if (row >= 0) {
            // Passing false for toggle selects the row; with extend true the rows already selected
            // stay selected.
            list.changeSelection(row, 0, false, extend);
        }
    }

    public void showPlayersTab() {
        showTab(usersPanel);
    }

    public void showRatingsTab() {
        showTab(ratingsPanel);
    }

    /** Brings the window forward with the tab in front. */
    private void showTab(java.awt.Component tab) {
        tabs.setSelectedComponent(tab);
        // Shows the window and brings it to the front, even if it was hidden or behind others.
        setVisible(true);
        toFront();
    }

    public OnlineUsersPanel getUsersPanel() {
        return usersPanel;
    }

    /** Marks a player (a member of the chosen group) to stand out in the player list. */
    public void setUserSelected(String name, boolean selected) {
        if (selected) {
            selectedUsers.add(name);
        } else {
            selectedUsers.remove(name);
        }
        // The list is repainted so that the marking shows at once.
        usersPanel.getUserListPanel().repaint();
    }

    public boolean isUserSelected(String name) {
        return selectedUsers.contains(name);
    }

    /** Asks the lobby for the players again and repaints the lists. */
    public void refresh() {
        if (controller.isLoggedIn()) {
            // Only asks the lobby while logged in; the lists are repainted either way.
            controller.refresh();
        }
        usersPanel.repaint();
        ratingsPanel.repaint();
    }

    /** The help view navigated: bring it forward. */
    @Override
    public void update(Observable o, Object arg) {
        // Any notice from the help view puts the help tab in front, whatever the argument.
        tabs.setSelectedComponent(helpView);
    }

    /**
     * Reads the rooms list directly; the window fires the change events whenever it edits the
     * list.
     */
    private class RoomModel extends AbstractTableModel {
        /**
         * Message keys, translated when the header asks for a column name.
         */
        private final String[] columns = {"OnlineLobby.RoomColumn", "OnlineLobby.DescriptionColumn",
            "OnlineLobby.PlayersColumn", "OnlineLobby.StatusColumn"};

        @Override
        public int getRowCount() {
            return rooms.size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return Messages.getString(columns[column]);
        }

        @Override
        public Object getValueAt(int row, int column) {
            TableInfo room = rooms.get(row);
            switch (column) {
            case 0:
                return room.getName();
            case 1:
                // The room's description and status are message keys themselves and are translated
                // for display.
                return Messages.getString(room.getDescription());
            case 2:
                // Shown as ready seats over seats taken, e.g. 3 ready of 6 taken gives "3/6".
                return room.getReadySeats() + "/" + room.getSeatsTaken();
            // Column 3 and any higher index show the status.
            default:
                return Messages.getString(room.getStatus());
            }
        }
    }
}
