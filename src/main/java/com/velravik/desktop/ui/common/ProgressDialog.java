package com.velravik.desktop.ui.common;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * This modal dialog creates a thread to execute the - potentially long-running
 * - action and closes itself when the action is done. It starts with an
 * indeterminate progress bar and a generic message.
 * <p>
 * The progress dialog can be used in 2 different ways:
 * <ol>
 * <li>Call
 * {@link #show(JFrame, String, Runnable)} with a {@link Runnable} task.
 * <li>If the task is complicated and needs method-extraction for some preparation, use:
 * <ol>
 * <li>{@link #addPendingTask(String, Runnable)} to schedule the tasks.
 * <li>{@link #showPendingTasks(JFrame, String, boolean)} to show them.
 * </ol></ol>
 */
public class ProgressDialog extends JDialog {

	/**
	 * Label and bar are shared by all dialogs, and each new dialog adds them to its own panel. A
	 * component has only one parent, so only the newest dialog shows them.
	 */
	private static volatile JLabel messageLabel = new JLabel();
	private static volatile JProgressBar progressBar = new JProgressBar();
	
	public static volatile ProgressDialog currentDialog;
	public static volatile List pendingTasks = null;
	
	private static volatile double progressDone = 0; // Previously done progress
	private static volatile double progressStep = 0; // Progress done per step (e.g. 0.25 for 4 steps) 
	private static volatile double lastProgress = 0; // Last single progress
	
	/**
	 * Shows a ProgressDialog for the given task and wait for the task to finish,
	 * potentially disabling all other ui actions (dependent on the given frame
	 * modality).
	 */
	public static void show(JFrame frame, String message, final Runnable task) {
		show(frame, message, task, false);
	}

	/** Allows to wait for the progress dialog box to finish. */
	public static void show(final JFrame frame, final String message,
			final Runnable task, boolean wait) {
		class CreateDialogTask implements Runnable {
			public void run() {

				ProgressDialog dialog = new ProgressDialog(frame, message);
				currentDialog = dialog;
				dialog.runWithTask(task);
			}
		}

		CreateDialogTask createTask = new CreateDialogTask();
		// Off the event thread the dialog is shown on it, so the close that the task queues there
		// cannot run before setVisible. invokeAndWait cannot be called from the event thread, where
		// the task runs directly; either way the modal setVisible blocks until close.
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				javax.swing.SwingUtilities.invokeAndWait(createTask);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			createTask.run();
		}

	}

	/**
	 * Adds a task to the list of pending tasks. This is most useful when the
	 * task need to described in method-extraction form.
	 */
	public static void addPendingTask(String message, Runnable task) {
		if (pendingTasks == null)
			pendingTasks = new ArrayList();
		// Stored as pairs, runnable first and message second. runTasks reads even indices as tasks
		// and odd indices as messages, so this order must be kept.
		pendingTasks.add(task);
		pendingTasks.add(message);
	}
	
	/**
	 * Shows a ProgressDialog for the current list of pending tasks. Each
	 * pending task is a pair of Message and Runnable and each task will be
	 * executed and a new message will be displayed every time a pending task is
	 * run.
	 * <p>
	 * Allows to wait for the progress dialog box to finish.
	 */
	public static void showPendingTasks(final JFrame frame, final String message, boolean wait) {
		if (pendingTasks == null)
			return;

		class ShowPendingTask implements Runnable {
			public void run() {
				ProgressDialog dialog = new ProgressDialog(frame, message);

				currentDialog = dialog;
				// Set after the constructor, because the constructor resets progressStep to 1.
				int taskCount = pendingTasks.size() / 2;
				progressStep = 1.0 / (double) taskCount; 
				dialog.runTasks(pendingTasks);
				// Reached only after the modal dialog is disposed, because setVisible blocks until
				// then.
				pendingTasks = null;
			}
		}

		ShowPendingTask showTask = new ShowPendingTask();		
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				javax.swing.SwingUtilities.invokeAndWait(showTask);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			showTask.run();
		}
	}
	
	/** Creates the dialog with the given message as title and label text and resets the progress. */
	public ProgressDialog(JFrame frame, String message) {
		super(frame);

		progressDone = 0;
		// With a step of 1, a single task's progress of 0..1 maps directly to 0..100.
		progressStep = 1;
		lastProgress = 0;
		messageLabel.setText(message);
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		panel.add(messageLabel, BorderLayout.CENTER);
		panel.add(progressBar, BorderLayout.SOUTH);
		panel.add(Box.createRigidArea(new Dimension(400, 5)),
				BorderLayout.NORTH);
		progressBar.setIndeterminate(true);
		progressBar.setValue(0);
		setTitle(message);
		// The user cannot close the window while work is running. Only close() disposes it.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		getContentPane().add(panel);
		ImageLoader.applyIcon(this);
	}

	/**
	 * Runs the given task in a separate thread and wraps it between
	 * showing and closing the dialog box itself.
	 * 
	 * Modality is set after the thread is started because setVisible
	 * blocks the calling thread.
	 */
	public void runWithTask(final Runnable task) {
		class RunAndClose implements Runnable {
			public void run() {
				try {
					task.run();
				} finally {
					close();
				}
			}
		}
		Thread tasksThread = new Thread(new RunAndClose(), "DelayBox");
		tasksThread.start();

		setModal(true);
		setVisible(true);
	}

	/** @see #runWithTask(Runnable) */
	public void runTasks(final List tasks) {
		class RunTasks implements Runnable {
			public void run() {
				try {
					for (int i = 0; i < tasks.size(); i += 2) {
						Runnable task = (Runnable) tasks.get(i);
						String message = (String) tasks.get(i + 1);
						// Queued before the task starts, so the label shows this task's message
						// while it runs.
						setMessage(message);
						task.run();
					}
				} finally {
					close();
				}
			}
		}

		Thread tasksThread = new Thread(new RunTasks(), "DelayBox");
		tasksThread.start();

		setModal(true);
		setVisible(true);

	}

	/**
	 * Sets the progress of the current step in a multiple step task (or just
	 * progress of single step tasks).
	 */
	public static void setProgress(final double progress) {
		class UpdateProgress implements Runnable {
			public void run() {
				progressBar.setIndeterminate(false);
				progressBar.setMaximum(100);
				progressBar.setMinimum(0);
				// Determine if current progress is starting over
				// and if so add the progress done
				if (lastProgress > progress)
					progressDone += progressStep;
				
				// Example with 4 steps (step 0.25): after two finished steps progressDone is 0.5,
				// and a progress of 0.4 gives (0.5 + 0.4 * 0.25) * 100 = 60.
				int progressValue = (int)((progressDone + progress * progressStep) * 100);
				progressBar.setValue(progressValue);
				// A step is counted as finished only when the next value is smaller than this one.
				// Each task must start its progress lower than the last value reported by the task
				// before it.
				lastProgress = progress;
			}
		}
		// Safe to call from the worker thread. The bar and the progress counters are only changed
		// on the event thread.
		javax.swing.SwingUtilities.invokeLater(new UpdateProgress());
	}

	public static void setMessage(String message) {
		class UpdateMessage implements Runnable {
			public void run() {
				messageLabel.setText(message);
			}
		}
		javax.swing.SwingUtilities.invokeLater(new UpdateMessage());
	}

	/** Closes the window. */
	public void close() {
		try {
			class CloseTask implements Runnable {
				public void run() {
					dispose();
				}

			}
			// Disposing on the event thread ends the blocking setVisible in runWithTask or
			// runTasks.
			javax.swing.SwingUtilities.invokeLater(new CloseTask());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
