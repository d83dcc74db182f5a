/*
 * Swing window that starts a set of BotPlayer instances from a text list, one per line, and gives
 * each its own log tab. Pressing Go removes the previous bot tabs and clears the lists. It then
 * builds a BotPlayer for each line and hands every bot the room and host text before connecting
 * it.
 */
package com.zalratro.ui;

import com.velravik.desktop.ai.DebugLog;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.ui.common.LogPanel;
import com.velravik.desktop.ui.layout.ComponentLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.UIManager;

public class BotLauncher extends JFrame
{
	JTextField host = new JTextField();
	
	JTextField room = new JTextField();
	
	JTabbedPane tabs = new JTabbedPane();
	
	JTextPane configPane = new JTextPane();
	
	/**
	 * panels and bots are filled in the same order, one entry per config line, and both are
	 * cleared on each start.
	 */
	List panels = new ArrayList();
	
	List bots = new ArrayList();
	
	public static void main(String[] args)
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception ex)
		{
		}
		new BotLauncher();
	}
	
	BotLauncher()
	{
		buildUi();
		DebugLog.init();
	}
	
	private void buildUi()
	{
		tabs.addTab("Config", configPane);
		JButton go = new JButton("Go");
		go.addActionListener(new StartListener());
		setLayout(new ComponentLayout());
		add("left", new JLabel("Server"));
		add("tab hfill", host);
		
		add("p left", new JLabel("Room"));
		add("tab hfill", room);
		add("p center", go);
		add("p hfill vfill", tabs);
		
		ImageLoader.applyStyle(this);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// The server field defaults from a system property, falling back to a fixed address when
		// it is unset.
		host.setText(System.getProperty("velravik.lobby.host", "203.0.113.10"));
		room.setText(".*");
		
		// one bot per line: name~bot file~key
		configPane.setText(
			"devTester-bot-1~data/bots/Pokibot.pd~YOUR_BOT_KEY\n"
				+ "devTester-bot-2~data/bots/Pokibot.pd~YOUR_BOT_KEY\n"
				+ "devTester-bot-3~data/bots/Pokibot.pd~YOUR_BOT_KEY\n"
				+ "devTester-bot-4~data/bots/Pokibot.pd~YOUR_BOT_KEY\n"
				+ "devTester-bot-5~data/bots/Pokibot.pd~YOUR_BOT_KEY\n"
				+ "devTester-bot-6~data/bots/Pokibot.pd~YOUR_BOT_KEY\n"
				+ "");
		
		setSize(600, 400);
		setVisible(true);
	}
	
	private void startBots()
	{
		// split drops trailing empty strings, so the final newline adds no bot, but a blank or
		// short line in the middle makes addBot fail on parts[1] or parts[2].
		String[] lines = configPane.getText().split("\n");
		int n = tabs.getTabCount();
		// remove every tab except the config tab
		for (int i = 1; i < n; i++)
		{
			// Always removes index 1, so the remaining tabs shift down; with four tabs, three
			// removals leave only Config at index 0.
			tabs.removeTabAt(1);
		}
		panels.clear();
		bots.clear();
		for (int i = 0; i < lines.length; i++)
		{
			addBot(lines[i]);
		}
		configureBots();
	}
	
	private void addBot(String line)
	{
		String[] parts = line.split("~");
		String name = parts[0];
		String bot = parts[1];
		String pass = parts[2];
		LogPanel l = new LogPanel(new Dimension(300, 400));
		tabs.addTab(name, l);
		panels.add(l);
		// The key goes into the id parameter and the file path into the file parameter, which
		// BotPlayer uses to override its name validation.
		BotPlayer b = new BotPlayer(name, pass, bot, l);
		bots.add(b);
	}
	
	private void configureBots()
	{
		for (Iterator i = bots.iterator(); i.hasNext();)
		{
			BotPlayer b = (BotPlayer) i.next();
			b.showError(room.getText());
			b.serverOverride = host.getText();
			
			// Every bot connects on this same port, whatever host is entered.
			b.port = 11301;
			b.connect();
		}
	}
	
	class StartListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			startBots();
		}
	}
	
}
