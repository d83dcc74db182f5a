/*
 * Shows one player's hand history as a read-only, single-selection Swing table, with the last hand
 * of the list in the top row. The inner model reads hands from the HandHistory given to the
 * constructor on each call. It formats game number, player count and net small blinds as text, and
 * passes hole cards and board to HandCardRenderer as Hand objects. prepareRenderer colors each row
 * by the sign of that net result, using StatsPrefsDialog's colors, and the table repaints when
 * those color preferences change. Selection changes go to HandHistory.selectHand, and dispose must
 * be called to remove the preference listener that the constructor adds.
 */
package com.velravik.desktop.stats;

import com.biotools.meerkat.Hand;
import com.biotools.meerkat.util.PreferenceChangeEvent;
import com.biotools.meerkat.util.PreferenceChangeListener;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.betting.panel.CardView;
import com.velravik.desktop.ui.dialog.BuyInValidator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The table control used to display hand histories.
 */
public class HandHistoryTable extends JTable implements PreferenceChangeListener
{
	/**
	 * Static, so every table shares this one pattern; its text comes from Messages.
	 */
	protected static final DecimalFormat netFormat = new DecimalFormat(Messages.getString("Stats.HistoryTable.DecimalFormat")); //$NON-NLS-1$
	
	private static final boolean enabled = true;
	private HandHistoryTableModel model;
	/**
	 * Source of every row, and the receiver of selection changes.
	 */
	private HandHistory hands;
	private Vector columns = BuyInValidator.newVector();
	/**
	 * Read once in the constructor; when null, the hand's default seat is used in place of a named
	 * player.
	 */
	private String playerName;
	
	public class HandHistoryTableModel extends AbstractTableModel
	{
		private String [] columnNames = 
		{
			Messages.getString("Stats.HistoryTable.Game"), //$NON-NLS-1$
			Messages.getString("Stats.HistoryTable.Players"), //$NON-NLS-1$
			Messages.getString("Stats.HistoryTable.NetSB"), //$NON-NLS-1$
			Messages.getString("Stats.HistoryTable.Hand"), //$NON-NLS-1$
			Messages.getString("Stats.HistoryTable.Board"), //$NON-NLS-1$
		};
		
		public String getColumnName (int index)
		{
			return columnNames[index].toString();
		}
		
		public int getRowCount()
		{
			// Read on every call, so rows added to the list appear after refresh fires a data
			// change.
			return getHandList().size();
		}
		
		public int getColumnCount()
		{
			return columnNames.length;
		}

		/**
		 * Columns 0 to 2 become padded strings, for example game 1234 gives " #1234". Columns 3
		 * and 4 stay Hand objects for HandCardRenderer to draw.
		 */
		public Object getValueAt (int row, int col)
		{
			Hand2 h = getHand(row);
			
			switch (col)
			{
				case 0: return new String(" #"+h.getGameNumber());
				case 1: return new String(" "+h.getNumPlayers());
				case 2: return new String(HandHistoryTable.netFormat.format(getNetSb(h)) + " ");
				case 3: return getHoleCards(h); 
				case 4: return h.getBoard();
				default: return "";
			}
		}
		
		public Class getColumnClass (int col)
		{
			// The class is taken from row 0's value, so columns 0 to 2 report String and get the
			// default renderers.
			Object o = getValueAt(0, col);
			return o.getClass();
		}
		
		public boolean isCellEditable(int row, int col)
		{
			return false;
		}

		public void setValueAt(Object value, int row, int col)
		{
			fireTableCellUpdated(row, col);
		}
	}
	
	public class GameInfoRenderer implements TableCellRenderer
	{
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			// The cell value is expected to be a whole Hand2, not one of the model's formatted
			// strings.
			Hand2 h = (Hand2)value;
			JPanel panel = new JPanel(new GridLayout(2 , 1, 2, 2));
			panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			Object args1[] = { new Long(h.getGameNumber()) };
			JLabel gameNumber = new JLabel(Messages.format("Stats.HistoryTable.GameNumberPattern", args1)); //$NON-NLS-1$
			Object args2[] = { new Integer(h.getNumPlayers()) };
			JLabel numPlayers = new JLabel(Messages.format("Stats.HistoryTable.NumPlayersPattern", args2)); //$NON-NLS-1$
				
			panel.add(gameNumber);
			panel.add(numPlayers);
			
			double net = getNetSb(h);

