package com.admin.commander;

import com.melsaro.server.admin.ui.AdminController;
import com.melsaro.server.admin.ui.CommandList;
import com.melsaro.server.admin.ui.PlayerPanel;
import com.melsaro.server.admin.ui.RoomRequestBuilder;
import com.melsaro.server.admin.ui.ServerPacket;
import com.calrevia.core.client.listener.LobbyListener;
import com.calrevia.core.client.listener.ServerEventListener;
import com.calrevia.server.core.common.ServerConfig;
import com.biotools.meerkat.util.Preferences;
import com.calrevia.admin.MessageParser;
import com.calrevia.admin.TableInfo;
import com.velravik.desktop.app.Launcher;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.ui.common.LogPanel;
import com.velravik.desktop.ui.layout.ComponentLayout;
import com.server.listen.Connection2;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Allows admins to schedule commands to be run on the lobby server.
 */
public class AdminCommander extends JFrame {

    /** Lobby message parser and packet builder. */
    final static MessageParser messageParser = new MessageParser();

    /** Member variables that are on the GUI. */
    JTextField serverIpField = new JTextField(30), usernameField = new JTextField(30), keyField = new JTextField(30);
    JCheckBox altServerBox = new JCheckBox();
    JLabel statusLabel = new JLabel();
    ServerListener serverListener = new ServerListener();
    JList commandList = new JList(); // needs generic
    /** Scheduled commands, checked every second by the cron thread. */ 
    Vector commands = new Vector(); // needs generic
    LogPanel console;
    /** Looks players up over the connection of the last login (an ADMIN key, role 5). */
    PlayerPanel playerPanel = new PlayerPanel(new AdminController(new Connection2()));
    
    /**
     * Volatile because connection is replaced from the UI or cron thread, read by the lobby
     * message thread and cleared by the logout thread.
     */
    private volatile Connection2 connection = null;
    volatile String pendingCommand;
    /** Commands sent while a login is awaited; that login sends them after pendingCommand. */
    Vector queuedCommands = new Vector(); // needs generic

    /**
     * Main entry point for the class.
     */
    public static void main(String[] args) {
        Launcher.applyLookAndFeel();
        
        new AdminCommander().launch();
    }

    /**
     * Prepares the GUI for display on the screen, and starts the loop for keeping the time.
     */
    private void launch() {
        Connection2.setDebug(false);

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setContentPane(buildContentPane());
        setTitle("Admin Commander!");
        ImageLoader.setAppIcon(this);
        setVisible(true);
        class CronLoop implements Runnable {
            @Override
            public void run() {
                while (true) {
                    // Gives roughly one check per second without aligning to second boundaries.
                    // That is enough because matching is by minute.
                    ImageLoader.sleep(1000l);
                    tick();
                }
            }
        }
        new Thread(new CronLoop(), "cronThread").start();
    }

    /**
     * @return main full sized app panel
     */
    private JPanel buildContentPane() {
        JPanel pane = new JPanel(new BorderLayout());

        pane.add(buildConnectionPanel(), BorderLayout.EAST);

        pane.add(buildCommandPanel(), BorderLayout.WEST);

        pane.add(playerPanel, BorderLayout.CENTER);

        pane.add(buildConsolePanel(), BorderLayout.SOUTH);

        return pane;
    }

    /**
     * @return panel to display the connection stats that are needed, including status
     */
    private Component buildConnectionPanel() {
        // Called before statusLabel is added so the label already shows the time on first display.
        // commands is still empty, so nothing is sent.
        tick(); // pre-set status field text.
        JPanel panel = new JPanel(new ComponentLayout());
        panel.add("br center", Box.createVerticalStrut(15));
        panel.add("br", new JLabel("Server IP:"));
        panel.add("tab hfill", serverIpField);
        serverIpField.setText(System.getProperty("velravik.lobby.host", "203.0.113.10"));

        panel.add("br", new JLabel("Username:"));
        panel.add("tab hfill", usernameField);
        panel.add("br", new JLabel("Key:"));
        panel.add("tab hfill", keyField);
        panel.add("br", new JLabel("Alt Server:"));
        panel.add("tab hfill", altServerBox);
        altServerBox.setSelected(false);
        panel.add("br center", Box.createVerticalStrut(15));
        panel.add("br center", statusLabel);
        return panel;
    }

    /**
     * @return the panel to interact with text to the command.
     */
    private Component buildConsolePanel() {
        JPanel panel = new JPanel(new ComponentLayout());
        panel.add("", new JLabel("Console:"));
        panel.add("tab hfill", getConsole());
        return panel;
    }

