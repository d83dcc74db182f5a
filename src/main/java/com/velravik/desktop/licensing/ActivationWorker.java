/*
 * Runs one activation request off the event thread: it submits the key, stores the replies on the
 * dialog, then queues the UI reset and the reply handling, in that order, for the event thread.
 */
package com.velravik.desktop.licensing;

import javax.swing.SwingUtilities;

class ActivationWorker implements Runnable
{	
    final ActivationDialog dialog;

	final String activationKey;
	
	ActivationWorker(ActivationDialog dialog, String activationKey)
	{
		this.dialog = dialog;
		this.activationKey = activationKey;
	}
	
	public void run()
	{
		String[] replies = new ActivationClient().submitActivation(activationKey);
		dialog.setReplies(replies);

		dialog.resetActivationUi();
	
     	SwingUtilities.invokeLater(new CompletionRunnable(this));
	}
}
