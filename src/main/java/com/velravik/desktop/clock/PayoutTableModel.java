package com.velravik.desktop.clock;

import com.biotools.meerkat.Action;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.tournament.PayoutSpot;
import com.velravik.desktop.util.ErrorReportFrame;
import com.velravik.desktop.util.Logger;
import com.velravik.desktop.util.XmlNode;

import java.awt.Color;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Model for payout table editor.
 *
 * Each row stores either a percent of the prize pool or a gross amount,
 * depending on its type.  The other column is derived from the prize pool.
 */

public class PayoutTableModel
    extends AbstractTableModel
{
  /**
   * Running totals may exceed the limit by up to 0.001 before a row is flagged, so rounding in
   * sums such as 33.3 + 33.3 + 33.4 is not reported as an error.
   */
  private static final double TOLERANCE = 0.001;

  List rows = new ArrayList();
  /**
   * -1 means no prize pool is known. Every test treats a pool of zero or less the same way:
   * derived columns stay blank and gross limits fall back to zero.
   */
  double prizePool = -1;
  /**
   * This is a running sum of getCount() * percent over all rows. Every add, remove and edit
   * adjusts it by a delta, so any new mutation path must do the same.
   */
  double allocated = 0;

    public static final int TYPE_PERCENT = 0;
    public static final int TYPE_GROSS   = 1;
    /**
     * These are negative so that colorFor can index COLORS by negating them: UNDER maps to 2
     * (green) and OVER maps to 3 (red).
     */
    public static final int STATUS_UNDER  = -2;
    public static final int STATUS_OVER   = -3;

  /**
   * Clear all (derived) calculated quantities.
   */
  private void clearRows()
  {
    // Status and errorRow are reset here because recomputeStatus returns early on an empty list
    // and would otherwise leave the old values in place.
    rows = new ArrayList();
    prizePool = -1;
    allocated = 0;
    status = 0;
    errorRow = 0;
  }

  public void removeLastRow()
  {
    // On an empty model this passes -1, which removeRow ignores.
    removeRow(getRowCount() - 1);
  }

  public void refreshRows()
  {
  }

  /**
   * The Add button adds a single row at a time.
   */
  public void addNextRow()
  {
    if (getRows() == null) rows = new ArrayList();
    if (getRows().size() == 0) {
    /*
     * If no rows: add a single row with start=1, end=1, percent=100;
     * then recalc the status.
     */
      getRows().add(new PayoutSpot(1, 1, 100.0, TYPE_PERCENT));
      allocated = allocated + 100.0;
      recomputeStatus();
      fireTableRowsInserted(getRows().size() - 1, getRows().size() - 1);
    } else {
    /*
     * Grab the last row from the row set and look at its type.
     */
      PayoutSpot row = (PayoutSpot) getRows().get(getRows().size() - 1);
      double percentleft = -1;
    /*
     * We process the percentages left in 2 different ways, depending
     * on what the last row's percentage means.
     */
      double percent = 0;
      // The new row copies the last row's type. For example, rows of 60 and 40 percent leave 0
      // remaining, so the new row gets 0. Rows of 40 and 20 leave 40, which is then clamped to the
      // last row's 20.
      int type = row.getType();
      switch (type) {
        case TYPE_PERCENT:
          percent = 100.0 - allocated;
          break;
        default:
          // A gross row with no pool gets 0, because there is no amount to take a remainder from.
          if (prizePool <= 0) percent = 0.0;
          else percent = prizePool - allocated;
          break;
      }
    /*
     * The tentative new percentage must be less than or equal to the
     * last row's percentage.
     */
      if (percent > row.getPercent()) percent = row.getPercent();
    /*
     * Nor can the new percentage be less than 0.
     */
      if (percent < 0.0) percent = 0.0;
    /*
     * Now we have the new row's percent value.  Add the row to the
     * table, then update the summary information, then refresh the
     * display.
     */
      getRows().add(new PayoutSpot(row.getEnd() + 1,
                                   row.getEnd() + 1,
                                   percent, type));
      allocated = allocated + percent;
      recomputeStatus();
      fireTableRowsInserted(getRows().size() - 1, getRows().size() - 1);
    }
  }

  public void addRow(PayoutSpot row)
  {
    if( row == null ) return;
    // A new spot is stored, so later edits through setValueAt do not change the caller's object.
    getRows().add(new PayoutSpot(row.getStart(),row.getEnd(),row.getPercent(),row.getType()));
    // Each row contributes its value scaled by getCount(). For example, a count of 3 at 10 adds
    // 30.
    allocated = allocated + row.getCount() * row.getPercent();
    recomputeStatus();
    fireTableRowsInserted(getRows().size() - 1, getRows().size() - 1);
  }


  /**
   * Remove one row from the model.
   *
   * @param row the row to remove
   */
  protected void removeRow(int row)
  {
    List theRows = getRows();
    if (theRows == null) return;
    if (row < 0 || row >= theRows.size()) return;
    PayoutSpot theRow = (PayoutSpot) theRows.get(row);
    if (theRow == null) return;
    // This subtracts the same contribution addRow added. It must be read before the row is
    // removed.
    allocated = allocated - theRow.getCount() * theRow.getPercent();
    theRows.remove(row);
    recomputeStatus();
    fireTableRowsDeleted(row, row);
  }

  /**
   * Resize the rows of the model to have the given number.
   *
   * @param size the desired number of rows
   * @param prizePool the new prize pool
   */
  public void resizeRows(int size, double prizePool)
  {
    // The pool is set before rows are added so that addNextRow computes gross remainders against
    // the new pool.
    this.prizePool = prizePool;
    int rowsNeeded;
    if (size > getRows().size()) {
      rowsNeeded = size - getRows().size();
      for (int i = 0; i < rowsNeeded; i++) {
        addNextRow();
      }
    } else if (size < getRows().size()) {
      rowsNeeded = getRows().size() - size;
      for (int i = 0; i < rowsNeeded; i++) {
        removeLastRow();
      }
    }

    // A full refresh is needed because a pool change alters the derived column of rows that were
    // not added or removed.
    fireTableDataChanged();
  }


 /* We compute and store the error status and the row at which
  * we detected the error.  This saves the effort of re-testing
  * every field each time we get a request to paint a cell.
  * We recompute the status each time the content of any field
  * changes.
  *
  * @see #recomputeStatus()
  */

  int status = 0;
  int errorRow = 0;

 /**
  * Recompute the status of this model, in response to changed
  * contents.
  */
  private void recomputeStatus()
  {
    List theRows = getRows();
    // An empty list keeps the previous status and errorRow.
    if (theRows.size() == 0) return;
    double limit = 0.0;
  /*
   * Find current pot limit.  It always starts from zero.  It
   * can be either 100% or the actual prize pool.
   */
    if (((PayoutSpot) theRows.get(0)).getType() == TYPE_PERCENT) {
      limit = 100.0;
    } else if (prizePool > 0) {
      limit = prizePool;
    }
  /*
   * Start with zero error row. If we never set it, there
   * were no errors.
   */
    status = 0;
    errorRow = 0;
  /*
   * Process all the rows, stop at first error.  As we accumulate, we
   * compare the running total with a single pot limit.
   */
    if (status == 0) {
      double sum = 0.0;
      for (int i = 0; i < theRows.size(); i++) {
        PayoutSpot row = (PayoutSpot) theRows.get(i);
        sum = sum + row.getCount() * row.getPercent();
        // The comparison is written negated so that a NaN sum also counts as over.
        if (!(sum <= limit + TOLERANCE)) {
          status = STATUS_OVER;
          errorRow = i;
          break;
        }
      }
      // The under test uses allocated, which weights rows by getCount() just as the sum above does.
      if (status == 0 && allocated < limit - TOLERANCE) status = STATUS_UNDER;
    }
  }

  private List getRows()
  {
    return rows;
  }

    /**
     * Get the top level XmlNode representing the spec XML.
     * @return the top level XmlNode representing the spec XML.
     */
    public XmlNode buildXml()
    {
        XmlNode node = new XmlNode(TABLE_NAME);
        List rows = getRows();
        Iterator iter = rows.iterator();
        while( iter.hasNext() )
        {
            PayoutSpot point = (PayoutSpot) iter.next();
            node.addChild(point.toXml());
        }

        return node;
    }

    public static PayoutTableModel fromXml(String xml)
    {
        PayoutTableModel model = new PayoutTableModel();
        // Null or empty input returns an empty model without invoking the parser.
        if( xml == null || xml.length() == 0 ) return model;

        model.parseXml(xml);
        return model;
  }

  public void parseXml(String xml)
  {
    DocumentBuilder builder = null;
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Do not resolve external entities or DTDs
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException ex) {
    }
    // Together with the features above, this keeps entity and DTD references from being expanded.
    // If the parser rejects any of those features, parsing continues without them.
    factory.setExpandEntityReferences(false);
    try {
      builder = factory.newDocumentBuilder();
    } catch (ParserConfigurationException ex) {
      String report = Messages.get("TournamentClock.PayoutTableModel.ErrorCouldNotMakeXML");
      ErrorReportFrame.reportError(report,ex);
    }
    Document doc = null;
    try {
      synchronized (builder) {
        StringReader reader = new StringReader(xml);
        doc = builder.parse(new InputSource(reader));
      }
    } catch (Exception ex) {
    }
    // Unparseable input returns here, before clearRows, so the existing rows survive.
    if (doc == null) return;
    Element root = doc.getDocumentElement();
    if (root == null) return;
    clearRows();
    // This matches elements at any depth, in document order, and adds them as rows in that order.
    NodeList pointNodes = root.getElementsByTagName("payout_by_finish");
    for (int i = 0; i < pointNodes.getLength(); i++) {
  // Note that this has the unpleasant side-effect of adding
  // rows to the model one at a time, and refreshing everything
  // each time we add.  This is worthwhile, because we will
  // be catching any inconsistencies that appear, and there
  // typically won't ever be many rows in any event.
      addRow(PayoutSpot.fromElement((Element) pointNodes.item(i)));
    }

  }

  public int getRowCount()
  {
    List theRows = getRows();
    if (theRows == null) return 0;
    return theRows.size();
  }

  public int getColumnCount()
  {
    return COLUMN_GROSS + 1;
  }

  public String getColumnName(int col)
  {
    if (col == COLUMN_FINISH) {
      return Messages.get("TournamentClock.PayoutTableModel.Finish");
    } else if (col == COLUMN_PERCENT) {
      return Messages.get("TournamentClock.PayoutTableModel.PercentPrizePool");
    } else if (col == COLUMN_GROSS) {
      return Messages.get("TournamentClock.PayoutTableModel.GrossPayout");
    } else {
      return "";
    }
  }

  public Class getColumnClass(int col)
  {
    // The value columns return preformatted strings, so only the finish column is numeric.
    if (col == COLUMN_FINISH) return Integer.class;
    return String.class;
  }

  public Object getValueAt(int row, int col)
  {
    List theRows = getRows();
    PayoutSpot point = null;
    if (theRows != null) point = (PayoutSpot) theRows.get(row);
    double pct;
    switch (col) {
    case COLUMN_FINISH:
      if (point != null) {
        return point.getStart();
      } else {
        return "";
      }
    // The stored value is a percent for percent rows and a cash amount for gross rows; the other
    // column is derived. With a pool of 2000, a gross 500 shows 25.0, and a 25 percent row shows
    // 500.
    case COLUMN_PERCENT:
      if (point != null) {
        if (point.getType() == TYPE_GROSS) {
          if (prizePool > 0.0) {
            pct = point.getPercent() / prizePool * 100.0;
            return Logger.round(pct, 1);
          } else {
            return "";
          }
        } else {
          return Logger.round(point.getPercent(), 1);
        }
      } else {
        return "";
      }
    case COLUMN_GROSS:
      if (point != null) {
        if (point.getType() == TYPE_PERCENT) {
          if (prizePool > 0.0) {
            return Action.formatCash(point.getPercent() / 100.0 * prizePool);
          } else {
            return "";
          }
        } else {
          return Action.formatCash(point.getPercent());
        }
      } else {
        return "";
      }
    default:
      return "";
    }
  }

  public void setValueAt(Object value, int row, int col)
  {
    List theRows = getRows();
    if (theRows == null) return;
    if (row < 0 || row >= theRows.size()) return;
    PayoutSpot point = (PayoutSpot) theRows.get(row);
    if (point == null) return;
    double pct;
    double opcost;
    double spotcost;
    switch (col) {
    case COLUMN_PERCENT:
      try {
        opcost = point.getPercent();
        // Edits arrive as strings. Text that does not parse is dropped by the catch below, and
        // negative values are ignored.
        pct = (new Double((String) value)).doubleValue();
        if (pct < 0.0) return;
        if (point.getType() == TYPE_PERCENT) {
          spotcost = pct;
        } else {
          if (!(prizePool > 0.0)) return;
          spotcost = pct / 100.0 * prizePool;
        }
        point.setPercent(spotcost);
        spotcost = spotcost - opcost;
        // allocated moves by the change times the count. For example, editing a count-2 row from
        // 30 to 25 lowers it by 10.
        allocated = allocated + point.getCount() * spotcost;
        recomputeStatus();
        fireTableDataChanged();
      } catch (NumberFormatException ex) {
      }
      break;
    case COLUMN_GROSS:
      try {
        opcost = point.getPercent();
        // Only dollar signs are stripped, so text with other formatting such as thousands
        // separators fails to parse and the edit is ignored.
        Double pooldub = new Double(((String) value).replaceAll("\\$", ""));
        double pool = pooldub.doubleValue();
        if (pool < 0.0) return;
        if (point.getType() == TYPE_GROSS) {
          spotcost = pool;
        } else {
          if (!(prizePool > 0.0)) return;
          // With a pool of 2000, entering 500 on a percent row stores 25.
          spotcost = pool / prizePool * 100.0;
        }
        point.setPercent(spotcost);
        spotcost = spotcost - opcost;
        allocated = allocated + point.getCount() * spotcost;
        recomputeStatus();
        fireTableDataChanged();
      } catch (NumberFormatException ex) {
      }
      break;
    }
  }

  public boolean isCellEditable(int row, int col)
  {
    // Without a pool, only the column matching the first row's type (1 percent, 2 gross) is
    // editable, because converting to the other column needs the pool.
    if (prizePool > 0 || rows.size() == 1) {
      if (col == COLUMN_PERCENT || col == COLUMN_GROSS) return true;
    }
    else {
      PayoutSpot spot = (PayoutSpot)rows.get(0);
      if (spot.getType() == TYPE_PERCENT && col == 1) return true;
      if (spot.getType() == TYPE_GROSS && col == 2) return true;
    }
    return false;
  }
