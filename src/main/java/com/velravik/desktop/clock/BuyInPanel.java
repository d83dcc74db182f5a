/*
 * Holds the count, unit price and chips of one kind of purchase in three spinner models, laid out
 * as label and spinner pairs. One listener is shared by all three models, so any change, whether
 * typed by the user or made through a setter, pushes the settings to the frame's clock and then
 * refreshes its stats. Getters read the models directly, so they always return what the spinners
 * show.
 */
package com.velravik.desktop.clock;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.layout.ComponentLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;

/**
 * Input panel of the clock for one kind of purchase (buy-ins, rebuys or add-ons): how many were
 * bought, the price of one and the chips it gives. Every change is pushed to the frame's clock
 * and its stats are refreshed.
 */
public class BuyInPanel extends JPanel {

    /**
     * Ranges: count 0 to 100000 in steps of 1, price 0 to 10000000 in steps of 1, chips 0 to
     * 100000000 in steps of 100. All values are Integer, so intValue() in the getters is exact.
     */
    private final SpinnerNumberModel countModel = new SpinnerNumberModel(0, 0, 100000, 1);
    private final SpinnerNumberModel priceModel = new SpinnerNumberModel(0, 0, 10000000, 1);
    private final SpinnerNumberModel chipsModel = new SpinnerNumberModel(0, 0, 100000000, 100);

    private final JSpinner countSpinner = new JSpinner(countModel);
    private final JSpinner priceSpinner = new JSpinner(priceModel);
    private final JSpinner chipsSpinner = new JSpinner(chipsModel);

    public BuyInPanel(ClockFrame frame, String title) {
        super(new ComponentLayout(4, 2));
        setBorder(BorderFactory.createTitledBorder(title));
        addRow("", "TournamentClock.BuyInPanel.Count", countSpinner);
        addRow("br", "TournamentClock.BuyInPanel.Price", priceSpinner);
        addRow("br", "TournamentClock.BuyInPanel.Chips", chipsSpinner);

        // The push comes before the refresh, so the stats are recomputed only after the clock has
        // the new values.
        ChangeListener listener = e -> {
            frame.pushSettingsToClock();
            frame.refreshStats();
        };
        countModel.addChangeListener(listener);
        priceModel.addChangeListener(listener);
        chipsModel.addChangeListener(listener);
    }

    private void addRow(String constraint, String labelKey, JSpinner spinner) {
        ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setColumns(6);
        add(constraint, new JLabel(Messages.getString(labelKey)));
        add("tab hfill", spinner);
    }

    public int getCount() {
        return countModel.getNumber().intValue();
    }

    public void setCount(int count) {
        // SpinnerNumberModel fires a change only when the value differs, so setting a new value
        // also runs the shared listener and pushes to the clock.
        countModel.setValue(Integer.valueOf(count));
    }

    /**
     * Changing the bounds does not move the current count, and each changed bound fires the shared
     * listener.
     */
    public void setCountRange(int min, int max) {
        countModel.setMinimum(Integer.valueOf(min));
        countModel.setMaximum(Integer.valueOf(max));
    }

    public int getPrice() {
        return priceModel.getNumber().intValue();
    }

    public void setPrice(int price) {
        priceModel.setValue(Integer.valueOf(price));
    }

    public int getChips() {
        return chipsModel.getNumber().intValue();
    }

    public void setChips(int chips) {
        chipsModel.setValue(Integer.valueOf(chips));
    }

    public void setToolTips(String countTip, String priceTip, String chipsTip) {
        countSpinner.setToolTipText(countTip);
        priceSpinner.setToolTipText(priceTip);
        chipsSpinner.setToolTipText(chipsTip);
    }

    /**
     * JPanel does not pass enabled state on to its children, so each spinner is switched as well.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        countSpinner.setEnabled(enabled);
        priceSpinner.setEnabled(enabled);
        chipsSpinner.setEnabled(enabled);
    }
}
