/*
 * Lays out a ring-game form: a blind-level combo with a disabled house-rake checkbox, a RakePanel
 * and a TableOptionsPanel, stacked in a column centred by glue. Choosing a blind level pushes its
 * small and big blind into the RakePanel through the combo's listener, so the rake panel follows
 * the selection. buildRingSettings loads a limit or no-limit CashBlinds template from the ring
 * directory, overwrites its blinds, timeouts, seats, rate and rake flag with the current control
 * values, and returns the result as settings XML. Components are created on first use by their
 * getters.
 */
package com.calrevia.admin.ui.settings;

import com.biotools.meerkat.Action;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.tournament.CashBlinds;
import com.velravik.desktop.tournament.TournamentStructure;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

/**
 * Ring game settings panel. 
 */
public class RingGameSettingsPanel extends JPanel {
	private JComboBox blindCombo;  
	private JCheckBox houseRakeBox;
	
	private RakePanel rakePanel;
	private TableOptionsPanel extraOptions;

    /**
     * One small/big blind pair; toString formats both amounts through a message pattern, which is
     * the text the combo shows.
     */
    public class BlindLevel {    
        public double smallBlind;
        public double bigBlind;

        public String toString() {
            String pattern = Messages.format("RingRoomPanel.SmallBlindBigBlindValuePattern",new Object[]{Action.formatCash(smallBlind),Action.formatCash(bigBlind)});
            return pattern;
        }
        public BlindLevel(double smallBlind, double bigBlind) {
            this.smallBlind=smallBlind;
            this.bigBlind=bigBlind;
        }
    };	
	/**
	 * Ordered from smallest to largest; index 3 (1/2) is the default selection set in
	 * getBlindCombo.
	 */
	protected BlindLevel[] blindLevels = new BlindLevel[]{  
            new BlindLevel(0.05,0.1),
            new BlindLevel(0.25,0.5),
            new BlindLevel(0.5,1),
	        new BlindLevel(1,2),
	        new BlindLevel(1,3),
	        new BlindLevel(2,4),
	        new BlindLevel(2,5),
	        new BlindLevel(5,10),
            new BlindLevel(10,15),
	        new BlindLevel(10,20),
	        new BlindLevel(15,25),
	        new BlindLevel(15,30),
	        new BlindLevel(20,40),
	        new BlindLevel(25,50),
	        new BlindLevel(50,100),
	        new BlindLevel(100,200),
	        new BlindLevel(200,400),
	        new BlindLevel(250,500),
	        new BlindLevel(300,600),	        
	        new BlindLevel(500,1000)
	
			};

