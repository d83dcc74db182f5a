/*
 * A Swing client window that logs into a lobby server, lists rooms and joins or creates games,
 * while also acting as a Player that hands each game event to a bot. The bot is either loaded
 * in-process from a ".pd" file into the bot field, or started as an external process whose
 * standard output is parsed into actions. Login runs on a background thread, then a message-loop
 * thread reads lobby messages and hands them to the MessageParser, which calls back into the
 * LobbyListener methods here. Table play goes through a GameTable. After an external bot starts,
 * System.out is redirected into that process, so every log line also reaches the bot.
 */
package com.zalratro.ui;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.Card;
import com.biotools.meerkat.Deck;
import com.biotools.meerkat.GameInfo;
import com.biotools.meerkat.Hand;
import com.biotools.meerkat.Player;
import com.biotools.meerkat.util.Preferences;
import com.calrevia.server.core.common.ServerConfig;
import com.melsaro.bot.client.events.LobbyListener;
import com.server.listen.Connection2;
import com.calrevia.admin.MessageParser;
import com.calrevia.admin.TableInfo;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.simulator.BoardPanel;
import com.velravik.desktop.licensing.LicenseManager;
import com.velravik.desktop.opponents.Opponent;
import com.calrevia.admin.ui.settings.AdvancedTourneySettingsPanel;
import com.calrevia.admin.ui.settings.RingGameSettingsPanel;
import com.calrevia.admin.ui.settings.TourneySettingsPanel;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.ui.common.LogPanel;
import com.velravik.desktop.ui.layout.ComponentLayout;
import com.velravik.desktop.util.Logger2;
import com.velravik.desktop.util.TimeFormatter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.List;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

/**
 * The main application window
 */
public class BasePlayer extends JFrame implements LobbyListener, Player {

   /**
    * Checked in holeCards; once more than 20 hands have been dealt, each later hand has a chance
    * of triggering randomRejoin.
    */
   public static boolean autoPlay = false; // when set, the bot now and then leaves and rejoins a room
   /**
    * Read when the login button is pressed; if set, the click starts an endless connect/disconnect
    * thread instead of a single login.
    */
   public static boolean loopMode = false; // when set, the login button keeps logging in and out

   // Auto play state
   private static Random random = new Random();
   /**
    * Static and never reset, so after the 21st hand every later hand rolls the rejoin chance, even
    * across rejoins.
    */
   private static int autoPlayCounter = 0;

   /**
    * The open room connection; null while no room is open. Several listeners and button states
    * check it to decide whether a room is active.
    */
   private GameTable table;
   /**
    * In-process bot loaded from a ".pd" file. It stays null when an external executable is used,
    * and every Player callback then only logs.
    */
   private Player bot;
   /**
    * Seat number reported by holeCards; handleBotLine only accepts an action when the game's
    * current seat equals it.
    */
   private int seat;

   protected String userName;
   protected String secretKey;
   /**
    * External bot process. Its non-null value keeps getAction waiting, and killBot clears it.
    */
   private Process botProcess;
   /**
    * Written by the bot output reader thread in handleBotLine and polled by the thread blocked in
    * getAction, hence volatile.
    */
   private volatile Action pendingAction;
   /**
    * Set by gameStartEvent and read by stageEvent, so stageEvent depends on a game having started
    * first.
    */
   private GameInfo gameInfo;
   private double bankroll = 0.0; //This is the account balance

   private Timer pingTimer;
   /**
    * A regular expression; onTableInfo joins the first announced room whose name matches it, then
    * clears it so the auto-join happens only once.
    */
   protected String roomFilter = null;
   /**
    * When non-null, doLogin uses this host instead of the server combo box selection.
    */
   protected String serverOverride;
   
   protected String[] servers = {"localhost","203.0.113.10","server1.example","server2.example","server3.example"};

   /**
    * Lobby port used by doLogin; a Ctrl-click on the login button replaces it for this and every
    * later login.
    */
   protected int port = 11301;

   /**
    * Set by disconnect or by a null read, and stops both the message loop and the wait in
    * getAction; runMessageLoop resets it when a new loop starts.
    */
   private volatile boolean disconnecting = false;
   /**
    * Replaced by each doLogin and set to null by disconnect, which also ends the message loop's
    * condition.
    */
   private volatile Connection2 connection;

   private MessageParser messageBuilder = new MessageParser();

   protected LogPanel logPane;
   private JList roomList;
   private DefaultListModel roomListModel;
   private JComboBox serverBox;
   private JTextField nameField;
   private JTextField chatInput;
   protected JTextField botPathField;
   private JButton loginButton = new JButton("Log In");
   private JButton joinButton = new JButton("Join Room");
   private JButton ringGameButton = new JButton("Start Ring Game");
   private JButton tournamentButton = new JButton("Start Tournament");
   private JCheckBox sitOutBox = new JCheckBox("Sit Out");
   private JButton loadButton = new JButton("Load");
   private BoardPanel leftCardPanel;
   private BoardPanel rightCardPanel;
   private BoardPanel[] seatPanels;
   protected boolean showWindow = true;
   private Style errStyle;
   private Style outStyle;
   private Style roomChatStyle;
   private Style lobbyChatStyle;
   /**
    * Time of the last ping sent, in the units TimeFormatter.now returns; onKick turns the elapsed
    * time into the title text.
    */
   long lastPingTime = 0;
   
   /**
    * Creates and shows the client window
    */
   public BasePlayer() {

      // Runs before any UI is built, so the check sees the window before it exists.
      LicenseManager.check();

      buildUi();

      // Disconnects on JVM exit as well, so the lobby connection, table and bot process are closed
      // even without using the window controls.
      Runtime.getRuntime().addShutdownHook(new Thread() {
         @Override
         public void run() {
            disconnect();
         }
      });

      // Logging is configured only after buildUi, so anything buildUi logs through Logger2 uses
      // the earlier settings.
      Logger2.setLevel(3);
      Logger2.setDirectory(Messages.getUserDir() + "comm/");
   }
   
