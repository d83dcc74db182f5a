/*
 * Runs on the event thread and passes a finished worker's stored replies to its dialog's
 * handleReplies.
 */
package com.velravik.desktop.licensing;

class CompletionRunnable implements Runnable
{
	final ActivationWorker worker;
	
	CompletionRunnable(ActivationWorker worker)
	{
		this.worker = worker;
	}
	
	public void run()
	{	
		worker.dialog.handleReplies();
	}
}
