/*
 * Builds a Swing panel that runs repeated Texas Hold'em hands between seated computer opponents
 * and shows the results. The seat panels on the left call back into seatOpponent and clearSeat to
 * fill or empty the shared Seat table, and each change also rebuilds the button-seat choices.
 * Pressing Simulate starts a low-priority background thread that plays the chosen number of hands
 * through the table. After each hand it adds every seat's net gain to that seat's running total
 * and plots the total on the chart. The panel is registered as a GameObserver of the table, so
 * actions, boards, showdowns and wins are written to the console tab as the table reports them.
 */
package com.velravik.desktop.simulator;

import com.biotools.meerkat.Action;
import com.biotools.meerkat.Card;
import com.biotools.meerkat.Deck;
import com.biotools.meerkat.GameInfo;
import com.biotools.meerkat.GameObserver;
import com.biotools.meerkat.Player;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.game.HandState;
import com.velravik.desktop.game.Seat;
import com.velravik.desktop.opponents.Opponent;
import com.velravik.desktop.ui.chart.ChartBase;
import com.velravik.desktop.ui.chart.DataSeries;
import com.velravik.desktop.ui.common.LogPanel;
import com.velravik.desktop.util.Logger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

public class SimulatorPanel extends JPanel implements GameObserver {
  /**
   * Sizes seatPanels and bounds every seat loop, so seat numbers run from 0 to 9.
   */
  private static final int SEAT_COUNT = 10;
  private static final String LIMIT = "Limit";
  private static final String NO_LIMIT = "No-Limit";

  /**
   * Each entry is parsed with Integer.parseInt in runSimulation, so every option must be a plain
   * decimal integer.
   */
  private static final String ITERATION_OPTIONS[] =
    {"1", "10", "100", "1000", "10000", "100000", "1000000"};

  private static final String LIMIT_OPTIONS[] = {LIMIT, NO_LIMIT};

  /**
   * Indexed by seat number when a chart series is created, so it needs at least SEAT_COUNT
   * entries.
   */
  private static final Color SEAT_COLORS[] = {
      Color.red, Color.blue, Color.green, Color.orange, Color.cyan, Color.magenta, Color.pink, Color.yellow, Color.gray,
      Color.black};

  /**
   * Filled in createSeatPanels so that the array index equals the seat number used by the table.
   */
  private SeatPanel[] seatPanels = new SeatPanel[SEAT_COUNT];

  /**
   * Holds the seating, the players and the HandState that getGameSettings returns; every game
   * operation here goes through it.
   */
  private Seat table = new Seat();
  private Deck deck = new Deck();
  /**
   * Volatile because the Stop button sets it on the event thread while the simulation thread reads
   * it before each hand.
   */
  private volatile boolean stopRequested;
  private LogPanel console;
  private JButton simulateButton = new JButton("Simulate");

  private JButton stopButton = new JButton(new ImageIcon(Messages.getFile("pix/Stop24.gif").getPath()));
  private JProgressBar progressBar = new JProgressBar();
  private JComboBox iterationsBox = new JComboBox(ITERATION_OPTIONS);

  private JButton resetButton = new JButton("Reset");
  private JButton foldButton = new JButton("Fold");
  private JButton checkCallButton = new JButton("Check/Call");
  private JButton betRaiseButton = new JButton("Bet/Raise");

  /**
   * One panel per community card, all built on the same deck.
   */
  private BoardPanel[] boardPanel = new BoardPanel[5];
  private ChartBase resultsGraph = new ChartBase();

  private JComboBox limitBox = new JComboBox(LIMIT_OPTIONS);
  private JComboBox buttonSeatBox = new JComboBox();

  /**
   * Starts with a blank " " entry followed by the Opponent objects for the current limit mode.
   * getOpponents returns this same Vector, so callers see later reloads.
   */
  private Vector opponents = new Vector();

  /**
   * Stays null until getFrame creates it lazily.
   */
  private JFrame frame;

  /**
   * The opponent list is filled before the seat panels, which receive this panel, are built. The
   * panel registers as the table's observer and marks the hand state as simulated before any hand
   * can run.
   */
  public SimulatorPanel() {

    reloadOpponents();
    table.addGameObserver(this);
    getGameSettings().setStakes(1.0, 2.0, 4.0);
    getGameSettings().setSimulated(true);

    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

    add(createSeatPanels());
    add(createRightPanel());
  }

  private JPanel createRightPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