   /**
    * Creates the client without building the UI
    */
   public BasePlayer(boolean autoTesting){
	   
   }

   /**
    * Called when user requests a connection
    */
   void connect() {
      // Don't allow login without a valid name
      if (!validateName()) {
         // validateName has already shown an error dialog in this case.
         return;
      }

      // Ensure that a bot has been loaded
      if (bot == null && !launchBot()) {
         // For an external executable, bot stays null, so this relaunches the bot on every
         // connect; launchBot kills any running process first.
         return;
      }

      // Disable the name field and the login button
      nameField.setEnabled(false);
      // Both are re-enabled by doLogin on failure, by onLoginFailed, or by disconnect.
      loginButton.setEnabled(false);

      // Start the connection in a background thread
      Runnable connectRunnable = new Runnable() {
         public void run() {
            // The network work runs on its own thread so the event thread stays free; the short
            // pause comes before the login itself.
            ImageLoader.sleep(500);
            doLogin();
         }
      };

      Thread connectionThread = new Thread(connectRunnable, "Connection Thread");
      connectionThread.start();
      return;
   }

   /**
    * Creates a new table
    * 
    * @param roomName Room name
    * @param password Password
    * @param comment Comment string
    * @param structure Tournament structure document
    * @param timeLimit Move time limit
    */
   public void sendCreateTable(String roomName, String password, String comment, String structure, int timeLimit) {
      // The two trailing false flags are passed as they stand; connection must already exist, or
      // this throws.
      connection.send(messageBuilder.createTable(roomName, password, comment, structure, timeLimit, false, false));
   }

