/*
 * Player that either gets a fixed name, key and bot file from the launcher or falls back to the
 * base class's name validation, and delays each action by a random amount.
 */
package com.zalratro.ui;

import com.biotools.meerkat.Action;
import com.velravik.desktop.ai.DebugLog;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.ui.common.LogPanel;

import javax.swing.UIManager;

public class BotPlayer extends BasePlayer
{
	String botName;
	String botId;
	
	String displayText = null;
	
	public BotPlayer()
	{
		if (Messages.isDebug())
		{
			DebugLog.init();
		}
	}
	
	public BotPlayer(String name, String id, String file, LogPanel pane)
	{
		super(true);
		DebugLog.init();
		
		showWindow = false;
		buildUi();
		this.botName = name;
		this.botId = id;
		this.displayText = file;
		this.logPane = pane;
	}
	
	public void showError(String re)
	{
		this.roomFilter = re;
	}
	
	@Override
	protected boolean validateName()
	{
		// A non-null displayText marks a launcher-built bot: its name and key are used as given,
		// and the base validation is skipped.
		if (displayText != null)
		{
			userName = botName;
			secretKey = botId;
			botPathField.setText(displayText);
			return true;
		}
		else
		{
			boolean res = super.validateName();
			// keys for the default bot names
			if (userName.equals("Botty-Bot"))
				secretKey = "BOTTY_BOT_KEY";
			else if (userName.equals("XenBot"))
				secretKey = "XENBOT_KEY";
			
			return res;
		}
	}
	
	@Override
	public Action getAction()
	{
		// make the bots pause
		if (Math.random() < .1)
			ImageLoader.pause(500 + (long) (Math.random() * 2000));
		ImageLoader.pause(400 + (long) (Math.random() * 1000));
		return super.getAction();
	}
	
	public static void main2(String[] args)
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception ex)
		{
		}
		new BotPlayer();
	}
	
}
