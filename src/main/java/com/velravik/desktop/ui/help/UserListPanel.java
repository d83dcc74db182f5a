/*
 * Keeps a two-column table of online players, with each player's name and where he is, for the
 * lobby window. The lobby pushes updates through appendMessage, removeUser and clearUsers, which
 * all go to the inner UserList. UserList holds one row per name and redraws the whole table after
 * each change. Its renderer asks the lobby which players to show in bold. Its popup menu acts on
 * the lobby's ratings panel and on the shared group manager, then asks the lobby to refresh. The
 * header is built lazily in addNotify, so a subclass's buildPanel override runs only after that
 * subclass's constructor has finished.
 */
package com.velravik.desktop.ui.help;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import com.velravik.desktop.app.Messages;

/**
 * The list of online players in the lobby window: one row per player with where he is (a room,
 * or the lobby). Rows come from the lobby's user messages through {@link #appendMessage}; players
 * the window marks as selected (members of the chosen group) are shown in bold. A right click
 * offers to show the player in the ratings or to put him into one of the user's groups.
 */
public class UserListPanel extends JPanel {
    private final LobbyWindow lobby;
    private final UserList list = new UserList();
    /**
     * Guards against adding a second header, because addNotify runs again each time the panel is
     * added to a displayed hierarchy.
     */
    private boolean headerBuilt;

    public UserListPanel(LobbyWindow lobby) {
        super(new BorderLayout(2, 2));
        this.lobby = lobby;
        add(new JScrollPane(list), BorderLayout.CENTER);
    }

    /** The header is built once the panel is shown, when a subclass is fully made. */
    @Override
    public void addNotify() {
        super.addNotify();
        if (!headerBuilt) {
            headerBuilt = true;
            // An override may return null to get no header at all.
            JPanel header = buildPanel();
            if (header != null) {
                add(header, BorderLayout.NORTH);
            }
        }
    }

    /** The header above the list. */
    protected JPanel buildPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 4));
        panel.add(new JLabel("<html><b>" + Messages.getString("OnlineUsersPanel.UsersTitle") + "</b></html>"),
                BorderLayout.WEST);
        return panel;
    }

    /** Called when the group to show changes; the plain list shows every player. */
    protected void onGroupSelected() {
    }

    /** Adds the player, or updates where he is: from is his name, vpip where he is. */
    public void appendMessage(String from, String vpip, String currentSubClientNickName) {
        // Goes through getChatPanel, so every update lands in the single inner list.
        getChatPanel().appendMessage(from, vpip, currentSubClientNickName);
    }

    public void removeUser(String name) {
        list.removeUser(name);
    }

    public void clearUsers() {
        list.clear();
    }

    public GroupManager getGroupManager() {
        // The group manager belongs to the lobby, so groups changed from this panel's menu are the
        // same ones the lobby uses.
        return lobby.getGroupManager();
    }

    /** The list of rows itself. */
    public UserList getChatPanel() {
        return list;
    }

    /** The rows of the list: name and place of each player. */
    public class UserList extends JTable {
        /**
         * Each row is {name, where}; a name appears at most once because appendMessage updates an
         * existing row instead of adding another.
         */
        private final List<String[]> rows = new ArrayList<String[]>();
        private final AbstractTableModel model = new AbstractTableModel() {
            @Override
            public int getRowCount() {
                return rows.size();
            }

            @Override
            public int getColumnCount() {
                return 2;
            }

            @Override
            public String getColumnName(int column) {
                return Messages.getString(column == 0 ? "OnlineUsersPanel.NameColumn" : "OnlineUsersPanel.WhereColumn");
            }

            @Override
            public Object getValueAt(int row, int column) {
                return rows.get(row)[column];
            }
        };

        UserList() {
            setModel(model);
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(JTable t, Object value, boolean selected,
                        boolean focus, int row, int column) {
                    Component c = super.getTableCellRendererComponent(t, value, selected, focus, row, column);
                    // The renderer's row index is used directly on rows, which matches only while
                    // the view order equals the model order.
                    if (lobby.isUserSelected(rows.get(row)[0])) {
                        c.setFont(c.getFont().deriveFont(Font.BOLD));
                    }
                    return c;
                }
            });
            // The popup is checked on both press and release because platforms differ on which of
            // the two is the popup trigger.
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    showMenu(e);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    showMenu(e);
                }
            });
        }

        public void appendMessage(String from, String vpip, String nick) {
            // A null place, the literal text "null", or blank text all mean the player is in the
            // lobby. Example: vpip " " shows the localized lobby label.
            String where = vpip == null || vpip.equals("null") || vpip.trim().length() == 0
                    ? Messages.getString("OnlineUserGroupsPanel.Lobby") : vpip;
            // Linear search by exact name; a match only updates the place, so the row keeps its
            // position in the list.
            for (String[] row : rows) {
                if (row[0].equals(from)) {
                    row[1] = where;
                    model.fireTableDataChanged();
                    return;
                }
            }
            rows.add(new String[] {from, where});
            model.fireTableDataChanged();
        }

        void removeUser(String name) {
            // Removes every row with that name. An unknown name changes nothing, but the table
            // still redraws.
            rows.removeIf(row -> row[0].equals(name));
            model.fireTableDataChanged();
        }

        void clear() {
            rows.clear();
            model.fireTableDataChanged();
        }

        /** The names in the list, in its order. */
        public List<String> getNames() {
            List<String> names = new ArrayList<String>();
            for (String[] row : rows) {
                names.add(row[0]);
            }
            return names;
        }

        private void showMenu(MouseEvent e) {
            int row = rowAtPoint(e.getPoint());
            // Ignores events that are not the platform's popup trigger and clicks below the last
            // row, where rowAtPoint returns -1.
            if (!e.isPopupTrigger() || row < 0) {
                return;
            }
            // Selects the clicked row so the user can see which player the menu acts on.
            setRowSelectionInterval(row, row);
            final String name = rows.get(row)[0];
            JPopupMenu menu = new JPopupMenu();
            JMenuItem ratings = new JMenuItem(Messages.getString("OnlineUsersPanel.ShowInRatings"));
            ratings.addActionListener(a -> {
                lobby.getRatingsPanel().setPlayerName(name);
                lobby.getRatingsPanel().refresh();
            });
            menu.add(ratings);
            JMenu groups = new JMenu(Messages.getString("OnlineUsersPanel.AddToGroup"));
            // Adds one item per group name, in the order the group manager returns them.
            for (final String group : getGroupManager().getGroupNames()) {
                JMenuItem item = new JMenuItem(group);
                item.addActionListener(a -> {
                    getGroupManager().addUser(group, name);
                    // Refreshes the lobby so the new group member can show in bold.
                    lobby.refresh();
                });
                groups.add(item);
            }
            // With no groups the submenu stays visible but disabled.
            groups.setEnabled(groups.getItemCount() > 0);
            menu.add(groups);
            menu.show(this, e.getX(), e.getY());
        }
    }
}