   /**
    * Creates a ring game table
    */
   public void createRingGame() {

      // Fixed move time limit; the settings dialog does not change it.
      int timeLimit = 30;

      RingGameSettingsPanel settings = new RingGameSettingsPanel();
      // Anything other than OK, including closing the dialog, cancels without sending.
      if (JOptionPane.showConfirmDialog(this, settings, ringGameButton.getText(), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
         return;
      }
      // The table name is the user name plus a fixed suffix, so two tables from one user get the
      // same name.
      sendCreateTable(userName + "'s Table", "", "", settings.buildRingSettings(true, false), timeLimit);
   }

   /**
    * Creates a tournament table
    */
   public void createTournament() {

      int timeLimit = 30;

      TourneySettingsPanel settings = new TourneySettingsPanel(true);
      AdvancedTourneySettingsPanel advanced = new AdvancedTourneySettingsPanel();
      if (JOptionPane.showConfirmDialog(this, new Object[] {settings, advanced}, tournamentButton.getText(), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
         return;
      }
      // Unlike the ring game, the tournament request also carries a scheduled start time and the
      // advanced settings string.
      connection.send(messageBuilder.createTable(userName + "'s Tournament", "", "", settings.buildTourneySettings(false, false), timeLimit,
            false, false, settings.getStartTimeMillis(), advanced.toSettingsString()));
   }

   /**
    * Builds the card panel
    * 
    * @return Card panel
    */
   private JPanel buildCardPanel() {

      // Create the card panels
      leftCardPanel = new BoardPanel(new Deck(), this);
      // Both hole card panels start empty and are filled by holeCards.
      rightCardPanel = new BoardPanel(new Deck(), this);
      leftCardPanel.reset();
      rightCardPanel.reset();

      // The seat panels
      seatPanels = new BoardPanel[5];

      // Create the panel
      JPanel ret = new JPanel();
      ret.setLayout(new BoxLayout(ret, BoxLayout.X_AXIS));
      ret.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

      // Add glue on the left
      ret.add(Box.createHorizontalGlue());

      // Add the card panels
      ret.add(leftCardPanel);
      ret.add(Box.createHorizontalStrut(3));
      ret.add(rightCardPanel);
      ret.add(Box.createHorizontalStrut(3));

      // Add glue
      ret.add(Box.createHorizontalGlue());

      // The loop count must match the array size above, since stageEvent and gameStartEvent index
      // these panels directly.
      for (int i = 0; i < 5; i++) {
         seatPanels[i] = new BoardPanel(new Deck(), this);
         ret.add(seatPanels[i]);
         ret.add(Box.createHorizontalStrut(3));
      }

      // Add glue on the right
      ret.add(Box.createHorizontalGlue());

      return ret;
   }

   /**
    * Builds the controls panel
    * 
    * @return Controls panel
    */
   private JPanel buildConnectPanel() {

      // Editable, so a host not in the list can be typed; doLogin casts the selected item to
      // String.
      serverBox = new JComboBox(servers);
      serverBox.setEditable(true);
      // Both fields start with the values saved by validateName and launchBot.
      nameField = new JTextField(Messages.getPreferences().get("REMOTE_BOT_NAME", ""));
      botPathField = new JTextField(Messages.getPreferences().get("REMOTE_BOT_EXE", ""));

      class ConnectButtonListener implements ActionListener {
         public void actionPerformed(ActionEvent e) {
            // The load button switches its action command between "Load" and "Kill" (set in
            // launchBot and killBot), so one listener handles both states.
            if (e.getActionCommand().equals("Kill")) {
               killBot();
            } else {
               launchBot();
            }
         }
      }

      loadButton.addActionListener(new ConnectButtonListener());

      JPanel ret = new JPanel(new ComponentLayout(6, 6));
      ret.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

      ret.add("br center", new JLabel(new ImageIcon("data/pix/newLogo100x60.png")));
      ret.add("br", new JLabel("Server:", SwingConstants.RIGHT));
      ret.add("tab hfill", serverBox);
      ret.add("br", new JLabel("Name:", SwingConstants.RIGHT));
      ret.add("tab hfill", nameField);
      ret.add("br", new JLabel("Bot:", SwingConstants.RIGHT));
      ret.add("tab hfill", botPathField);
      ret.add("", loadButton);
      return ret;
   }

   /**
    * Builds the application's UI
    */
   protected void buildUi() {
      // Create the main panel
      JPanel mainPanel = new JPanel(new BorderLayout(4, 4));
      // Left column holds connection controls, room list and buttons; the center holds cards, log
      // and chat input.
      mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

      mainPanel.add(buildLeftPanel(), BorderLayout.WEST);
      mainPanel.add(buildChatPanel(), BorderLayout.CENTER);

      // Without a window, the panels are still built, so the fields used by other methods exist,
      // but no frame is set up or shown.
      if (!showWindow) {
         return;
      } else {
         // Create the main menu bar
         setJMenuBar(new MainMenuBar());

         // Set up the main window
         setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
         setTitle("Poker Genius: Remote Meerkat API");
         getContentPane().setLayout(new BorderLayout());
         getContentPane().add(mainPanel, BorderLayout.CENTER);
         setIconImage(Messages.icon);

         ImageLoader.center(this);

         // The window closer is added only after the window is shown; closing it disconnects, and
         // DISPOSE_ON_CLOSE then disposes the frame.
         setVisible(true);

         // Add the window closer
         addWindowListener(new WindowCloser());
      }

   }

   private JPanel buildChatPanel() {

      chatInput = new JTextField();
      class ChatInputListener implements ActionListener {
         public void actionPerformed(ActionEvent e) {
            // Blank input is dropped, but the field is cleared in every case.
            if (table != null && chatInput.getText().trim().length() > 0) {
               table.sendChat(userName, chatInput.getText());
            }

            chatInput.setText("");
         }
      }
      chatInput.addActionListener(new ChatInputListener());

      JPanel chatPanel = new JPanel(new BorderLayout());
      chatPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

      chatPanel.add(buildCardPanel(), BorderLayout.NORTH);
      // getLog creates the log pane and its named styles here, so logStyled and printErr may only
      // run after this.
      chatPanel.add(getLog(), BorderLayout.CENTER);
      chatPanel.add(chatInput, BorderLayout.SOUTH);
      return chatPanel;
   }

   private JPanel buildLeftPanel() {
      JPanel leftPanel = new JPanel(new BorderLayout());
      leftPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      leftPanel.add(buildConnectPanel(), BorderLayout.NORTH);
      leftPanel.add(buildRoomList(), BorderLayout.CENTER);
      leftPanel.add(buildButtons(), BorderLayout.SOUTH);
      return leftPanel;
   }

   /**
    * Lazily creates the log pane and registers the four named styles used by logStyled, printErr,
    * logBotErr and logBotOut.
    */
   private LogPanel getLog() {
      if (logPane == null) {
         logPane = new LogPanel(new Dimension(300, 400));
         errStyle = logPane.addStyle("BOT_ERR", logPane.defaultStyle());
         StyleConstants.setForeground(errStyle, Color.RED);

         outStyle = logPane.addStyle("BOT_OUT", logPane.defaultStyle());
         StyleConstants.setForeground(outStyle, Color.BLUE);

         roomChatStyle = logPane.addStyle("ROOM_CHAT_STYLE", logPane.defaultStyle());
         StyleConstants.setForeground(roomChatStyle, Color.GREEN);

         lobbyChatStyle = logPane.addStyle("LOBBY_CHAT_STYLE", logPane.defaultStyle());
         StyleConstants.setForeground(lobbyChatStyle, Color.ORANGE);
      }
      return logPane;
   }

   /**
    * Adds a newline and goes through printOut, so the line is also written to System.out.
    */
   protected void logLine(String s) {
      printOut(s + "\n");
   }

   protected void logStyled(String s, String style) {
      logPane.append(s + "\n", style);
   }

   /**
    * After startBotProcess has redirected System.out, this text goes to the bot's standard input;
    * the flush pushes it past the buffered stream at once.
    */
   void printOut(String s) {
      logPane.appendRegular(s);
      System.out.print(s);
      System.out.flush();
   }

   void printErr(String s) {
      logPane.append(s + "\n", "BOT_ERR");
      System.err.println(s);
   }

   /**
    * Receives each line the bot process writes to its error stream; shown in red and copied to
    * System.err.
    */
   void logBotErr(String s) {
      logPane.append(s + "\n", "BOT_ERR");
      System.err.println(s);
   }

   /**
    * Echoes bot output lines in blue; unlike printOut this never writes to System.out, so bot
    * output is not fed back to the bot.
    */
   void logBotOut(String s) {
      logPane.append(s + "\n", "BOT_OUT");
   }

   /**
    * Lazily creates the shared model, so buildRoomList and the update methods see the same
    * instance.
    */
   private DefaultListModel getRoomModel() {
      if (roomListModel == null) {
         roomListModel = new DefaultListModel();
      }
      return roomListModel;
   }

   private JComponent buildRoomList() {

      roomList = new JList(getRoomModel());
      // Add the item listener
      class RoomSelectionListener implements ListSelectionListener {
         public void valueChanged(ListSelectionEvent e) {
            if (table == null) {
               // While a room is open, the join button stays as onTableCreated and joinRoom set
               // it, whatever the selection.
               joinButton.setEnabled(roomList.getSelectedValue() != null);
            }
         }
      }
      roomList.addListSelectionListener(new RoomSelectionListener());

      // Add the mouse listener
      class RoomMouseListener extends MouseAdapter {
         public void mouseClicked(MouseEvent e) {
            // Only double clicks join; locationToIndex gives -1 on an empty list, which the check
            // skips.
            if (e.getClickCount() == 2) {
               // Get the list element
               int index = roomList.locationToIndex(e.getPoint());
               if (index >= 0) {
                  // Join the table
                  joinRoom((TableInfo) getRoomModel().get(index));
               }
            }
         }
      }

      roomList.addMouseListener(new RoomMouseListener());

      // Create a scroller component
      JScrollPane scroller = new JScrollPane(roomList);
      scroller.setPreferredSize(new Dimension(200, 200));
      scroller.setBorder(BorderFactory.createTitledBorder("Available Rooms:"));
      return scroller;
   }

   private JPanel buildButtons() {

      // Add the listener that performs the login
      class LoginButtonListener implements ActionListener {
         public void actionPerformed(ActionEvent e) {
            // Use port 33345 when Ctrl is held
            if ((e.getModifiers() & ActionEvent.CTRL_MASK) != 0) {
               // The port change is never undone, so later logins in this run use it too.
               port = 33345;
            }

            if (!loopMode) {
               connect();
            } else {
               class AutoRejoinLoop implements Runnable {

                  public void run() {
                     // Never ends; each pass logs in, stays connected for 5 seconds, disconnects,
                     // then waits 2 seconds.
                     while (true) {
                        connect();
                        ImageLoader.sleep(5000);
                        disconnect();
                        ImageLoader.sleep(2000);
                     }
                  }
               }

               new Thread(new AutoRejoinLoop()).start();
            }
         }
      }
      loginButton.addActionListener(new LoginButtonListener());

      // Add the listener that joins a room
      class JoinButtonListener implements ActionListener {
         public void actionPerformed(ActionEvent e) {
            TableInfo table = (TableInfo) roomList.getSelectedValue();
            if (table != null) {
               joinRoom(table);
            }
         }
      }
      joinButton.addActionListener(new JoinButtonListener());

      // Add the listener that starts a ring game
      class RingGameButtonListener implements ActionListener {
         public void actionPerformed(ActionEvent e) {
            createRingGame();
         }
      }
      ringGameButton.addActionListener(new RingGameButtonListener());

      // Add the listener that starts a tournament
      class TournamentButtonListener implements ActionListener {
         public void actionPerformed(ActionEvent e) {
            createTournament();
         }
      }
      tournamentButton.addActionListener(new TournamentButtonListener());

      class SitOutListener implements ActionListener {
         public void actionPerformed(ActionEvent e) {
            if (table != null) {
               table.setSitOut(sitOutBox.isSelected());
            }
         }
      }
      sitOutBox.addActionListener(new SitOutListener());

      // Update the button status
      joinButton.setEnabled(false);
      ringGameButton.setEnabled(false);
      tournamentButton.setEnabled(false);
      sitOutBox.setEnabled(false);

      // Two rows of three cells: login, join and an empty cell, then ring game, tournament and
      // sit-out.
      JPanel ret = new JPanel(new GridLayout(2, 3, 5, 5));
      ret.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      ret.add(loginButton);
      ret.add(joinButton);
      ret.add(Box.createGlue());
      ret.add(ringGameButton);
      ret.add(tournamentButton);
      ret.add(sitOutBox);
      return ret;
   }

   /**
    * Starts the message loop
    */
   private void startMessageLoop() {
      // Create the runnable
      class LobbyLoopRunnable implements Runnable {
         public void run() {
            runMessageLoop();
         }
      }

      //Start the message loop thread
      new Thread(new LobbyLoopRunnable(), "Lobby Message Loop").start();
   }

   /**
    * Called by the message loop thread.
    */
   private void runMessageLoop() {

      // The same timer is reused each time a loop starts; it sends a ping every 10 seconds until
      // the loop ends.
      startPingTimer();
      int messageCount = 0;
      // Cleared here so a disconnect from an earlier session does not stop this new loop at once.
      disconnecting = false;

      while (!disconnecting && connection != null) {
         String message = connection.readMessage();
         // A null read is treated as the end of the connection: the loop ends, but connection is
         // left as it is.
         if (message == null) {
            printErr("ERR: null message from connection");
            boolean unexpected = (!disconnecting);
            disconnecting = true;
         } else {
            // The parser calls back the LobbyListener methods on this thread, not on the event
            // thread.
            messageBuilder.parse(message, this);
         }
      }
      stopPingTimer();
   }

   /**
    * Starts the ping timer
    */
   private void startPingTimer() {
      // Created only once; later calls only restart the existing timer.
      if (pingTimer == null) {
         // Create a class that sends pings
         class PingTimerListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
               sendPing();
            }
         }

         // A Swing timer, so sendPing runs on the event thread; coalescing merges ticks that queue
         // up while it is busy.
         pingTimer = new Timer(10 * 1000, new PingTimerListener());
         pingTimer.setCoalesce(true);
         pingTimer.setRepeats(true);
      }

      pingTimer.start();
   }

