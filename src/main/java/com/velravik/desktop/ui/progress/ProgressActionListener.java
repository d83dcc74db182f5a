package com.velravik.desktop.ui.progress;

/**
 * Hears when a {@link ProgressControl} starts a task and when the task ends, finished or
 * cancelled. Every call comes on the event thread.
 */
public interface ProgressActionListener {

    void onTaskStarted(BackgroundTask task);

    void onTaskFinished(BackgroundTask task);

    void onTaskCancelled(BackgroundTask task);
}