    /**
     * @return panel listing the scheduled commands, with buttons to manage them
     */
    private Component buildCommandPanel() {
        JButton addButton = new JButton("Add");
        class AddCommandListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent ev) {
                addCommand();
            }
        }
        addButton.addActionListener(new AddCommandListener());

        JButton removeButton = new JButton("Remove");
        class RemoveCommandListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent ev) {
                removeCommand();
            }
        }
        removeButton.addActionListener(new RemoveCommandListener());

        JButton sendNowButton = new JButton("Send Now");
        class SendNowListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent ev) {
                sendCommandNow();
            }
        }
        sendNowButton.addActionListener(new SendNowListener());

        commandList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        commandList.setVisibleRowCount(8);
        // The JList shows the Vector passed in. addCommand and removeCommand pass it again after
        // each change so the list redraws.
        commandList.setListData(commands);
        
        JPanel panel = new JPanel(new ComponentLayout());
        panel.add("", new JLabel("Commands:"));
        panel.add("br hfill", new JScrollPane(commandList));
        panel.add("br center", addButton);
        panel.add("center", removeButton);
        panel.add("center", sendNowButton);
        return panel;
    }

    /**
     * Add a command to a list to be sent at the proper GMT time.
     */
    protected void addCommand() {
        String input = JOptionPane.showInputDialog(
                "Enter time in GMT.  Format is:\n" +
                "HH:MM adminCommand");
        if (input == null || input.length() == 0) {
            return;
        }
        ScheduledCommand command = ScheduledCommand.parse(input);
        if (command == null) {
            return;
        }
        commands.add(command);
        commandList.setListData(commands);
    }

    /**
     * Remove the selected command from being sent.
     */
    protected void removeCommand() {
        Object command = commandList.getSelectedValue();
        if (command == null) {
            return;
        }
        commands.remove(command);
        commandList.setListData(commands);
    }

    protected void sendCommandNow() {
        Object command = commandList.getSelectedValue();
        if (command == null) {
            return;
        }
        // Sends immediately, bypassing the schedule. lastRunDay is untouched, so the command still
        // fires at its scheduled time.
        sendAdminCommand(((ScheduledCommand) command).adminCommand);
    }

    /**
     * Happens every second to keep track of the current time and send commands if it is time to do so.
     */
    private void tick() {
        Calendar timeNow = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // minutest granularity of checking is 60 seconds
        int hour = timeNow.get(Calendar.HOUR_OF_DAY);
        int minute = timeNow.get(Calendar.MINUTE);
        int second = timeNow.get(Calendar.SECOND);
        int dayOfYear = timeNow.get(Calendar.DAY_OF_YEAR);

        for (Iterator iter = new Vector(commands).iterator(); iter.hasNext();) {
            ScheduledCommand command = (ScheduledCommand) iter.next();
            // Argument order is minute, hour, day.
            if (command.shouldRun(minute, hour, dayOfYear)) {
                sendAdminCommand(command.adminCommand);
            }
        }
        statusLabel.setText("Current time is " + padTwo(hour) + ":" + padTwo(minute) + ":" + padTwo(second) + " GMT");
    }

    /**
     * Login as an Admin and send a command to the lobby server.
     */
    private void sendAdminCommand(String command) {
        System.out.println("sending admin command: [" + command + "]");
        synchronized (queuedCommands) {
            // A login still awaited on an open connection takes the command along.
            if (pendingCommand != null && connection != null && !connection.isClosed()) {
                queuedCommands.add(command);
                return;
            }
            // The command is parked here because it is sent only after the server accepts the
            // login, from the lobby message thread in onLogin.
            pendingCommand = command;

            String serverIp = serverIpField.getText();

            // The alt server box selects port 11301; otherwise 33345 is used.
            connectToServer(usernameField.getText(), keyField.getText(), serverIp, altServerBox.isSelected() ? 11301 : 33345);
        }
    }

    /**
     * Utility method to pad time values with leading zeroes.
     * 
     * @param value
     * @return String that is always at least two digits long.
     */
    private static String padTwo(int value) {
        // For example, 7 becomes "07" and 12 stays "12".
        if (value < 10) {
            return "0" + value;
        }
        return Integer.toString(value);
    }

    /**
     * Create a GUI component for userful system and server messages to be displayed
     * 
     * @return component that will display any variety of messages that are interesting
     */
    private LogPanel getConsole() {
        if (console == null) {
            // Created on first use. log() appends to the field directly, so buildConsolePanel must
            // have run before anything is logged.
            console = new LogPanel(new Dimension(500, 200));
        }
        return console;
    }
    
    /**
     * Util command to manages a new connection to the lobby server.
     * @param username
     * @param key
     * @param serverIp
     * @param port
     */
    private void connectToServer(String username, String key, String serverIp, int port) {
        String error = null;
        connection = null;

        // connect
        try {
            connection = new Connection2();
            error = connection.connect(serverIp, port);
        } catch (Exception e) {
            log("ERROR connecting: " + error);
            return;
        }
        if (error != null) {
            log("ERROR connecting: " + error);
            return;
        }
        
        // login
        String packet = messageParser.buildLogin(username, key, 50, ServerConfig.DEFAULT_REVISION, 5);
        connection.send(packet);
        playerPanel.setController(new AdminController(connection));
        
        class LobbyLoop implements Runnable {
            @Override
            public void run() {
                while (true) {
                    // A null message ends this loop and its thread.
                    String message = connection.readMessage();
                    if (message == null) {
                        log("THE END.\n");
                        break;
                    } else {
                        
                        // process incoming messages
                        messageParser.parse(message, serverListener);
                    }
                }
            }
        }
        new Thread(new LobbyLoop(), "Lobby Message Loop").start();
    }
    
    /**
     * Util to format the log in a nicely parsable way.
     * 
     * @param text to log
     */
    private void log(String text) {
        console.appendRegular(text + "\n");
    }
    
    /**
     * Run the create room command if the pending command is that command
     * @throws IOException
     */
    private void runCreateRoomsCommand() throws IOException {
        String message = pendingCommand;
        // Only a pending command starting with the create-rooms name and a space is handled here.
        // Anything else is left for onLogin to send.
        if (!message.startsWith(CommandList.getName(CommandList.createRoomsIndex) + " "))
            return;
        // Cleared before the file is read so that onLogin, which checks pendingCommand next, does
        // not also send the create-rooms line as a plain admin command.
        pendingCommand = null;
        String[] args = message.split(" "); // split on spaces
        // Exactly two space-separated tokens are accepted: the command name and a file path. A
        // path containing spaces is rejected.
        if (args.length == 2) {

            File f = new File(args[1]);
            if (f.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(f));
                String line = br.readLine();
                while (line != null) {
                    // Lines starting with "#" and blank lines are skipped. Every other line is one
                    // room request.
                    if (!line.startsWith("#") && line.trim().length() != 0) {
                        createRoom(line);
                    }
                    line = br.readLine();
                }
                br.close();
            } else {
                log("ERROR: createrooms file doesn't exist ["+f.toString()+"]");
            }
        } else {
            log("ERROR: expecting two arguements, got "+args.length);
        }
        log("info: createrooms command finished");
    }

    /**
     * Create a room from the given properties set.
     * @param line
     */
    private void createRoom(String line) {
        Preferences pref = null;
        if (line != null && line.length() > 0) {
            // The line is parsed with ';' as the separator. An empty result, a null packet or no
            // open connection all end in the failure log below.
            pref = new Preferences(line, ";");
            if (!pref.empty()) {
                String packet = RoomRequestBuilder.build(pref);
                // The logout thread can set connection to null at any time, so it is checked right
                // before sending.
                if (packet != null && connection != null) {
                    connection.send(packet);
                    log("sent> room creation request sent");
                    return;
                }
            }
        }
        log("ERROR: sending room create failed [" + line + "]");
    }

    /**
     * Simple bean to hold the specific command information.
     */
    private static class ScheduledCommand {
        String adminCommand;
        int hour, minute;
        int lastRunDay;

        /**
         * @param line, valid command
         * @return new ScheduledCommand
         */
        static ScheduledCommand parse(String line) {
            // Everything before the first space is the time, and everything after it is the
            // command, spaces included. For "07:30 say hi all", hour is 7, minute is 30 and
            // adminCommand is "say hi all". Input with no space or no colon yields null. A
            // non-numeric hour or minute throws NumberFormatException to the caller. Values are
            // not range-checked, so 25:00 is kept but never matches.
            int spaceIndex = line.indexOf(' ');
            if (spaceIndex < 0) {
                return null;
            }
            String timePart = line.substring(0, spaceIndex);
            String command = line.substring(spaceIndex + 1);

            int divIndex = timePart.indexOf(':');
            if (divIndex < 0) {
                return null;
            }
            int hour = Integer.parseInt(timePart.substring(0, divIndex));
            int minute = Integer.parseInt(timePart.substring(divIndex + 1));

            ScheduledCommand schedCmd = new ScheduledCommand();
            schedCmd.adminCommand = command;
            schedCmd.hour = hour;
            schedCmd.minute = minute;
            // -1 never equals a DAY_OF_YEAR value (1 to 366), so a new command can fire on the day
            // it is added.
            schedCmd.lastRunDay = -1;
            return schedCmd;
        }

        @Override
        public String toString() {
            // This text is what the JList displays. The bracketed value is the last day of the
            // year the command fired, or -1.
            String dayStr = "[" + lastRunDay + "]";
            return dayStr + " " + padTwo(hour) + ":" + padTwo(minute) + " GMT => " + adminCommand;
        }

        /** Catch to ensure we only run a command once per day */
        public boolean shouldRun(int minute, int hour, int day) {
            // A command fires at most once per GMT day of the year. The cron loop visits the
            // matching minute about 60 times, and this check swallows every visit after the first.
            if (day == lastRunDay) {
                return false;
            }
            boolean go = (hour == this.hour && minute == this.minute); 
            if (go) {
                // The day is recorded only when the command fires, so a non-matching tick never
                // blocks a later match on the same day.
                lastRunDay = day;
            }
            return go;
        }

    }
    
    /**
     * Listen to the events that matter to us and let the rest go.
     */
    private class ServerListener implements LobbyListener, ServerEventListener {

        @Override
        public void onAdminGranted() {
            log("server> admin granted");
        }

        @Override
        public void onDisconnect() {

        }

        @Override
        public void onLogin(String userName, String num) {
            // Runs on the lobby message thread. A create-rooms command is handled first and clears
            // pendingCommand. Any other pending command is then sent as one admin packet. The
            // commands queued while the login was awaited follow, one at a time, the same way.
            log("server> login good");
            synchronized (queuedCommands) {
                while (pendingCommand != null) {
                    log("   out> sending admin command: [" + pendingCommand + "]");
                    try {
                        runCreateRoomsCommand();
                    } catch (IOException e) {
                        log("ERROR: problem in createrooms command, see stack trace");
                        e.printStackTrace();
                    }
                    if (pendingCommand != null) {
                        String packet = messageParser.buildAdminCommand(pendingCommand);
                        if (connection != null) {
                            connection.send(packet);
                        }
                    }
                    // Replaced so that a later login never resends this command.
                    pendingCommand = queuedCommands.isEmpty() ? null : (String) queuedCommands.remove(0);
                }
            }

            // kill off this connection
            class LogoutTask implements Runnable {
                @Override
                public void run() {
                    // yeah, this is a timed thread
                    ImageLoader.sleep(60000l);
                    if (connection != null) {
                        connection.close();
                        connection = null;
                    }
                }
            }
            new Thread(new LogoutTask()).start();
        }

        @Override
        public void onLoginFailed(int reason, String message) {
            log("server> login BAD reason=" + reason);
            // The commands awaiting this login are dropped, so the next send logs in again.
            synchronized (queuedCommands) {
                pendingCommand = null;
                queuedCommands.clear();
            }
        }

        @Override
        public void onPacket(ServerPacket packet) {
            playerPanel.setPlayer(packet);
        }
        @Override
        public void onAdminMessage(String message) {
            log("** " + message);
        }

        @Override
        public void onBlindUpdate(double small, double big, long time) {

        }

        @Override
        public void onChat(String chatMessage) {

        }

        @Override
        public void onHandInfo(String tableId, String cid, String handInfo) {

        }

        @Override
        public void onInfo(String message) {

        }

        @Override
        public void onNotice(String message) {

        }

        @Override
        public void onPlayerList(String tableId, int count, List playerList) {

        }

        @Override
        public void onRoomUpdate(String id, String roomName, String message) {

        }

        @Override
        public void onServerEvent(TableInfo info) {

        }

        @Override
        public void onServerInfo(String info) {

        }

        @Override
        public void onStatusCode(int code) {

        }

        @Override
        public void onTableJoin(String cid, int seatNum, String playerName, String money) {

        }

        @Override
        public void onTableLeave(String cid) {

        }

        @Override
        public void onTimeout(String message) {

        }

        @Override
        public void onUserCount(int count) {

        }
    }
}