   private void stopPingTimer() {
      // Assumes startPingTimer ran first, since pingTimer is created there.
      pingTimer.stop();
   }

   /**
    * Closes any open table and connects to a new one.
    */
   public void openTable(String ip, int port, String tablename, String password) {
      // Only one room can be open; the old table is closed before the new one replaces the field.
      if (table != null) {
         table.close();
      }

      table = new GameTable(this, ip, port, password, this, userName);
      table.connect(ip, port, password);
   }

   private void doLogin() {

      // Determine which server to attempt to connect to and get a connection
      Connection2.setDebug(false);

      String tmpOutput = null;
      try {
         connection = new Connection2();
         // connect returns null on success and an error text otherwise, which the branch below
         // checks.
         tmpOutput = connection.connect(serverOverride != null ? serverOverride : (String) serverBox.getSelectedItem(), port);
      } catch (Exception ex) {
         // tmpOutput is still null if the constructor or connect threw, so the error line carries
         // no message text.
         showError(tmpOutput);
         loginButton.setEnabled(true);
         return;
      }

      // On failure only the login button is re-enabled; the name field stays disabled.
      if (tmpOutput != null) {
         showError(tmpOutput);
         loginButton.setEnabled(true);
      } else {
         // Set up the HELLO message
         tmpOutput = messageBuilder.hello(userName, secretKey, 50, ServerConfig.DEFAULT_REVISION, 1);

         // Send the hello message
         connection.send(tmpOutput);

         // Start the message loop thread
         startMessageLoop();
      }
   }