/*
 * We also want to know whether a single row is valid in the
 * ordered sense.  The rule is that the percents must be in
 * descending order.  We think of this as 2 separate tests:
 * first, whether it is smaller than preceding rows;  and
 * second, whether it is larger than following rows.
 */
  private boolean isOrderValid(int row, int col)
  {
    List theRows = getRows();
    if (theRows == null) return false;
    if (row < 0 || row >= theRows.size()) return false;
    if (col < 0 || col >= getColumnCount()) return false;
    // col is only range-checked. The comparisons use stored values, so neighbours of different
    // types are compared as raw numbers.
    PayoutSpot theRow = (PayoutSpot) theRows.get(row);
      if (row - 1 >= 0) {
        PayoutSpot preRow = (PayoutSpot) theRows.get(row - 1);
        if (theRow.getPercent() > preRow.getPercent()) return false;
      }
      if (row + 1 < theRows.size()) {
        PayoutSpot postRow = (PayoutSpot) theRows.get(row + 1);
        if (theRow.getPercent() < postRow.getPercent()) return false;
      }
    return true;
  }
  public Color getCellColor(int row, int col)
  {
    List theRows = getRows();
    if (theRows == null) return colorFor(0);
    if (row < 0 || row >= theRows.size()) return colorFor(0);
    if (col < 0 || col >= getColumnCount()) return colorFor(0);
    // OVER colours the error row and every row after it, and UNDER colours every cell. Both take
    // precedence over the order check.
    if (status == STATUS_OVER) {
      if (row >= errorRow) return colorFor(status);
    }
    else if (status == STATUS_UNDER) {
      return colorFor(status);
    }
    else if (!isOrderValid(row, col)) {
      return colorFor(1);
    }
    return colorFor(0);
  }

  private Color colorFor(int colorcode)
  {
    if ((colorcode == STATUS_UNDER) || (colorcode == STATUS_OVER)) {
      // COLORS is indexed 0 black, 1 orange (order), 2 green (under), 3 red (over).
      return COLORS[-colorcode];
    }
    else if (colorcode == 1) {
      return COLORS[colorcode];
    }
    else {
      return COLORS[0];
    }
  }

  public String getCellError(int row, int col)
  {
    String msg = null;
    List theRows = getRows();
    if ((theRows == null) || (theRows.size() == 0)) return "";
/*
 * If the last row is percent-style, then compare against 100,
 * not the actual prize pool.
 */
    PayoutSpot last = (PayoutSpot)getRows().get(getRows().size()-1);
    // The limit here follows the last row's type, while recomputeStatus uses the first row's.
    int type = last.getType();
/*
 * We apply our tolerance here as well.  We use 0.001 instead of
 * 0.0.
 */
    double amount = -1.0;
    if( type == TYPE_PERCENT)
    {
      amount = 100.0 - allocated;
      if (amount > 0.001){
          msg = Messages.format("TournamentClock.PayoutTableModel.ErrorPercentLeftPattern",new Object[]{new Double(Logger.round(amount,2))});
      }else if(amount < -0.001){
          msg = Messages.format("TournamentClock.PayoutTableModel.ErrorPercentTooMuchPattern",new Object[]{new Double(Logger.round(-amount,2))});
      }
    }
    else
    {
    /*
     * If there is no prize pool set, then what we do is assume that
     * we are OK here, and just compare the general order, ignoring
     * the actual numbers.
     */
      if( prizePool <= 0 )
      {
        amount = 0.0;
      }
      else
      {
        amount = prizePool - allocated;
      }

      if (amount > 0.001) {
        msg = Messages.format("TournamentClock.PayoutTableModel.ErrorLeftPattern",new Object[]{Action.formatCash(amount)});
      } else if (amount < -0.001) {
        msg = Messages.format("TournamentClock.PayoutTableModel.ErrorTooMuchPattern",new Object[]{Action.formatCash(amount)});
      }
    }

    // Amount messages take precedence, so the order message appears only when the total balances.
    if( msg == null )
    {
      if( !isOrderValid(row,col) )
      {
        msg = Messages.get("TournamentClock.PayoutTableModel.ErrorLargerPayoutFollowsSmaller");
      }
    }

      if( msg == null )
      {
        msg = Messages.get("TournamentClock.PayoutTableModel.NoErrors");
      }
    return msg;
  }

  public static final Color COLOR_ORANGE = new Color(210, 140, 0);
    public static final Color COLOR_GREEN  = new Color(20, 160, 0);
    /**
     * The order must stay aligned with colorFor and the STATUS codes.
     */
    public static final Color[] COLORS = new Color[]{Color.BLACK, COLOR_ORANGE, COLOR_GREEN, Color.RED};

    private static final String TABLE_NAME = "PAYOUT_TABLE";
    private static final int COLUMN_FINISH  = 0;
    private static final int COLUMN_PERCENT = 1;
    private static final int COLUMN_GROSS   = 2;
}