	public RingGameSettingsPanel() {
		super();		
		
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED),Messages.getString("RingRoomPanel.RingGameSettingsTitle")),BorderFactory.createEmptyBorder(6,6,6,6)));		

		add(Box.createHorizontalGlue());
		// Building the blind panel creates the combo first; its default selection fires the
		// listener, which creates the RakePanel before it is added below.
		add(buildSettingsPanel());
		add(Box.createHorizontalGlue());		
		
	}
	
	private JPanel buildSettingsPanel() {
		final JPanel settingsPanel=new JPanel();
		settingsPanel.setLayout(new BoxLayout(settingsPanel,BoxLayout.Y_AXIS));
		settingsPanel.add(createBlindPanel());
		settingsPanel.add(getRakePanel());
		settingsPanel.add(getExtraOptions());
		return settingsPanel;
	}
	
	private JPanel createPreviewPanel() {
		final JPanel preview = new JPanel();
		preview.setPreferredSize(new Dimension(150,150));		
		return preview; 
	}
	
	private JPanel createBlindPanel() {
		final JPanel blinds = new JPanel();
		blinds.setLayout(new BoxLayout(blinds,BoxLayout.X_AXIS));
		blinds.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Messages.getString("RingRoomPanel.SmallBlindBigBlindTitle")),BorderFactory.createEmptyBorder(8,8,8,8)));
		blinds.add(createBlindGridPanel());
		blinds.add(Box.createHorizontalStrut(10));
		blinds.add(getHouseRakeBox());		
		return blinds;
	}

    private JPanel createBlindGridPanel() {
        // Zero rows and one column lets the grid take any number of stacked rows.
        final JPanel gridPanel = new JPanel(new GridLayout(0, 1, 5, 5));
        gridPanel.add(getBlindCombo());
        return gridPanel;
    }


    private RakePanel getRakePanel() {
        if (rakePanel == null) {
            rakePanel = new RakePanel();
            // The blinds come from the combo's current selection, so creating the rake panel also
            // creates the combo if it does not exist yet.
            BlindLevel level = getSelectedBlindLevel();
            rakePanel.setBlinds(level.smallBlind, level.bigBlind);
        }
        return rakePanel;
    }

	public JComboBox getBlindCombo() {
		if (blindCombo == null) {
			DefaultComboBoxModel model = new DefaultComboBoxModel(blindLevels);
			// Copies the chosen level's blinds into the rake panel each time the combo fires an
			// action.
			class SelectionListener implements ActionListener {
				public void actionPerformed(ActionEvent e) {
					BlindLevel i = (BlindLevel)blindCombo.getSelectedItem();
					getRakePanel().setBlinds(i.smallBlind, i.bigBlind);
				}
			} 
						
			blindCombo = new JComboBox(model);
			blindCombo.addActionListener(new SelectionListener());
			// The listener is already attached, so this selection of 1/2 immediately runs it and
			// sets the rake panel's blinds.
			blindCombo.setSelectedIndex(3);
		}
		return blindCombo;
	}
	
	public BlindLevel getSelectedBlindLevel() {
		return (BlindLevel)getBlindCombo().getSelectedItem();
	}

	public JCheckBox getHouseRakeBox() {
		if (houseRakeBox == null) {
			houseRakeBox = new JCheckBox(Messages.getString("RingRoomPanel.HouseRake"),true);
			// Disabled and checked, so the user cannot toggle it; it stays checked unless code
			// changes it through this public getter.
			houseRakeBox.setEnabled(false);
		}
		return houseRakeBox;
	}
	
	public TableOptionsPanel getExtraOptions() {
		if (extraOptions == null) {
			extraOptions = new TableOptionsPanel(); 
		}
		return extraOptions;
	}
 
	/**
	 * Loads the template chosen by limit, overwrites its fields from the controls and returns the
	 * XML; recreation is passed straight into setRecreationMode.
	 */
	public String buildRingSettings(boolean limit, boolean recreation) {
		CashBlinds game = loadRingSettings(limit);
		
		BlindLevel level = (BlindLevel)getBlindCombo().getSelectedItem();
		int timeout = getExtraOptions().getUnregPlayerTimeouts();
		int maxActions = getExtraOptions().getPlayerTimeouts();
		// Seats and rate are converted through Double and truncated toward zero by intValue, so a
		// value of 2.9 becomes 2.
		int seats = new Double(getRakePanel().getSeats()).intValue(); 
		int rate = new Double(getRakePanel().getRate()).intValue();
		boolean useHouseFee = getHouseRakeBox().isSelected();		
		game.setRecreationMode(recreation);
		game.setBlinds(level.smallBlind, level.bigBlind);
		game.setTimeout(timeout);
		game.setMaxActions(maxActions);
		// The same seat count is set both as seats and as table seats.
		game.setSeats(seats);
		game.setRate(rate);
		game.setTableSeats(seats);
		game.setHouseRake(useHouseFee);
		return game.toSettingsXml();                                                     
	}

	// Loads the limit or no-limit ring game template
	private CashBlinds loadRingSettings(boolean limit) {		
		// A limit game reads RingL.xml, otherwise RingNL.xml, from the ring directory.
		final File rs = new File(Messages.getRingDir(), limit?"RingL.xml":"RingNL.xml");
		// The loaded structure is cast to CashBlinds, so a template of another type makes this
		// throw ClassCastException.
		return (CashBlinds)TournamentStructure.load(rs);
	}

 
}