   private void showError(String t) {
      printErr(t);
   }

   /**
    * Called when a login attempt succeeds
    * 
    * @param tables Tables list
    * @param users User list
    */
   @Override
   public void onLoginSuccess(String tables, String users) {
      logLine("LOGIN GOOD");
      // The table and user strings are ignored; passing an empty list clears the rooms, and
      // onTableInfo fills the list afterwards.
      updateRooms(new java.util.ArrayList());
   }

   /**
    * Called when a login attempt fails
    * 
    * @param reason Reason code
    * @param message Message
    */
   @Override
   public void onLoginFailed(int reason, String message) {
      logLine("LOGIN BAD");
      // Turn the button back on
      loginButton.setEnabled(true);
      nameField.setEnabled(true);

      // Display an appropriate message
      String title = "LOGIN BAD";
      String err;

      // Codes 2 and 6 share one message; any code not listed falls to the generic text with the
      // number included.
      switch (reason) {
      case 2:
      case 6:
         err = "You are already logged in from a different computer.\n"
               + "You can only log in once per CD KEY.";
         break;

      case 3:
         err = "That username has been taken.\n" + "Please try again with a different name.";
         break;

      case 4:
         err = "Your software version is not compatible with the server.\n"
               + "Please update it and try again.";
         break;

      default:
         err = "Unknown login error code " + reason
               + ".\nPlease try again in a few minutes, and\n" + "contact technical support "
               + "if the problem continues.";
         break;
      }
      // disconnect also kills the bot process and saves preferences, so the next login has to load
      // the bot again.
      disconnect();

      logLine(err);
   }

   /**
    * Called when an error is encountered while attempting to join the lobby
    * 
    * @param reason Reason code
    */
   @Override
   public void onConnectionStatus(int reason) {
      logLine("BAD JOIN");
   }

   /**
    * Closes the table, the lobby connection and the bot process
    */
   public void disconnect() {
      // Called from the shutdown hook, the window closer, the quit item, failed logins and both
      // rejoin loops.
      logLine(">>>closing connections");
      // Set first, so the message loop and any wait in getAction stop before the connection is
      // closed.
      disconnecting = true;
      if (table != null) {
         table.close();
      }

      if (connection != null) {
         connection.close();
         connection = null;
      }
      killBot();

      nameField.setEnabled(true);
      loginButton.setEnabled(true);

      Messages.getPreferences().savePreferences();
      
      // Blocks the caller for half a second; when called on the event thread, the UI pauses as
      // well.
      ImageLoader.sleep(500);
   }

   private void killBot() {
      if (botProcess != null) {
         // After startBotProcess, standard output feeds the bot, so this line is sent to the
         // process before it is destroyed half a second later.
         System.out.println("DO_QUIT");
         ImageLoader.sleep(500);
         botProcess.destroy();
         botProcess = null;
         // Resets the button so the next click loads a bot again.
         loadButton.setText("Load");
         loadButton.setActionCommand("Load");
      }
   }

   /**
    * Called when a table has been created
    * 
    * @param ip Server IP
    * @param port Server port
    * @param roomName Room name
    * @param roomKey Room key
    */
   @Override
   public void onTableCreated(String ip, int port, String roomName, String roomKey) {
      logLine("Connecting to room...");
      openTable(ip, port, userName, roomName);

      // Creating another table is blocked while this one is open; onRoomDisconnected re-enables
      // these controls.
      ringGameButton.setEnabled(false);
      tournamentButton.setEnabled(false);
      sitOutBox.setEnabled(true);
      roomList.setEnabled(false);
   }

   /**
    * Called when table creation fails
    * 
    * @param reason Reason code
    */
   @Override
   public void onTableCreationFailed(String reason) {
      printErr("Table Creation Failed: " + reason);
   }

   /**
    * Receives a list of available rooms
    * 
    * @param server Server name
    * @param port Server port
    * @param rooms Set of available rooms
    *  
    */
   @Override
   public void onTableList(String server, int port, List rooms) {
   }

   /**
    * Updates the room list
    * 
    * @param tables Set of tables
    */
   public synchronized void updateRooms(List tables) {
      // The selection is remembered by name, because the rows are replaced by new TableInfo
      // objects.
      TableInfo selectedTable = (TableInfo) roomList.getSelectedValue();

      // Clear the list
      roomListModel.clear();

      // Add the new rooms
      for (int i = 0; i < tables.size(); i++) {
         TableInfo table = (TableInfo) tables.get(i);

         roomListModel.addElement(table);
         // With no earlier selection, each added row is selected in turn, so the last room ends up
         // selected; with one, only the row with the same name is selected again.
         if (selectedTable != null) {
            if (table.getName().equals(selectedTable.getName())) {
               roomList.setSelectedValue(table, true);
            }
         } else {
            roomList.setSelectedValue(table, true);
         }
      }

      // Update the button status
      ringGameButton.setEnabled(table == null);
      tournamentButton.setEnabled(table == null);
   }

