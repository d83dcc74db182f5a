/*
 * Shows one tutorial window whose page list comes from an XML table of contents. The constructor
 * parses page and section elements into a tree of SectionNode and PageNode, counting the pages,
 * then lays out an HTML pane with previous and next buttons and shows page 0. Navigation changes
 * the shared pageIndex and finds the matching page by walking the tree, and showUrl loads the page
 * and refreshes the buttons. openWindow hands out one shared instance, which closeWindow clears so
 * the next call builds a fresh window. Activated links are handled as frame events inside the pane
 * or passed on to BrowserSupport.
 */
package com.velravik.desktop.ui.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.velravik.desktop.app.AppContext;
import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.util.ErrorReportFrame;

public class TutorialBrowser extends JFrame 
	implements HyperlinkListener 
{
	private JEditorPane editorPane;
	private String baseDirectory;
	/**
	 * Built during field initialisation, which calls getBaseDirectory before the constructor body
	 * runs.
	 */
	private PageNode homeNode = new PageNode("Main", getBaseDirectory() + "index.html");
	private SectionNode tocRoot;
	private JButton prevButton;
	private JButton nextButton;
	private JLabel pageLabel;

	/**
	 * Zero-based position of the page shown; pageCount is the number of page elements found while
	 * parsing the contents.
	 */
	private int pageIndex;
	private int pageCount;

	public class BrowserMenuBar extends JMenuBar 
	{
		JMenu fileMenu = new JMenu("File");
		
		protected JMenu buildFileMenu() 
		{
			fileMenu.add(createCloseItem());
			fileMenu.add(createQuitItem());
	        return fileMenu;
	    }
		
		protected KeyStroke createShortcut(int key) 
		{
			// Uses the platform's menu shortcut modifier, so the accelerator is the given key held
			// with that modifier.
			int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
			return KeyStroke.getKeyStroke(key, mask);
		}

		protected JMenuItem createCloseItem() 
		{
			JMenuItem closeItem = new JMenuItem("Close", KeyEvent.VK_C);

			closeItem.setAccelerator(createShortcut(KeyEvent.VK_W));
			
			class CloseListener implements ActionListener 
			{
				public void actionPerformed(ActionEvent e) 
				{
					closeWindow();
				}
			}

			closeItem.addActionListener(new CloseListener());
			return closeItem;
		}

		protected JMenuItem createQuitItem() 
		{
			JMenuItem quitItem = new JMenuItem("Quit Program", KeyEvent.VK_Q);

			quitItem.setAccelerator(createShortcut(KeyEvent.VK_Q));
			quitItem.setToolTipText("Quit all of Poker Genius");
			
			class QuitListener implements ActionListener 
			{
				public void actionPerformed(ActionEvent e) 
				{
					AppController.getInstance().quitProgram();
				}
			}

			quitItem.addActionListener(new QuitListener());
			return quitItem;
		}
		
	    public BrowserMenuBar() 
		{
            add(buildFileMenu());
        }
	}
	
	/**
	 * A table-of-contents leaf pairing a display title with the file URL of its HTML page.
	 */
	private class PageNode extends DefaultMutableTreeNode
	{
		public String title;
		public URL url;

		public String toString() { return title; }

	    public PageNode(String title, String filename)
	    {
	    	this.title = title;

	        File file = new File(filename);
    		try 
    		{
				// If conversion fails, the error is reported and url stays null.
				url = file.toURI().toURL();
			} 
    		catch (MalformedURLException e) 
			{
    			ErrorReportFrame.reportError("", e);
			}
	    }
	}

	public class SectionNode extends DefaultMutableTreeNode 
	{
		public SectionNode(Object obj) {	super(obj);	}
	}

	/**
	 * The one window that openWindow hands out; closeWindow resets it to null.
	 */
	private static volatile TutorialBrowser instance = null;

	/**
	 * Resolves the tutorial folder once and caches it with a trailing slash. If the data path
	 * lookup fails, it reports the error and falls back to a relative folder.
	 */
	private String getBaseDirectory()
	{
		if (baseDirectory == null)
		{
			try 
			{
				baseDirectory = Messages.getDataPath("help/tutorial/standalone/") + "/";
			} 
			catch (FileNotFoundException e) 
			{
				ErrorReportFrame.reportError("", e);
				baseDirectory = "data/help/tutorial/standalone/";
			}
		}
		
		return baseDirectory;
	}
	
	public static TutorialBrowser openWindow(String title)
	{
		if (instance != null) // Bring the existing window to the front
			instance.bringToFront();
		else 
			instance = new TutorialBrowser(title);
		
		return instance;
	}
	
	@SuppressWarnings("serial")
	public TutorialBrowser(String title) 
	{
		super(title);
		setIconImage(Messages.appIcon);

		setSize(770, 570);
		class WindowCloser extends WindowAdapter 
		{
			public void windowClosing(WindowEvent evt) { closeWindow(); }
		}
		this.addWindowListener(new WindowCloser());

		// The contents must be loaded before the buttons and showPageAt run, because pageCount
		// decides the label and whether next is enabled.
		tocRoot = new SectionNode(title);
		pageIndex = 0;
		pageCount = 0;

		if (Messages.isStandardEdition())
			loadTableOfContents(getBaseDirectory() + "help-std.xml", tocRoot);
		else
			loadTableOfContents(getBaseDirectory() + "help.xml", tocRoot);
		
		prevButton = new IconButton("prev-page.png", Messages.getString("TutorialBrowser.PreviousPageInTheTutorial"));
		nextButton = new IconButton("next-page.png", Messages.getString("TutorialBrowser.NextPageInTheTutorial"));

		prevButton.setBorderPainted(false);
		nextButton.setBorderPainted(false);
		
		class PrevListener implements ActionListener 
		{
			public void actionPerformed(ActionEvent e) { showPreviousPage(); }
		}
		prevButton.addActionListener(new PrevListener());
		
		class NextListener implements ActionListener 
		{
			public void actionPerformed(ActionEvent e) { showNextPage(); }
		}
		nextButton.addActionListener(new NextListener());

		// Placeholder text; showPageAt below rewrites it with the real page number and count.
		pageLabel = new JLabel(Messages.format("TutorialBrowser.PageXofYPattern", 
				new Object[] { new Integer(1), new Integer(1) }));
		pageLabel.setForeground(Color.WHITE);
		pageLabel.setFont(pageLabel.getFont().deriveFont(Font.BOLD, 14));
		
		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
		controlPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 2, 10));
		controlPanel.add(Box.createHorizontalGlue());
		controlPanel.add(prevButton);
		controlPanel.add(Box.createHorizontalStrut(15));
		controlPanel.add(pageLabel);
		controlPanel.add(Box.createHorizontalStrut(15));
		controlPanel.add(nextButton);
		controlPanel.add(Box.createHorizontalGlue());
		controlPanel.setBackground(Color.DARK_GRAY);

		class HelpEditorPane extends JEditorPane 
		{
			protected void paintComponent(Graphics g) 
			{
				// Rendering hints apply only around this pane's own painting and are restored
				// afterwards, leaving the shared Graphics as it was.
				AppContext.applyRenderingHints((Graphics2D) g);
				super.paintComponent(g);
				AppContext.restoreRenderingHints((Graphics2D) g);
			}
		}
		
		editorPane = new HelpEditorPane();
		editorPane.addHyperlinkListener(this);
		editorPane.setEditable(false);
		JScrollPane editorScrollPane = new JScrollPane(editorPane);
		editorScrollPane.setBackground(Color.DARK_GRAY);

		JPanel mainPanel = new JPanel(new BorderLayout(0, 0));
		
		mainPanel.setBorder(ImageLoader.createPanelBorder(10));
		mainPanel.setBackground(Color.DARK_GRAY);

		mainPanel.add(controlPanel, BorderLayout.SOUTH);
		mainPanel.add(editorScrollPane, BorderLayout.CENTER);
		
		showPageAt(pageIndex);

		getContentPane().add(mainPanel, BorderLayout.CENTER);
		ImageLoader.centerOnScreen(this);
		setVisible(true);
	}

	private void bringToFront()
	{
		// An iconified frame is restored first, since toFront alone would leave it minimised.
		if (getState() == JFrame.ICONIFIED)
			setState(JFrame.NORMAL);
		
		toFront();
	}
	
	private void closeWindow() 
	{
		// Clearing the shared reference before disposing lets the next openWindow call create a
		// new window.
		instance = null;
		dispose();
	}

	public void showPage(PageNode page) { showUrl(page.url); }

	public void showFile(String filename)
	{
		File file = new File(getBaseDirectory() + filename);
		URL url;
		try {
			url = file.toURI().toURL();
			showUrl(url);			
		} catch (MalformedURLException e) {
			ErrorReportFrame.reportError("", e);
		}
	}
	
	private void showPageAt(int pageIndex)
	{
		pageLabel.setText(Messages.format("TutorialBrowser.PageXofYPattern", 
				new Object[] { new Integer(this.pageIndex+1), new Integer(pageCount) }));
		
		// Counts PageNodes in depth-first order, which visits leaves in document order even though
		// each section comes after its children. For pageIndex 2, the third page found is shown.
		int page = -1;
		Enumeration en = tocRoot.depthFirstEnumeration();

		while (en.hasMoreElements())
		{
			Object obj = en.nextElement();
			if (obj instanceof PageNode)
			{
				if (++page == pageIndex)
				{
					showPage((PageNode)obj);
					break;
				}
			}
		}
	}

	public void showUrl(URL url)
    {
		try 
		{
			// Buttons are set from pageIndex before loading, so they match the requested page even
			// if loading fails.
			updateNavButtons();
			
			File file = BrowserSupport.toLocalFile(url);
			if (file.exists())
			{
				// For an existing local file, the page is loaded by URL and its text is then
				// replaced with what BrowserSupport.readFile returns for that file. The view is
				// then moved back to the top.
				editorPane.setPage(url);
				editorPane.setText(BrowserSupport.readFile(file));
				editorPane.setCaretPosition(0);
			}
			else
				editorPane.setPage(url);
		} 
	    catch (IOException e) 
		{
	    	ErrorReportFrame.reportError("Attempted to read a bad URL: " + url, e);
		}
    }

	private void showPreviousPage() 
	{
		--pageIndex; 
		showPageAt(pageIndex);
	}

	private void showNextPage() 
	{ 
		++pageIndex; 
		showPageAt(pageIndex);
	}

	private void updateNavButtons()
	{
		// With pageCount 5, index 0 disables previous and index 4 disables next, which keeps the
		// buttons from moving outside the page range.
		if (pageIndex == 0)
			prevButton.setEnabled(false);
		else
			prevButton.setEnabled(true);

		if (pageIndex == (pageCount - 1))
			nextButton.setEnabled(false);
		else	
			nextButton.setEnabled(true);
	}
	
	private void loadTableOfContents(String filename, SectionNode node)
    {
		try 
		{
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        dbf.setNamespaceAware(true);
	        // Do not resolve external entities or DTDs
	        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        dbf.setExpandEntityReferences(false);
	        DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new File(filename));
			Element root = doc.getDocumentElement();
			String title = root.getAttribute("title");
			if (title != null) 
			{
				setTitle(title);
				node.setUserObject(title);
			}
			// Pages and sections are added under the given root node. Any exception is reported,
			// and the window opens with whatever contents were built.
			parseSections(root, node);
	    } 
		catch (Exception e) 
		{
	    	ErrorReportFrame.reportError("", e);
		} 
    }
	
	private void parseSections(Element root, SectionNode node)
	{
		NodeList children = root.getChildNodes();

		for (int k = 0; k < children.getLength(); k++) 
		{
			// Text, comment and other non-element children, such as whitespace between tags, are
			// skipped.
			if (!(children.item(k) instanceof Element))
				continue;
				
			Element elem = (Element)children.item(k);

			// Element names match case-insensitively; elements other than page and section are
			// ignored along with their children.
			if (elem.getNodeName().equalsIgnoreCase("page"))
			{
				String title = elem.getAttribute("title");
				String filename = getBaseDirectory() + elem.getAttribute("file");
				node.add(new PageNode(title, filename));
				++pageCount;
			}
			else if (elem.getNodeName().equalsIgnoreCase("section"))
			{
				String title = elem.getAttribute("title");
				SectionNode section = new SectionNode(title);
				// Sections recurse, so nested page elements count toward pageCount and appear in
				// the tree under their section.
				parseSections(elem, section);
				node.add(section);
			}
		}
	}

	public void hyperlinkUpdate(HyperlinkEvent evt) 
	{
		// Only clicks are handled; entered and exited hover events are ignored.
		if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) 
		{
			JEditorPane pane = (JEditorPane) evt.getSource();
			// Links that target frames are resolved by the HTML document itself. Every other link
			// goes to the browser BrowserSupport provides under the name Help.
			if (evt instanceof HTMLFrameHyperlinkEvent) 
			{
				HTMLFrameHyperlinkEvent hfhle = (HTMLFrameHyperlinkEvent) evt;
				HTMLDocument htmlDoc = (HTMLDocument) pane.getDocument();
				htmlDoc.processHTMLFrameHyperlinkEvent(hfhle);
			} 
			else 
			{
				BrowserSupport.getBrowser("Help").openUrl(evt.getURL());
			}
		}
	}
}
