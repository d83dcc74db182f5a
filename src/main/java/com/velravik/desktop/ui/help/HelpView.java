/*
 * Shows help content in an HTML panel, starting from a bundled login help page. Every instance
 * shares one lazily created static notifier, and each constructor registers its lobby window as an
 * observer there. Calling navigate loads a page and then notifies every registered lobby window,
 * including those registered by other instances.
 */
package com.velravik.desktop.ui.help;

import java.util.Observable;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.html.HtmlPanel;
import com.velravik.desktop.util.FileUtils;

public class HelpView extends HtmlPanel
{
	public static String helpIndexUrl = "http://www.product-site.example/support/pao-help/index.php";
	public static String noPgxUrl = "http://www.product-site.example/support/pao-help/no_pgx.php";
	public static String usingPgxUrl = "http://www.product-site.example/support/pao-help/using_pgx.php";
	public static String insufficientFundsUrl = "http://www.product-site.example/support/pao-help/insufficient_funds.php";
        
        private HtmlPanel panel;

	// Shared notifier that tells observers when the help page navigates
	private static Observable	notifier;

	private static Observable getNotifier()
	{
		if (notifier == null) {
			// Overrides notifyObservers to call setChanged first, because java.util.Observable
			// does nothing unless its changed flag is set.
			class ChangeNotifier extends Observable
			{
				@Override
				public void notifyObservers(Object arg)
				{
					setChanged();
					super.notifyObservers(arg);
				}
			}
			notifier = new ChangeNotifier();
		}
		return notifier;
	}

	public HelpView(LobbyWindow lobbyWindow)
	{
                setHtml(FileUtils.readTextFile(Messages.getResourcePath("help/login.html")));
		getNotifier().addObserver(lobbyWindow);
	}

	public void navigate(String url)
	{
		loadUrl(url);
		// The no-argument call in Observable forwards to notifyObservers(null), so observers
		// receive a null argument through the override.
		getNotifier().notifyObservers();
	}
        
        private HtmlPanel getPanel()
        {
            if (panel == null)
            {
                panel = new HtmlPanel();

                panel.getComponent().setFocusable(false);
            }

            return panel;
        }
}