   /**
    * Called when a table is updated
    * 
    * @param table Table info
    */
   @Override
   public synchronized void onTableInfo(TableInfo table) {
      TableInfo selectedTable = (TableInfo) roomList.getSelectedValue();

      // Search for the old row
      boolean update = false;
      // Every row with the same name is replaced, and update records that at least one was found.
      for (int i = 0; i < roomListModel.getSize(); i++) {
         TableInfo other = (TableInfo) roomListModel.get(i);
         if (other.getName().equals(table.getName())) {
            roomListModel.set(i, table);
            update = true;
         }
      }

      // Checked before the row is added, so a matching room is joined even when it is new to the
      // list.
      if (roomFilter != null) {
         getLog().appendRegular("got room: " + table.getName());
         if (table.getName().matches(roomFilter)) {
            roomFilter = null;
            getLog().appendRegular(" matched!");
            joinRoom(table);
         }
      }

      // Add the new table
      if (!update) {
         // Rooms not seen before are appended at the end.
         roomListModel.addElement(table);
      }

      // Select it if we have nothing else selected
      if (selectedTable != null) {
         if (table.getName().equals(selectedTable.getName())) {
            roomList.setSelectedValue(table, true);
         }
      } else {
         roomList.setSelectedValue(table, true);
      }
   }

   /**
    * Called when a table is destroyed
    * 
    * @param roomName Room name
    */
   @Override
   public synchronized void onChatMessage(String roomName) {

      // Remove the table from the list
      for (int i = 0; i < roomListModel.getSize(); i++) {
         TableInfo other = (TableInfo) roomListModel.get(i);
         if (other.getName().equals(roomName)) {
            roomListModel.removeElement(other);
            break;
         }
      }
   }

   /**
    * Joins the given room
    */
   private void joinRoom(TableInfo table) {

      // A null password from a cancelled dialog stops the join; an empty string is sent as it is.
      if (table != null) {
         String password = "";
         // Rooms of type 13 are joined without asking for a password
         if (table.getType() != 13) {
            password = askPassword();
         }

         if (password != null) {
            String response = messageBuilder.joinTable(table.getName(), password);
            connection.send(response);
            // Join stays disabled until onRoomDisconnected or a new list selection while no room
            // is open turns it back on.
            joinButton.setEnabled(false);
         }
      }
   }

   private String askPassword() {
      // Returns null when the dialog is cancelled, which joinRoom treats as abandoning the join.
      String ret = (String) JOptionPane.showInputDialog(this,
            "This room requires a password to join:", "Password Required",
            JOptionPane.PLAIN_MESSAGE, null, null, "");
      return ret;
   }

   @Override
   public void onNoTables(String password) {
      printErr("No Tables: " + password);
   }

   @Override
   public void onRoomUpdate(String roomUpdateMsg) {

   }

   @Override
   public void onKick() {

      // Shows the seconds since the last ping, rounded: 2400 ms elapsed gives 2.4, shown as 2.
      setTitle("Remote Meerkat API | ping: "+String.valueOf(Math.round((TimeFormatter.now()-lastPingTime)/1000.0)));
   }

   public void sendPing() {
      // Throws if connection is null, so it depends on the timer being stopped when a session
      // ends.
      connection.send(messageBuilder.ping());
      lastPingTime = TimeFormatter.now();
   }

   @Override
   public void init(Preferences prefs) {
      // Preferences reach only an in-process bot; an external process gets nothing here.
      if (bot != null) {
         bot.init(prefs);
      }
   }

   @Override
   public void holeCards(Card card1, Card card2, int position) {
      // Update the card panels
      leftCardPanel.setCard(card1);
      // The two hole card panels are enabled here and disabled again in getAction when the bot
      // folds.
      rightCardPanel.setCard(card2);
      leftCardPanel.setEnabled(true);
      rightCardPanel.setEnabled(true);

      // These log lines also go to System.out, which is how an external bot process learns its
      // seat and cards.
      logLine("You are in seat: " + position);
      logLine("Your cards are: " + card1 + " " + card2);

      this.seat = position;
      if (bot != null) {
         bot.holeCards(card1, card2, position);
      }
      if (autoPlay) {
         // nextInt(100) is below 10 for 10 of its 100 values, so each hand after the 20th has a
         // 10% chance to rejoin.
         autoPlayCounter++;
         if (autoPlayCounter > 20) {
            if (random.nextInt(100) < 10) {
               randomRejoin();
            }
         }
      }
   }

   /**
    * Runs on whatever thread delivered holeCards, which blocks for the whole logout, pause and
    * login.
    */
   private void randomRejoin() {

      disconnect();
      // The pause is 10000 ms plus 0 to 1999 ms, so 10 to 12 seconds.
      ImageLoader.sleep(10000 + random.nextInt(2000)); //make sure you are logged out from server and local
      connect();
      ImageLoader.sleep(1000);
      // Polls until the room list has a selection, which updateRooms or onTableInfo sets once the
      // new login lists rooms; it waits forever if none appears.
      while (true) {
         TableInfo table = (TableInfo) roomList.getSelectedValue();
         if (table != null) {
            joinRoom(table);
            return;
         }
         ImageLoader.sleep(random.nextInt(1000));
      }
   }

