/*
 * Lets the user opt into a tournament start time with a checkbox and a date spinner that steps by
 * minutes, and shows a status line with the time left or an invalid-time message. The status is
 * refreshed when the checkbox toggles, when the spinner's model changes, and every ten seconds by
 * a repeating Swing timer so the countdown stays current. getStartTimeMillis returns the chosen
 * time in epoch milliseconds, or -1 when the box is unchecked or the time is not in the future.
 */
package com.calrevia.admin.ui.settings;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.ui.layout.ComponentLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class StartTimeChooser extends JPanel implements ChangeListener {
	private JSpinner startTimeSpinner;
	private SpinnerDateModel dm;
	private JLabel statusLabel;
	private JCheckBox useStartTimeBox;
	private javax.swing.Timer refreshTimer;
	
	public StartTimeChooser() {
		super();
		setLayout(new ComponentLayout()); 
		add(getUseStartTimeBox());
		add(getStartTimeSpinner());
		add(getStatusLabel());
		// The checkbox starts unchecked, so the spinner starts disabled.
		getStartTimeSpinner().setEnabled(useStartTimeBox.isSelected());
		
		class RefreshTimerListener implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				refreshStatus();
			}
			
		}
		
		// Fires every 10 000 ms; coalescing merges queued ticks into one refresh when the event
		// thread falls behind.
		refreshTimer = new Timer(1000*10,new RefreshTimerListener());
		refreshTimer.setRepeats(true);
		refreshTimer.setCoalesce(true);
		refreshTimer.start();
		
	}
	
	
	private JCheckBox getUseStartTimeBox() {
		if (useStartTimeBox == null) {
			useStartTimeBox = new JCheckBox(Messages.getString("StartTimeChooser.UseStartTime"));
			useStartTimeBox.setHorizontalAlignment(SwingConstants.RIGHT);
			class UseStartTimeListener implements ActionListener {
				public void actionPerformed(ActionEvent e) {
					getStartTimeSpinner().setEnabled(useStartTimeBox.isSelected());
					refreshStatus();
				}
			}
			
			useStartTimeBox.addActionListener(new UseStartTimeListener());
		}
		return useStartTimeBox;
	}
	
	private JLabel getStatusLabel() {
		if (statusLabel == null) {
			statusLabel = new JLabel();
			statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
		}
		return statusLabel;
	}
	

    private JSpinner getStartTimeSpinner() {
		if (startTimeSpinner == null) {
			// dm is assigned here and used by stateChanged, refreshStatus and getStartTimeMillis;
			// the constructor calls this getter, so dm is set before any of them run.
			dm = new SpinnerDateModel();
			dm.addChangeListener(this);
	        // Arrow steps change the minute field.
	        dm.setCalendarField(Calendar.MINUTE);	
			Date curDate = new Date();
			// The lower bound is the creation time and the initial value is 30 minutes (1 800 000
			// ms) later; a null end leaves no upper bound.
			dm.setStart(curDate);
			dm.setValue(new Date(curDate.getTime()+30*60*1000));
			dm.setEnd(null);
		    startTimeSpinner = new JSpinner(dm);
		}
		return startTimeSpinner;
	}

	public void stateChanged(ChangeEvent e) {
		// Only changes from the date model refresh the status.
		if (e.getSource() == dm) {
			refreshStatus();			
		}			
	}
	private void refreshStatus() {
		if (getUseStartTimeBox().isSelected()) {
			// Milliseconds from now to the chosen time; for a value at 14:30 read at 14:20 this is
			// 600 000, which formatDuration turns into the shown text.
			long	deltaMs = dm.getDate().getTime()-(new Date()).getTime();
			if (deltaMs <= 0) {
				getStatusLabel().setText(Messages.getString("StartTimeChooser.InvalidTime"));
			} else {			
				Object[] params = new Object[1];
				params[0]=ImageLoader.formatDuration(deltaMs);
				getStatusLabel().setText(Messages.format("StartTimeChooser.StartPattern",params));
			}
		} else {
			getStatusLabel().setText("");
		}
	}
	
	public long getStartTimeMillis() {
		if (getUseStartTimeBox().isSelected()) {
			try{
				// commitEdit moves typed text into the model; if parsing fails the stack trace is
				// printed and the model keeps its last valid date.
				getStartTimeSpinner().commitEdit();
			} catch (ParseException ex) {			
				ex.printStackTrace();				
			}
			long	deltaMs = dm.getDate().getTime()-(new Date()).getTime();			
			// A chosen time at or before now also yields -1, the same value as an unchecked box.
			if (deltaMs <= 0) {
				return -1;
			} else {
				return dm.getDate().getTime();
			}
		}
		return -1;    		
	}
}
