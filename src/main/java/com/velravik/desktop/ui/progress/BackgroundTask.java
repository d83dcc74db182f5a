package com.velravik.desktop.ui.progress;

/**
 * A piece of work that runs on a worker thread (see {@link ProgressControl}) and reports how far
 * it has got.
 */
public interface BackgroundTask extends Runnable {

    /** Progress in percent, 0 to 100, or -1 when it cannot be told. */
    int getProgress();

    /** Asks the task to stop early; a task that is not cancellable may ignore it. */
    void cancel();

    boolean isCancellable();

    /** The text shown while the task runs; read again as the task goes on, may be null. */
    String getTitle();
}