   @Override
   public Action getAction() {
      if (bot != null) {
         Action action = bot.getAction();
         // Marks the hole cards as folded on screen; the action is still returned to the caller
         // unchanged.
         if (action.isFold()) {
            leftCardPanel.setEnabled(false);
            rightCardPanel.setEnabled(false);
         }
         return action;
      }

      

      // Cleared before asking, so only an answer read after this point can end the wait.
      pendingAction = null;
      // Through the redirected System.out, this line is the request the external bot answers with
      // an "ACTION:" line.
      logLine("GET_ACTION");
      // Polls every 25 ms; it also stops when the process is gone or a disconnect starts, and then
      // returns whatever pendingAction holds, possibly null.
      while (pendingAction == null && botProcess != null && !disconnecting) {
         ImageLoader.sleep(25);
      }

      

      return (pendingAction);
   }

   /**
    * Runs on the bot output reader thread; it only sets pendingAction for "ACTION:" lines while
    * the game says it is this seat's turn, and other lines are just logged.
    */
   private void handleBotLine(String botLine) {
   
      logBotOut(botLine);
      if (table != null && table.getGameInfo() != null
            && table.getGameInfo().getCurrentPlayerSeat() == this.seat && botLine.startsWith("ACTION:")) {
         double toCall = table.getGameInfo().getAmountToCall(this.seat);
         // A fold becomes a check-or-fold for the current amount to call.
         if (botLine.startsWith("ACTION: FOLD")) {
            this.pendingAction = Action.checkOrFoldAction(toCall);
         }

         // Check and call map to the same call action with the current amount to call.
         if (botLine.startsWith("ACTION: CHECK") || botLine.startsWith("ACTION: CALL")) {
            this.pendingAction = Action.callAction(toCall);
         }

         if (botLine.startsWith("ACTION: RAISE") || botLine.startsWith("ACTION: BET")) {
            // "ACTION: RAISE $12.5" splits into two parts and raises by 12.5; "ACTION: RAISE" has
            // one part and uses the game's minimum raise.
            String[] words = botLine.split("\\$");

            if (words.length != 2) {
               this.pendingAction = Action.raiseAction(toCall, table.getGameInfo().getMinRaise());
            } else {
               double size = 0;
               try {
                  size = Double.parseDouble(words[1].trim());
                  this.pendingAction = Action.raiseAction(toCall, size);
               } catch (Exception ex) {
                  ex.printStackTrace();
                  this.pendingAction = Action.raiseAction(toCall, table.getGameInfo().getMinRaise());
               }
            }
         }
      }
   }

   @Override
   public void actionEvent(int seat, Action action) {
      if (bot != null) {
         bot.actionEvent(seat, action);
      }
   }

   @Override
   public void stageEvent(int stage) {

      // Needs gameStartEvent to have set gameInfo first; board panel i gets the card getCard
      // returns for i + 1.
      Hand b = gameInfo.getBoard();
      for (int i = 0; i < b.size(); i++) {
         Card card = b.getCard((i + 1));
         seatPanels[i].setCard(card);
      }
      if (bot != null) {
         bot.stageEvent(stage);
      }
   }

   @Override
   public void showdownEvent(int seat, Card c1, Card c2) {
      if (bot != null) {
         bot.showdownEvent(seat, c1, c2);
      }
   }

   @Override
   public void gameStartEvent(GameInfo gameInfo) {
      this.gameInfo = gameInfo;
      // Like holeCards, these lines also reach an external bot through System.out.
      logLine("\n---------------------------");
      logLine("The button is on seat " + gameInfo.getButtonSeat());
      logLine("The blinds are at " + Action.formatCash(gameInfo.getSmallBlindSize()) + "/"
            + Action.formatCash(gameInfo.getBigBlindSize()));
      // Only seats still in the game are listed, with stack and player name.
      for (int i = 0; i < gameInfo.getNumSeats(); i++) {
         if (gameInfo.inGame(i)) {
            logLine("Seat " + i + ") " + Action.formatCash(gameInfo.getPlayer(i).getBankRoll()) + " "
                  + gameInfo.getPlayerName(i));
         }
      }

      // Clears the board panels that stageEvent fills during the hand.
      for (int i = 0; i < 5; i++) {
         seatPanels[i].setCard((Card) null);
      }

      if (bot != null) {
         bot.gameStartEvent(gameInfo);
      }
   }

   @Override
   public void dealHoleCardsEvent() {
      if (bot != null) {
         bot.dealHoleCardsEvent();
      }
   }

   @Override
   public void gameOverEvent() {
      if (bot != null) {
         bot.gameOverEvent();
      }
   }

   @Override
   public void winEvent(int seat, double amount, String handName) {
      if (bot != null) {
         bot.winEvent(seat, amount, handName);
      }
   }

   @Override
   public void gameStateChanged() {
      if (bot != null) {
         bot.gameStateChanged();
      }
   }

   /**
    * Validates the name field
    * 
    * @return true if the user's input is valid
    */
   protected boolean validateName() {
      // The key is derived from the name, so both change together on each login.
      userName = nameField.getText();
      secretKey = userName + "SECRET KEY";

      // Validate input
      if (userName == null || userName.length() <= 0) {
         JOptionPane.showMessageDialog(this, "Please enter a bot name first!", "Error",
               JOptionPane.ERROR_MESSAGE);
         // Re-enables the load button because launchBot disables it and can be skipped when this
         // check fails.
         loadButton.setEnabled(true);
         return false;
      }

      // Saved so buildConnectPanel can pre-fill the field at the next start.
      Messages.getPreferences().put("REMOTE_BOT_NAME", userName);
      return true;
   }