    JTabbedPane tabbedPane = new JTabbedPane();
    tabbedPane.add("Console", createConsolePanel());
    tabbedPane.add("Graph", createGraphPanel());

    // From top to bottom: board cards, controls, glue that pushes the tabs down, the tabs, and the
    // simulate row.
    panel.add(createTablePanel());
    panel.add(Box.createVerticalStrut(10));
    panel.add(createButtonPanel());
    panel.add(Box.createVerticalStrut(10));
    panel.add(Box.createVerticalGlue());
    panel.add(tabbedPane);
    panel.add(Box.createVerticalStrut(5));
    panel.add(createBottomPanel());

    return panel;
  }

  private JPanel createHeaderPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

    JLabel pic = new JLabel(new ImageIcon("data/pix/flask6.gif"));
    JLabel msg = new JLabel("Texas Hold'em Simulator");
    msg.setFont(new Font("Arial", Font.BOLD, 16));

    panel.add(Box.createHorizontalGlue());
    panel.add(pic);
    panel.add(Box.createHorizontalStrut(10));
    panel.add(msg);
    panel.add(Box.createHorizontalGlue());
    return panel;
  }

  private JPanel createConsolePanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());

    // The observer callbacks write to this field, so it has to exist before the first game event;
    // the constructor builds it through createRightPanel.
    console = new LogPanel(new Dimension(250, 200));
    panel.add(console, BorderLayout.CENTER);

    return panel;
  }

  private JPanel createGraphPanel() {
    JPanel panel = new JPanel(new BorderLayout());

    resultsGraph.setMinimumSize(new Dimension(250, 250));

    resultsGraph.setTitle("Simulation Results");
    resultsGraph.setYLabel("Small Bets Won");
    resultsGraph.setXLabel("Hands Played");
    resultsGraph.setShowLegend(true);

    panel.add(resultsGraph, BorderLayout.CENTER);
    return panel;
  }

  private JPanel createSeatPanels() {
    JPanel panel = new JPanel();
    // Ten rows in one column, one row per seat.
    panel.setLayout(new GridLayout(10, 1, 2, 2));

    for (int i = 0; i < SEAT_COUNT; i++) {
      seatPanels[i] = new SeatPanel(this, i);
      panel.add(seatPanels[i]);
    }

    return panel;
  }

  private JPanel createTablePanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

    ImageIcon pic = new ImageIcon("data/pix/flask6.gif");
    panel.add(Box.createHorizontalStrut(3));
    panel.add(new JLabel(pic));
    panel.add(Box.createHorizontalGlue());
    panel.add(Box.createHorizontalStrut(3));

    for (int i = 0; i < 5; i++) {
      boardPanel[i] = new BoardPanel(deck, frame);
      boardPanel[i].clear();
      panel.add(boardPanel[i]);
      panel.add(Box.createHorizontalStrut(3));
    }

    panel.add(Box.createHorizontalGlue());
    panel.add(new JLabel(pic));
    panel.add(Box.createHorizontalStrut(3));

    return panel;
  }

  private JPanel createButtonPanel() {
    resetButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
      }
    });

    foldButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
      }
    });

    checkCallButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
      }
    });

    betRaiseButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
      }
    });

    // Switching mode first sets the no-limit flag, because reloadOpponents filters on isNoLimit,
    // which reads that flag. Every seat is then emptied and its panel reset, since the seated
    // players were picked from the previous mode's list.
    limitBox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent itemEvent) {
        table.getHandState().setNoLimit(limitBox.getSelectedItem() == "No-Limit");
        reloadOpponents();
        for (int i = 0; i < SEAT_COUNT; i++) {
          clearSeat(i);
          seatPanels[i].reset();
        }
      }
    });

    JPanel panel = new JPanel();
    // The blank labels fill the third cell of the first two rows, which keeps Fold, Check/Call and
    // Bet/Raise together on the third row.
    panel.setLayout(new GridLayout(3, 3, 4, 4));
    panel.add(limitBox);
    panel.add(resetButton);
    panel.add(new JLabel(""));
    panel.add(new JLabel("Button:", SwingConstants.RIGHT));
    panel.add(buttonSeatBox);
    panel.add(new JLabel(""));
    panel.add(foldButton);
    panel.add(checkCallButton);
    panel.add(betRaiseButton);

    return panel;
  }

  private JPanel createBottomPanel() {
    simulateButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        startSimulation();
      }
    });

    progressBar.setStringPainted(true);
    // A placeholder maximum; runSimulation replaces it with the selected hand count.
    progressBar.setMaximum(Integer.MAX_VALUE);

    stopButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        // Only raises the flag, so the hand in progress finishes and the loop stops before the
        // next one.
        stopRequested = true;
      }
    });
    // The margin and border are stripped so that only the icon shows. The button stays disabled
    // until a run starts.
    stopButton.setMargin(new Insets(0, 0, 0, 0));
    stopButton.setEnabled(false);
    stopButton.setBorder(BorderFactory.createEmptyBorder());
    stopButton.setBorderPainted(false);

    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    panel.add(simulateButton);
    panel.add(Box.createHorizontalStrut(6));
    panel.add(iterationsBox);
    panel.add(Box.createHorizontalStrut(6));
    panel.add(progressBar);
    panel.add(Box.createHorizontalStrut(6));
    panel.add(stopButton);

    return panel;
  }

  public Vector getOpponents() {
    return opponents;
  }

  /**
   * Rebuilds the list in place: the blank entry first, then each Opponent from Opponent.getAll
   * whose isNoLimit matches the table's mode. In Limit mode, for example, only limit opponents are
   * added.
   */
  private void reloadOpponents() {
    opponents.clear();
    opponents.add(" ");

    ArrayList opp = Opponent.getAll();
    for (int i = 0; i < opp.size(); i++) {
      Opponent op = (Opponent) opp.get(i);
      if (op.isNoLimit() == isNoLimit()) {
        opponents.add(op);
      }
    }
  }

  /**
   * Runs on its own thread at minimum priority, so the event thread stays free to handle the Stop
   * button during long runs.
   */
  private void startSimulation() {
    Runnable runnable = new Runnable() {
      public void run() {
        runSimulation();
      }
    };
    Thread thread = new Thread(runnable, "Simulator");
    thread.setPriority(Thread.MIN_PRIORITY);
    thread.start();
  }

  private void runSimulation() {
    // Selecting "1000", for example, gives 1000 hands and a progress maximum of 1000.
    int handsToRun = Integer.parseInt((String) iterationsBox.getSelectedItem());

    simulateButton.setEnabled(false);
    stopButton.setEnabled(true);
    progressBar.setMaximum(handsToRun);
    stopRequested = false;

    // Each run starts fresh: the totals are zeroed, and every occupied seat gets a series that is
    // named after its player and starts at (0, 0). playHand later finds these series by that same
    // name.
    resultsGraph.clearSeries();
    for (int i = 0; i < SEAT_COUNT; i++) {
      if (table.isSeated(i)) {
        seatPanels[i].setTotal(0.0);
        DataSeries ds = new DataSeries(table.getPlayerName(i), SEAT_COLORS[i]);
        ds.addPoint(0.0, 0.0);
        resultsGraph.addSeries(ds);
      }
    }

    // Hands are numbered from 1, so the hand number doubles as the chart's x coordinate. The stop
    // flag is checked before each hand.
    for (int i = 1; i <= handsToRun; i++) {
      if (stopRequested) {
        break;
      }

      playHand(i);
      progressBar.setValue(i + 1);
      updateSeatBankrolls();
    }
    // Refreshes the labels once more after the loop ends, whether the run finished or was stopped.
    updateSeatBankrolls();

    // Puts the controls back into their idle state.
    simulateButton.setEnabled(true);
    stopButton.setEnabled(false);
    progressBar.setValue(0);
  }

  /**
   * Plays one hand, then adds each seated player's net gain to that seat's total and plots the new
   * total at x = iteration. For example, a total of 3.0 and a gain of -2.0 give 1.0, plotted at
   * (iteration, 1.0). If the name lookup finds no series, the point is skipped but the total is
   * still updated.
   */
  private void playHand(int iteration) {
    table.playHand();
    // update seat panels with net gains from this hand.
    for (int seat = 0; seat < SEAT_COUNT; seat++) {
      if (table.isSeated(seat)) {
        double settings = table.getPlayerState(seat).getNetGain();
        seatPanels[seat].setTotal(seatPanels[seat].getTotal() + settings);

        DataSeries ds = resultsGraph.findSeries(table.getPlayerName(seat));
        if (ds != null) {
          ds.addPoint(iteration, seatPanels[seat].getTotal());
        }
      }
    }

    // Recomputes the chart range only after every seat's point for this hand has been added.
    resultsGraph.updateBounds();
  }

  /**
   * Reads the flag on the table's hand state, which the limit box listener sets.
   */
  public boolean isNoLimit() {
    return getGameSettings().isNoLimit();
  }

  /**
   * Removes the player and then rebuilds the button choices, so the removed name disappears from
   * the box.
   */
  protected void clearSeat(int seat) {
    table.removePlayer(seat);
    refreshSeatChoices();
  }

  /**
   * Shows each occupied seat's name and current bankroll on two HTML lines.
   */
  private void updateSeatBankrolls() {
    for (int i = 0; i < SEAT_COUNT; i++) {
      if (table.isSeated(i)) {
        seatPanels[i].setLabel("<html>" + table.getPlayerState(i).getName() + "<br>$" +
            table.getPlayerState(i).getBankRoll() + "</html>");
      }
    }
  }

  /**
   * The seat number is appended to the name, so two copies of the same opponent get distinct names
   * such as "Name-3" and "Name-7". This matters because the chart series and the button box both
   * look players up by name. If the factory returns null, the seat stays empty, but the choices
   * are refreshed anyway.
   */
  protected void seatOpponent(Opponent opponent, int seatNumber) {
    Player player = Opponent.getPlayerFactory().createPlayer(opponent.getPlayerClass());
    if (player != null) {
      table.addPlayer(seatNumber, opponent.getName() + "-" + seatNumber, player);
      table.getPlayerState(seatNumber).setBankRoll(10000.0);
    }
    refreshSeatChoices();
  }

  private HandState getGameSettings() {
    return table.getHandState();
  }

  /**
   * Rebuilt from scratch with the names of occupied seats in seat order. The new model replaces
   * the old one, so any earlier selection is dropped.
   */
  private void refreshSeatChoices() {
    Vector seatChoices = new Vector();
    for (int i = 0; i < SEAT_COUNT; i++) {
      if (table.isSeated(i)) {
        seatChoices.add(table.getPlayerName(i));
      }
    }

    buttonSeatBox.setModel(new DefaultComboBoxModel(seatChoices));
  }

  public void gameStartEvent(GameInfo gameInfo) {
    // select the player on the dealer button.
    int buttonSeat = gameInfo.getButtonSeat();
    // The box holds player names, so the selection is made by the name at the button seat.
    buttonSeatBox.setSelectedItem(table.getPlayerName(buttonSeat));

    console.appendBold("\n---------------------\n");
  }

  public void gameOverEvent() {
  }

  public void actionEvent(int seat, Action action) {
    String playerName = getGameSettings().getPlayerName(seat);
    // Names are padded to 16 characters so the actions line up in the console.
    console.appendRegular("[" + table.getSeatLabel(seat) + "] " + Logger.pad(playerName, 16) + " " + action + "\n");
  }

  public void stageEvent(int stage) {
    // the board is printed for every stage after the preflop.
    if (stage != 0) {
      console.appendBold(getGameSettings().getBoard().toString() + "\n");
    }
  }

  public void showdownEvent(int seat, Card card1, Card card2) {
    String playerName = getGameSettings().getPlayerName(seat);
    console.appendRegular(playerName + " shows " + card1 + "-" + card2 + "\n");
  }

  public void winEvent(int seat, double amountWon, String handRank) {
    String playerName = getGameSettings().getPlayerName(seat);
    // A null hand rank leaves out the "with" clause entirely.
    console.appendRegular(playerName + " wins $" + amountWon +
        (handRank != null ? (" with " + handRank) : "") + "\n");
  }

  public void gameStateChanged() {
  }

  public void dealHoleCardsEvent() {
  }

  protected Deck getDeck() {
    return deck;
  }

  /**
   * Created on first use; the frame takes this panel as its content.
   */
  protected JFrame getFrame() {
    if (frame == null) {
      createFrame();
    }
    return frame;
  }

  private void createFrame() {
    frame = new JFrame("Simulator");
    frame.setIconImage(Messages.APP_ICON);
    frame.getContentPane().add(this);
    // Packing sizes the frame to the panels' preferred sizes. Closing the frame exits the
    // application.
    frame.pack();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
  }

  public void showFrame() {
    getFrame().setVisible(true);
  }

  public void hideFrame() {
    // Does nothing if the frame was never created, instead of creating one just to hide it.
    if (frame != null) {
      frame.setVisible(false);
    }
  }
}
