package com.velravik.desktop.ui.progress;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Runs a {@link BackgroundTask} on a worker thread and shows its title and progress, with a
 * button that cancels the task when it is cancellable. Listeners hear, on the event thread, when
 * the task starts and when it has finished or been cancelled.
 */
public class ProgressControl extends JPanel {

    /** How often the task's progress and title are read, in milliseconds. */
    private static final int POLL_MILLIS = 200;

    private final List<ProgressActionListener> listeners = new ArrayList<>();
    private final JLabel titleLabel = new JLabel(" ");
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final JButton cancelButton = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
    private final Timer pollTimer = new Timer(POLL_MILLIS, e -> showProgress());

    private BackgroundTask task;
    private final List<BackgroundTask> cancelledTasks = new ArrayList<>();

    public ProgressControl() {
        super(new BorderLayout(4, 4));
        progressBar.setStringPainted(true);
        cancelButton.addActionListener(e -> cancelTask());
        add(titleLabel, BorderLayout.NORTH);
        add(progressBar, BorderLayout.CENTER);
        add(cancelButton, BorderLayout.EAST);
        reset();
    }

    public void addProgressListener(ProgressActionListener listener) {
        listeners.add(listener);
    }

    /**
     * Tells the listeners that the task starts, then runs it on a new thread. When run() returns,
     * the listeners hear that it finished, or that it was cancelled if the cancel button was used.
     */
    public void start(BackgroundTask backgroundTask) {
        this.task = backgroundTask;
        cancelButton.setEnabled(backgroundTask.isCancellable());
        showProgress();
        for (ProgressActionListener listener : new ArrayList<>(listeners)) {
            listener.onTaskStarted(backgroundTask);
        }
        pollTimer.start();
        Thread worker = new Thread(() -> {
            try {
                backgroundTask.run();
            } finally {
                SwingUtilities.invokeLater(() -> taskEnded(backgroundTask));
            }
        }, "Background task");
        worker.setDaemon(true);
        worker.start();
    }

    /** Empties the display; a running task goes on. */
    public void reset() {
        pollTimer.stop();
        titleLabel.setText(" ");
        progressBar.setIndeterminate(false);
        progressBar.setValue(0);
        cancelButton.setEnabled(false);
    }

    private void cancelTask() {
        if (task != null && task.isCancellable()) {
            cancelledTasks.add(task);
            cancelButton.setEnabled(false);
            task.cancel();
        }
    }

    private void showProgress() {
        if (task == null) return;
        String title = task.getTitle();
        titleLabel.setText(title == null || title.isEmpty() ? " " : title);
        int progress = task.getProgress();
        progressBar.setIndeterminate(progress < 0);
        progressBar.setValue(Math.max(0, Math.min(100, progress)));
    }

    private void taskEnded(BackgroundTask ended) {
        boolean endedCancelled = cancelledTasks.removeIf(t -> t == ended);
        if (ended == task) {
            showProgress();
            reset();
            task = null;
        }
        for (ProgressActionListener listener : new ArrayList<>(listeners)) {
            if (endedCancelled) {
                listener.onTaskCancelled(ended);
            } else {
                listener.onTaskFinished(ended);
            }
        }
    }
}