			// The background set first is replaced by a color chosen from the sign of net: border
			// colors when the row is selected, plain colors otherwise. A net of exactly 0 uses the
			// neutral color.
			if (isSelected)
			{
				gameNumber.setForeground(table.getSelectionForeground());
				numPlayers.setForeground(table.getSelectionForeground());
				panel.setBackground(table.getSelectionBackground());

				if (net > 0) { panel.setBackground(StatsPrefsDialog.positiveBorderColor); }
				else if (net < 0) { panel.setBackground(StatsPrefsDialog.negativeBorderColor); }
				else { panel.setBackground(StatsPrefsDialog.neutralBorderColor); }
			}
			else
			{
				gameNumber.setForeground(table.getForeground());
				numPlayers.setForeground(table.getForeground());
				panel.setBackground(table.getBackground());

				if (net > 0) { panel.setBackground(StatsPrefsDialog.positiveColor); }
				else if (net < 0) { panel.setBackground(StatsPrefsDialog.negativeColor); }
				else { panel.setBackground(StatsPrefsDialog.neutralColor); }
			}
			
			return panel;
		}
	}
	
	public class HandCardRenderer implements TableCellRenderer
	{
		int cardCount;
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			// One row of cardCount equal slots, so the board and the hole cards each keep a fixed
			// layout however many cards are known.
			JPanel panel = new JPanel(new GridLayout(1 , cardCount, 2, 2));
			panel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
			
			Hand h = (Hand)value;
			if (h == null)
			{
				// a missing hand is drawn as empty slots
				h = new Hand();
			}
			
			for (int i=0; i<cardCount; i++)
			{
				// Missing cards are padded. A three-card board in a five-slot renderer gives three
				// CardViews followed by two empty rigid areas.
				if (i < h.size())
				{
					// getCard is called with positions that start at 1.
					panel.add(new CardView(h.getCard(i+1)));
				}
				else
				{
					panel.add(Box.createRigidArea(new Dimension(5, 5)));
				}
			}
			
			// prepareRenderer overrides this background later by the row's net result.
			if (isSelected)
			{
				panel.setForeground(table.getSelectionForeground());
				panel.setBackground(table.getSelectionBackground());
			}
			else
			{
				panel.setForeground(table.getForeground());
				panel.setBackground(table.getBackground());
			}
			
			return panel;
		}
		
		public HandCardRenderer(int cardCount)
		{
			this.cardCount = cardCount;
		}
	}
	
	public HandHistoryTable(HandHistory hands)
	{
		super();

		this.hands = hands;
		
		Messages.getPreferences().addPreferenceChangeListener(this);
		this.playerName = hands.getPlayerName();
		model = new HandHistoryTableModel();
		// The model must be set before getColumn(4) and getColumn(3), because the table builds its
		// columns from the model's column count.
		setModel(model);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		getTableHeader().setReorderingAllowed(false);

		// Column 4 - Board
		TableColumn col = getColumnModel().getColumn(4);
		col.setCellRenderer(new HandCardRenderer(5));
		// Width is fixed and resizing is off, so the five card slots keep one size. The hole-card
		// column below does the same for two slots.
		col.setMaxWidth(164); col.setMinWidth(164); col.setResizable(false);

		// Column 3 - Hole Cards
		col = getColumnModel().getColumn(3);
		col.setCellRenderer(new HandCardRenderer(2));
		col.setMaxWidth(71); col.setMinWidth(71); col.setResizable(false);
	
		// Column 2 - Net Money
		DefaultTableCellRenderer rend = new DefaultTableCellRenderer();
		rend.setHorizontalAlignment(SwingConstants.RIGHT);
		getColumnModel().getColumn(2).setCellRenderer(rend);
		
		setRowHeight(25);

		addMouseListener(new RowClickListener());
		
		getSelectionModel().addListSelectionListener(new SelectionListener());
		
		getTableHeader().addMouseListener(new HeaderClickListener());
	}
	
	public void preferenceChange(PreferenceChangeEvent prefEvt)
	{
		// Only the three result-color keys matter. The renderers read StatsPrefsDialog's colors
		// each time they paint, so a repaint is enough to show new colors.
		if( prefEvt.getKey() == "POSITIVE_COLOR" ||
			prefEvt.getKey() == "NEUTRAL_COLOR" ||
			prefEvt.getKey() == "NEGATIVE_COLOR" )
		{
			repaint();
		}
	}
	
	public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex)
	{
		// super runs first, so the background set here replaces whatever the renderer chose, in
		// every column.
		Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
		
		Hand2 hand = getHand(rowIndex);
		// A seat that is not in the hand gives 0.0, so that row gets the neutral color.
		double net = getNetSb(hand);
		
		// color the background for a won, lost or even hand
		if (getSelectedRow() == rowIndex)
		{
			// row is selected
			if (net > 0) c.setBackground(StatsPrefsDialog.positiveBorderColor);
			else if (net < 0) c.setBackground(StatsPrefsDialog.negativeBorderColor);
			else c.setBackground(StatsPrefsDialog.neutralBorderColor);
		}
		else
		{
			// row is not selected
			if (net > 0) c.setBackground(StatsPrefsDialog.positiveColor);
			else if (net < 0) c.setBackground(StatsPrefsDialog.negativeColor);
			else c.setBackground(StatsPrefsDialog.neutralColor);
		}
		
		return c;
	}
	
	class RowClickListener extends MouseAdapter
	{
		int lastRow = -1;
		
		public void mouseClicked(MouseEvent e)
		{
			int row = getSelectedRow();
			if (row == -1)
			{
				getSelectionModel().clearSelection();
				lastRow = -1;
			}
			else
			{
				lastRow = row;
			}
		}
	}
	
	public void onRowSelected(int index)
	{}
	
	class SelectionListener implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e)
		{
			// Events sent while the selection is still changing are skipped, so selectHand runs
			// once per finished change.
			if (e.getValueIsAdjusting()) return;
			ListSelectionModel lsm = (ListSelectionModel)e.getSource();

			if (!lsm.isSelectionEmpty())
			{
				// The table row index is passed on as it is. An empty selection sends -1.
				int index = lsm.getMinSelectionIndex();
				hands.selectHand(index);
			}
			else
			{
				hands.selectHand(-1);
			}
		}
	}
	
	class HeaderClickListener extends MouseAdapter
	{
		public void mouseClicked(MouseEvent e)
		{
			JTableHeader header = (JTableHeader)e.getSource();
			TableColumnModel columnModel = header.getColumnModel();
			int vColIndex = columnModel.getColumnIndexAtX(e.getX());
			TableColumn col = columnModel.getColumn(vColIndex);
			// The clicked x position gives a view column, which is mapped back to its model index.
			int mColIndex = col.getModelIndex();
			
			if (mColIndex != -1)
			{
				onRowSelected(mColIndex);
			}
		}
	}

	public Hand2 getSelectedHand()
	{
		return getHand(getSelectedRow());
	}
	
	public Hand2 getHand(int row)
	{
		// getSelectedRow returns -1 when no row is selected, so getSelectedHand then returns null.
		if (row < 0) return null;
		// Rows run backwards through the list. With 10 hands, row 0 maps to list index 9 and row 9
		// maps to index 0.
		Hand2 h = getHandList().get((getRowCount()-1)-row); // Maintain backwards sorting
		return h;
	}
	
	public HandList2 getHandList()
	{
		return hands.getHands();
	}

	public void refresh()
	{
		// Makes the table re-read the row count and every cell from the hand list.
		model.fireTableDataChanged();
	}

	/** Gets the hand of cards for the given hand and player. */
	private Hand getHoleCards(Hand2 h)
	{
		int i = -1;
		if (playerName == null)
		{
			i = h.getDefaultSeat();
		}
		else
		{
			i = h.getSeat(playerName);
		}
		
		// A null return is drawn by HandCardRenderer as empty slots.
		if (h.isPlayerInHand(i))
		{
			return h.getHoleCards(i);
		}
		else
		{
			return null;
		}
	}
	
	/** Gets the net sb of the given hand and player. */
	private double getNetSb(Hand2 h)
	{
		int i = -1;
		if (playerName == null)
		{
			i = h.getDefaultSeat();
		}
		else
		{
			i = h.getSeat(playerName);
		}
		
		if (h.isPlayerInHand(i))
		{
			return h.getNetSb(i);
		}
		else
		{
			return 0.0;
		}
	}
	
	public void dispose()
	{
		Messages.log("DISPOSE HAND HISTOY TABLE");
		// Without this call the preferences keep a reference to the table and keep sending it
		// events.
		Messages.getPreferences().removePreferenceChangeListener(this);
	}
}