   private boolean launchBot() {
      // Disabled while loading; each path below enables it again, whether loading succeeds or
      // fails.
      loadButton.setEnabled(false);

      // Any running process is stopped first, so at most one external bot runs at a time.
      killBot();
      // Load the bot
      String exe = botPathField.getText();

      Messages.getPreferences().put("REMOTE_BOT_EXE", exe);

      // The file suffix alone picks the mode: ".pd" loads an in-process bot, anything else is run
      // as a command.
      if (exe.endsWith(".pd")) {
         bot = Opponent.loadPlayer(exe);
         if (bot == null) {
            JOptionPane.showMessageDialog(this, "Error: Problem loading " + exe, "Error",
                  JOptionPane.ERROR_MESSAGE);
            loadButton.setEnabled(true);
            return false;
         }
      } else {
         if (!startBotProcess(exe)) {
            JOptionPane.showMessageDialog(this, "Error: Problem loading EXE", "Error",
                  JOptionPane.ERROR_MESSAGE);
            loadButton.setEnabled(true);
            return false;
         }
      }

      loadButton.setEnabled(true);
      // Turns the load button into a kill button, which ConnectButtonListener recognises by the
      // action command.
      loadButton.setText("Kill");
      loadButton.setActionCommand("Kill");
      return true;
   }

   /**
    * Starts the command, two threads that drain the process's output and error streams, then
    * redirects System.out into its input. Returns false only if one of these steps throws.
    */
   private boolean startBotProcess(String exe) {
      try {
         botProcess = Runtime.getRuntime().exec(exe);

         class BotOutputReader extends Thread {
            public void run() {
               try {
                  InputStreamReader isr = new InputStreamReader(botProcess.getInputStream());
                  BufferedReader br = new BufferedReader(isr);
                  String line = null;
                  // Each output line goes to handleBotLine; the loop ends when the process closes
                  // its output, for example after killBot destroys it.
                  while ((line = br.readLine()) != null) {
                     handleBotLine(line);
                  }
               } catch (IOException e) {
                  e.printStackTrace();
               }
            }
         }
         (new BotOutputReader()).start();

         class BotErrorReader extends Thread {
            public void run() {
               try {
                  InputStreamReader isr = new InputStreamReader(botProcess.getErrorStream());
                  BufferedReader br = new BufferedReader(isr);
                  String line = null;
                  // Error lines are only logged; they never become actions.
                  while ((line = br.readLine()) != null) {
                     logBotErr(line);
                  }
               } catch (IOException e) {
                  e.printStackTrace();
               }
            }
         }
         (new BotErrorReader()).start();

         // Standard output now feeds the bot process
         System.setOut(new PrintStream(new BufferedOutputStream(botProcess.getOutputStream())));
         // From here on, printOut, logLine and the rest write to the bot; the original console
         // stream is not restored.
         return true;
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      return false;
   }

   public void onRoomDisconnected() {
      printErr("Disconnected from room");

      // Turn the button back on
      joinButton.setEnabled(true);

      // Creating and joining are allowed again once the room connection is gone.
      ringGameButton.setEnabled(true);
      tournamentButton.setEnabled(true);
      roomList.setEnabled(true);
   }

   // //
   // //
   // // Listeners
   // //
   // //
   /** 
    * Special MenuBar
    */
   public class MainMenuBar extends JMenuBar {
      /** 
       * Main File Menu
       */
      JMenu fileMenu = new JMenu("File");

      /**
       * Builds the File menu
       * 
       * @return the Menu
       */
      protected JMenu buildFileMenu() {
         // add the quit item to the file menu
         fileMenu.add(buildQuitItem());
         return fileMenu;
      }

      /**
       * Uses the platform's menu shortcut modifier, so the quit key combination matches the
       * system's own.
       */
      protected KeyStroke menuShortcut(int ch) {
         return KeyStroke.getKeyStroke(ch, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
      }

      protected JMenuItem buildQuitItem() {
         JMenuItem item = new JMenuItem("Quit", KeyEvent.VK_Q);
         item.setAccelerator(menuShortcut(KeyEvent.VK_Q));
         item.setToolTipText("Quit");
         class QuitListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
               // Disconnects first so the connection, table and bot process are closed, then exits
               // with status 1.
               disconnect();
               System.exit(1);
            }
         }
         item.addActionListener(new QuitListener());
         return item;
      }

      public MainMenuBar() {
         add(buildFileMenu());
      }
   }

   /**
    * Disconnects when the window is closed
    * 
    */
   class WindowCloser extends WindowAdapter {
      public void windowClosing(WindowEvent e) {
         // Disconnects when the window is closed, before the frame is disposed.
         disconnect();
      }
   }

   public static void main(String args[]) {
      try {
         // Any failure to set the system look and feel is ignored, and the default one stays.
         UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (Exception ex) {
      }
      // The constructor builds and shows the window, so nothing else is needed here.
      BasePlayer h = new BasePlayer();
   }

   public void setSitOut(boolean sitOut) {
      // Only updates the checkbox; unlike SitOutListener, this does not tell the table.
      this.sitOutBox.setSelected(sitOut);
   }

   @Override
   public void onPlayerJoined(String seat, String name, String bank) {
      // Lobby notices are shown in the orange lobby style and, unlike logLine, are not written to
      // System.out.
      logStyled("[L] " + seat + " (" + name + "): " + bank, "LOBBY_CHAT_STYLE");
   }

   @Override
   public void onPlayerCount(int playerCount) {

   }

   @Override
   public void onBlindsUpdate(double balance, double point, long time) {

      // The account balance kept here is what getBankroll returns to subclasses.
      bankroll = balance;

      logLine("Account: " + Action.formatCash(balance) + " | " + Action.formatCash(point));
   }

   protected double getBankroll() {
      return bankroll;
   }

   @Override
   public void onPlayerAction(String name, String gameId, String params) {

   }

   @Override
   public void onGameStart(String gameId) {

   }

   @Override
   public void onGameEnd(String gameId) {
      // Logs the ended game's id with the lobby style, not through System.out.
      logStyled("#####" + gameId, "LOBBY_CHAT_STYLE");
   }
}
