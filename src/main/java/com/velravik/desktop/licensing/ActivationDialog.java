/*
 * Builds a modal activation dialog with two card pages: a main page for entering a product key,
 * buying, or requesting a trial key, and a second page for starting the demo or online-only use.
 * The mode is read from the edition code before any panel is built, and it chooses both the main
 * page's controls and its background image. Submitting a key goes through tryActivate, which uses
 * a local key check when the media is mounted and TurboActivate otherwise. A background
 * ActivationWorker stores its replies on the dialog and then hands control back to handleReplies
 * on the event thread. Trial-key requests also run on their own thread, and their results are
 * applied on the event thread.
 */
package com.velravik.desktop.licensing;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.common.HtmlLink;
import com.velravik.desktop.ui.common.IconButton;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.ui.betting.panel.ProgressDialog;
import com.velravik.desktop.ui.dialog.ProxyDialog;
import com.velravik.desktop.licensing.keycode.KeyGenerator;
import com.velravik.desktop.util.Logger2;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import turboactivate.TurboActivate;
import turboactivate.TurboActivateException;

// Dialog prompting the user to activate the product with a key or to request a trial key
public final class ActivationDialog 
extends JDialog  
{
	// States for which the dialog will be made
	private static int MODE_PURCHASE = 0;
	private static int MODE_DEMO = 1;
	private static int MODE_EXPIRED = 2;
	/**
	 * Not a mode: it numbers the second page's background file. Modes 0–2 and this index 3
	 * together name the images startbg0 through startbg3.
	 */
	private static int BACKGROUND_INDEX = 3;
	
	/**
	 * Static, so it is shared by every dialog instance and read once when the class loads. It
	 * prefills the key field, submitKey overwrites it, and handleReplies copies it into
	 * Messages.activeKey.
	 */
	protected static String productKey = LicenseChecker.resolveIdentity();
	
	/**
	 * Static and prefilled from the saved address. Every readEmail call overwrites it with the
	 * trimmed, comma-corrected field text, even when that text then fails the address check.
	 */
	private static String email = Messages.getSavedEmail();
	
	// The trial key sent to the user after entering email
	private String trialKey = null;
	
	private JPanel mainPage;
	
	private JPanel trialPage;
	
	private JTextField keyField;
	
	private ProgressDialog progressIndicator;
	
	private Image mainImage;
	
	private Image trialImage;

	private Frame parentFrame;

	private String pendingMessage;

	/**
	 * Set true by markFinishedAndClose and by showTrialPage, and never reset. Callers read it
	 * through isFinished once the modal constructor has returned.
	 */
	private boolean finished = false;
	
	/**
	 * The constructor replaces this default through determineMode before any page is laid out or
	 * painted.
	 */
	private int mode = MODE_EXPIRED;
	
	// The card layout and the panel on which it will rest
	private CardLayout cardLayout = new CardLayout();
	private JPanel cardPanel;
	
	// The remaining time on the demo and the buttons associated with demo mode
	private JLabel timeRemainingLabel;
	
	private JButton startDemoButton;
	
	private JButton startOnlineButton;
	
	/**
	 * Created hidden. It shares its bounds with startDemoButton on the second page, and
	 * updateTimeRemaining swaps the two once demo time has expired.
	 */
	JButton buyNowButton;

	// The button that validates the key entered in the input gui element
	private IconButton validateButton;

	// The field for the e-mail address used to request a trial key
	private JTextField keyTextField;

	// Checkbox that controls whether the user will receive promotional email or not
	private JCheckBox promotionsCheckBox;

	private JButton trialButton;
	
	// Contains the plain-text replies to the activation request
	private String[] replies;
	
	/**
	 * The order matters: determineMode must run before createCardPanel because layout and images
	 * depend on mode. The dialog is modal, so setVisible(true) at the end blocks until dispose,
	 * and the constructor returns only after the dialog has closed.
	 */
	public ActivationDialog(Component frameLike)
	{
		super(JOptionPane.getFrameForComponent(frameLike));
		
		parentFrame = JOptionPane.getFrameForComponent(frameLike);

		determineMode();
				
		this.setTitle(Messages.getString("KeyPromptDialog.ProductActivationHeading"));
		
		this.setModal(true);

		getContentPane().add(createCardPanel());
		
		ImageLoader.applyIcon(this);

		setResizable(false);
		
		// The default close action is disabled so that closing the window is handled only by
		// WindowCloser.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		
		class WindowCloser extends WindowAdapter
		{
			public void windowClosing(WindowEvent e)
			{
				// In purchase mode, closing counts as finished and only disposes the dialog. In
				// demo or expired mode, closing ends the whole application with status 0.
				if (mode == MODE_PURCHASE)
				{
					markFinishedAndClose();
				}
				else
				{
					System.exit(0);
				}
			}
		}
		
		addWindowListener(new WindowCloser());
		
		setVisible(true);
	}

	private String getEditionSuffix()
	{
	     // Example: a non-standard edition in mode 2 loads startbg2.png. A standard edition always
	     // loads startbg0-std.png, because determineMode leaves a standard edition in
	     // MODE_PURCHASE.
	     return Messages.isStandardEdition() ? "-std" : "";
	}
	
	private Frame getParentFrame()
	{
		return parentFrame;
	}
	
	/**
	 * Each page is built once, with a null layout, so every child is placed by absolute bounds
	 * matching the 780×550 backgrounds. CardLayout shows the first card added, "main", and
	 * showTrialPage switches to "page2".
	 */
	private JPanel createCardPanel()
	{
		if (mainPage == null)
		{
			class MainBackgroundPanel extends JPanel
			{
				public MainBackgroundPanel() {}
				
				/**
				 * We do not clear the background in this one
				 * because the parent will do this for us.
				 */
	            public void update(Graphics g) { /* nop */ }
	            
				public void paintComponent(Graphics g2d)
				{
					// Images load lazily on the first paint. loadImages fills both images at once,
					// so whichever page paints first also prepares the other page's image.
					if (mainImage == null)
					{
						loadImages();
					}
					
					g2d.drawImage(mainImage, 0, 0, null);

				}
			}
			mainPage = new MainBackgroundPanel();
			
			mainPage.setLayout(null);
			mainPage.setPreferredSize(new Dimension(780, 550));
			layoutMainPage();
		}
		
		if (trialPage == null)
		{
			class TrialBackgroundPanel extends JPanel
			{
				public TrialBackgroundPanel() {}
				/**
				 * We do not clear the background in this one
				 * because the parent will do this for us.
				 */
	            public void update(Graphics g) { /* nop */ }
				public void paintComponent(Graphics g2d)
				{
					if (trialImage == null)
					{
						loadImages();
					}
					
					g2d.drawImage(trialImage, 0, 0, null);
				}
			}
			trialPage = new TrialBackgroundPanel();
			
			trialPage.setLayout(null);
			trialPage.setPreferredSize(new Dimension(780, 550));
			layoutTrialPage();
		}

		cardPanel = new JPanel();
        cardPanel.setLayout(cardLayout);

        //  Create the panel that contains the "cards".
        cardPanel.add(mainPage, "main");
        cardPanel.add(trialPage, "page2");
        return cardPanel;
	}

	private void loadImages()
	{
		mainImage = (ImageLoader.loadImage(Messages.getResource("pix/activate/startbg"+mode+getEditionSuffix()+".png"), this));
		trialImage = (ImageLoader.loadImage(Messages.getResource("pix/activate/startbg"+BACKGROUND_INDEX+".png"), this));
	}
			
	/**
	 * The three checks are independent, but mode holds a single value, so exactly one branch runs.
	 * Demo and expired mode use the same positions; expired mode puts the trial button where demo
	 * mode puts Buy Now, and adds it disabled.
	 */
	private void layoutMainPage()
	{
		if (mode == MODE_DEMO)
		{
			addToMainPage(this.getKeyTextField(), 305, 405, 200, 25);
			addToMainPage(this.getValidateButton(), 130, 467, 467, 22);
			addToMainPage(this.createBuyNowAndSaveButton(), 419, 304, 304, 22);
			addToMainPage(this.createBuyNowButton(), 68, 304, 304, 22);
			addToMainPage(getProgressIndicator(), 525, 395, 64, 64);
			
			addToMainPage(createSupportLink(), 405, 520, 400, 24);
			addToMainPage(createProxyLink(), 20, 510, 300, 44);
		}
		if (mode == MODE_PURCHASE)
		{
			// Regular purchase
			addToMainPage(getKeyTextField(), 360, 272, 200, 25);
			addToMainPage(this.getValidateButton(), 181, 340, 467, 22);
			
			// Position of the progress indicator
			addToMainPage(getProgressIndicator(), 570, 260, 64, 64);		
			
			addToMainPage(createSupportLink(), 525, 414, 200, 84);
			addToMainPage(createPurchaseLink(), 265, 335, 300, 134);
			addToMainPage(createProxyLink(), 120, 410, 200, 84);
		}
		
		// Even the expired dialog will contain an input field
		if (mode == MODE_EXPIRED)
		{
			addToMainPage(this.getKeyTextField(), 305, 405, 200, 25);
			addToMainPage(this.getValidateButton(), 130, 467, 467, 22);
			addToMainPage(this.createBuyNowAndSaveButton(), 419, 304, 304, 22);
			addToMainPage(this.getTrialButton(), 68, 304, 304, 22);
			getTrialButton().setEnabled(false);
			addToMainPage(getProgressIndicator(), 525, 395, 64, 64);
			
			addToMainPage(createSupportLink(), 405, 520, 400, 24);
			addToMainPage(createProxyLink(), 20, 510, 300, 44);
		}
	}
	
	/**
	 * The start-demo and Buy Now buttons occupy identical bounds. Only one is visible at a time,
	 * because Buy Now starts hidden and updateTimeRemaining swaps them.
	 */
	private void layoutTrialPage()
	{
		addToTrialPage(this.getStartDemoButton(), 134, 463, 200, 30);
		
		addToTrialPage(this.getBuyNowButton(),134, 463, 200, 30);

		if (!Messages.isDemoOnly())
		{
			addToTrialPage(this.getStartOnlineButton(),454, 463, 200, 30);
		}
		
		// Position of the time remaining display
		addToTrialPage(this.getTimeRemainingLabel(), 134, 500, 200, 24);

		// Special attention for "online only"
		if (!Messages.isDemoOnly())
		{
			addToTrialPage(createOnlineOnlyLabel(), 404, 500, 300, 24);
		}
	}
	
	/**
	 * Depends on timeRemainingLabel already existing; layoutTrialPage creates it during
	 * construction.
	 */
	private void updateTimeRemaining()
	{
		if (Messages.isDemoTimeExpired())
		{
			timeRemainingLabel.setText(Messages.getString("KeyPromptDialog.DemoTimeExpired"));
			// Now we will continue to display the button appropriate for this stage
			getStartDemoButton().setVisible(false);
			getBuyNowButton().setVisible(true);
		}
		else
		{
			// The remaining time from DemoTrial is inserted as the single argument of the
			// time-remaining pattern.
			Object[] text = new Object[] { DemoTrial.getRemainingTime() };
			timeRemainingLabel.setText(Messages.format("KeyPromptDialog.TimeRemainingPattern", text));
		}
	}
	
	private JLabel getTimeRemainingLabel()
	{
		if (timeRemainingLabel == null)
		{
			timeRemainingLabel = new JLabel(Messages.getString("KeyPromptDialog.RetrievingTimeRemaining"), SwingConstants.CENTER);
		}
		return timeRemainingLabel;
	}
	
	private JLabel createOnlineOnlyLabel()
	{
		String html = "";
		if (Messages.useSmallFonts())
		{
			html = "<html><font size=2>";
		}
		return new JLabel(html+Messages.getString("KeyPromptDialog.OnlineOnlyNotDemoTime"), SwingConstants.CENTER);
	}
	
	/**
	 * Lazily created once, with an HTML label so the text renders bold at font size 3.
	 */
	private JButton getStartDemoButton()
	{
		if (startDemoButton == null)
		{
			startDemoButton =
				new JButton("<html><font size=3><b>"+Messages.getString("KeyPromptDialog.StartFullAccessDemo")+"</b></font></html>"); 
			class StartDemoListener implements ActionListener
			{
				public void actionPerformed(ActionEvent evt)
				{
					// Starting the demo and disposing lets the blocked constructor return.
					// finished is already true here, because showTrialPage set it before this page
					// became visible.
					DemoTrial.start();
					dispose();
				}
			}
			startDemoButton.addActionListener(new StartDemoListener());
		}
		return startDemoButton;
	}

	private JButton getBuyNowButton()
	{
		if (buyNowButton == null)
		{
			buyNowButton =
				new JButton("<html><font size=3><b>"+Messages.getString("KeyPromptDialog.BuyNow")+"</b></font></html>");
			buyNowButton.setVisible(false);
			class BuyNowListener implements ActionListener
			{
				public void actionPerformed(ActionEvent evt)
				{
					activateKey();
				}
			}
			buyNowButton.addActionListener(new BuyNowListener());
		}
		return buyNowButton;
	}
	
	private JButton getStartOnlineButton()
	{
		if (startOnlineButton == null)
		{
			startOnlineButton =
				new JButton("<html><font size=3><b>"+Messages.getString("KeyPromptDialog.StartOnlineOnly")+"</b></font></html>"); 
			class StartOnlineListener implements ActionListener
			{
				public void actionPerformed(ActionEvent evt)
				{
					// Sets the same licenseState value that handleReplies sets for an END reply,
					// then closes without starting the demo.
					Messages.licenseState = 3;
					dispose();
				}
			}
			startOnlineButton.addActionListener(new StartOnlineListener());
		}
		return startOnlineButton;
	}
	
	/**
	 * A single shared instance. Each layout branch adds it to the main page once, and the
	 * activation and trial-request paths show, hide, start and stop this same object.
	 */
	public ProgressDialog getProgressIndicator()
	{
		if (progressIndicator == null)
		{
			// Setup progress indicator
			progressIndicator = new ProgressDialog(AppController.getInstance());
			
			progressIndicator.setVisible(false);
		}
		return progressIndicator;
	}
	
	private JButton createProxyButton()
	{
		JButton proxyButton =
			new JButton(Messages.getString("KeyPromptDialog.ProxySetupButton"));
		proxyButton.setOpaque(!Messages.useSmallFonts());
				
		class ProxySetupListener implements ActionListener
		{
			public void actionPerformed(ActionEvent evt)
			{
				// Open proxy settings dialog
				openProxySettings();
			}
		}
		proxyButton.addActionListener(new ProxySetupListener());
		return proxyButton;
	}
	
	private JButton createBuyNowAndSaveButton()
	{
		// Slots are filled out of file order: slot 0 gets the -on image, slot 1 the -off image, 2
		// the disabled image and 3 the pressed image. Every IconButton built here uses this same
		// slot layout.
		ImageIcon[] icons = new ImageIcon[4];
		icons[1] = new ImageIcon(ImageLoader.loadImage(Messages.getResource("pix/activate/order-off.png"), this));
		icons[0] = new ImageIcon(ImageLoader.loadImage(Messages.getResource("pix/activate/order-on.png"), this));
		icons[2] = new ImageIcon(ImageLoader.loadImage(Messages.getResource("pix/activate/order-disabled.png"), this));
		icons[3] = new ImageIcon(ImageLoader.loadImage(Messages.getResource("pix/activate/order-pressed.png"), this));
		IconButton button = new IconButton(icons,
				Messages.getString("KeyPromptDialog.BuyNowAndSave"),new Dimension(10,10));
		
		class BuyNowAndSaveListener implements ActionListener
		{
			public void actionPerformed(ActionEvent evt)
			{
				activateKey();
			}
		}
		button.addActionListener(new BuyNowAndSaveListener());
		return button;
	}
	
	private JButton createBuyNowButton()
	{
		ImageIcon[] icons = new ImageIcon[4];
		
		icons[1] = new ImageIcon(ImageLoader.loadImage(Messages.getResource("pix/activate/order-off.png"), this));
		icons[0] = new ImageIcon(ImageLoader.loadImage(Messages.getResource("pix/activate/order-on.png"), this));
		icons[2] = new ImageIcon(ImageLoader.loadImage(Messages.getResource("pix/activate/order-disabled.png"), this));
		icons[3] = new ImageIcon(ImageLoader.loadImage(Messages.getResource("pix/activate/order-pressed.png"), this));
		IconButton button = new IconButton(icons,
				Messages.getString("KeyPromptDialog.BuyNow"),new Dimension(10,10));
		
		class BuyNowListener implements ActionListener
		{
			public void actionPerformed(ActionEvent evt)
			{
				activateKey();
			}
		}
		button.addActionListener(new BuyNowListener());
		return button;
	}
	
	/**
	 * Shared by all modes. startActivation disables it, and resetActivationUi and
	 * showActivationFailed enable it again.
	 */
	protected IconButton getValidateButton()
	{
		if (validateButton == null)
		{
			ImageIcon[] icons = new ImageIcon[4];
			
			icons[1] = new ImageIcon(ImageLoader.loadImage(Messages.getResource("pix/activate/validate-off.png"), this));
			icons[0] = new ImageIcon(ImageLoader.loadImage(Messages.getResource("pix/activate/validate-on.png"), this));
			icons[2] = new ImageIcon(ImageLoader.loadImage(Messages.getResource("pix/activate/validate-disabled.png"), this));
			icons[3] = new ImageIcon(ImageLoader.loadImage(Messages.getResource("pix/activate/validate-pressed.png"), this));
			validateButton = new IconButton(icons,
				Messages.getString("KeyPromptDialog.ValidateYourKey"),new Dimension(10,10));
			
			class ValidateListener implements ActionListener
			{
				public void actionPerformed(ActionEvent evt)
				{
					submitKey();
				}
			}
			validateButton.addActionListener(new ValidateListener());
		}
		return validateButton;
	}
	
	/**
	 * Pressing Enter in the e-mail field requests a trial key, the same as the trial button.
	 */
	protected JTextField getKeyField()
	{
		if (keyTextField == null) 
		{
			keyTextField = new JTextField(email);
			
			class EmailListener implements ActionListener
			{
				public void actionPerformed(ActionEvent evt)
				{
					requestTrialKey();
				}
			}
			keyTextField.addActionListener(new EmailListener());
			
		}
		return keyTextField;
	}
	
	protected JCheckBox getPromotionsCheckBox()
	{
		if (promotionsCheckBox == null)
		{
			promotionsCheckBox = new JCheckBox(Messages.getString("KeyPromptDialog.EmailRelevantPromotions"));
			promotionsCheckBox.setOpaque(false);
		}
		return promotionsCheckBox;
	}
	
	protected JButton getTrialButton()
	{
		if (trialButton == null)
		{
			ImageIcon[] icons = new ImageIcon[4];

			icons[1] = new ImageIcon(ImageLoader.loadImage(Messages.getResource("pix/activate/trial-off.png"), this));
			icons[0] = new ImageIcon(ImageLoader.loadImage(Messages.getResource("pix/activate/trial-on.png"), this));
			icons[2] = new ImageIcon(ImageLoader.loadImage(Messages.getResource("pix/activate/trial-disabled.png"), this));
			icons[3] = new ImageIcon(ImageLoader.loadImage(Messages.getResource("pix/activate/trial-pressed.png"), this));

			trialButton = new IconButton(icons,
					Messages.getString("KeyPromptDialog.RequestKeyToStartDemo"),new Dimension(10,10));
			
			class TrialListener implements ActionListener
			{
				public void actionPerformed(ActionEvent evt)
				{
					requestTrialKey();
				}
			}
			trialButton.addActionListener(new TrialListener());
		}
		return trialButton;
	}
	
	private void addToMainPage(JComponent component, int x, int y, int width, int height)
	{
		mainPage.add(component);
		component.setBounds(x, y, width, height);
	}
	
	private void addToTrialPage(JComponent component, int x, int y, int width, int height)
	{
		trialPage.add(component);
		component.setBounds(x, y, width, height);
	}

	// Hides the progress indicator and re-enables validation on the event thread
	final void resetActivationUi()
	{
		// The worker thread calls this method, so the component changes are posted to the event
		// thread. Because invokeLater runs tasks in order, this reset runs before the
		// CompletionRunnable the worker queues after it.
		class ResetRunnable implements Runnable
		{
			public void run()
			{
				getProgressIndicator().stop();
				getProgressIndicator().setVisible(false);
				getValidateButton().setEnabled(true);
			}
		}
		SwingUtilities.invokeLater(new ResetRunnable());
	}
	
	private JTextField getKeyTextField()
	{
		if (keyField == null)
		{
			// Prefilled with the static productKey and 30 columns wide. Pressing Enter submits the
			// key, the same as the validate button.
			keyField = new JTextField(productKey, 30);
			
			class SubmitKeyListener implements ActionListener
			{
				public void actionPerformed(ActionEvent evt)
				{
						submitKey();
				}
			}
			keyField.addActionListener(new SubmitKeyListener());
		}
		return keyField;
	}

	/**
	 * Continues with the demo: either starts it directly or shows the
	 * page with the remaining demo time.
	 */
	private final void showTrialPage()
	{
		// Set before either branch, so the dialog counts as finished whether the demo starts
		// immediately or the second page is shown.
		finished = true;
		// A demo-only build with time left skips the second page entirely. Otherwise the page is
		// shown with a fresh time reading, which also swaps in Buy Now if time has run out.
		if (Messages.isDemoOnly() && !Messages.isDemoTimeExpired())
		{
			DemoTrial.start();
			dispose();
		}
		else
		{
			updateTimeRemaining();
			cardLayout.show(cardPanel, "page2");
		}
	}
	
	private final void markFinishedAndClose()
	{
		finished = true;
		dispose();
	}
	
	public final boolean isFinished()
	{
		return finished;
	}
	
	private JComponent createSupportLink()
	{
		String suffix = Messages.getString("KeyPromptDialog.CustomerSupport");
		// The customer-support text is inserted into the help pattern, and the result is wrapped
		// in html tags so HtmlLink renders it as markup.
		String formatString = "<html>"+Messages.format("KeyPromptDialog.NeedHelpActivationPattern", new Object[] { suffix })+"</html>";
		HtmlLink label = new HtmlLink(formatString);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		
		class SupportLinkListener implements ActionListener
		{
			public void actionPerformed(ActionEvent e)
			{
				String urlTanl = Messages.getString("KeyPromptDialog.SupportURL");
				Messages.openUrl(ActivationDialog.this, urlTanl);;
			}
		}
		label.addLinkListener(new SupportLinkListener());
		return label;
	}
	
	private JComponent createPurchaseLink()
	{
		// This literal fills the pattern's only placeholder.
		String original = "GET IT NOW";
		
		String formatString = "<html>"+Messages.format("KeyPromptDialog.GetItNowPattern", new Object[] { original })+"</html>";
		HtmlLink label = new HtmlLink(formatString);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		
		class PurchaseLinkListener implements ActionListener
		{
			public void actionPerformed(ActionEvent e)
			{
				String urlTanl = Messages.getString("KeyPromptDialog.PurchaseURL");
				Messages.openUrl(ActivationDialog.this, urlTanl);
			}
		}
		label.addLinkListener(new PurchaseLinkListener());
		return label;
	}
	
	private JComponent createProxyLink()
	{
		String formerly = "";
		if (Messages.useSmallFonts())
		{
			formerly = "<font size=2>";
		}
		String suffix = Messages.getString("KeyPromptDialog.ConfigureYourProxySettings");
		String formatString = "<html>"+formerly+Messages.format("KeyPromptDialog.ProxyServerPattern", new Object[] { suffix })+"</html>";
		HtmlLink label = new HtmlLink(formatString);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		
		class ProxyLinkListener implements ActionListener
		{
			public void actionPerformed(ActionEvent e)
			{
				openProxySettings();
			}
		}
		label.addLinkListener(new ProxyLinkListener());
		return label;
	}
	
	/**
	 * Unlike submitKey, this path normalises the key first. readEmail returns null for an address
	 * that fails its check, and that null is passed on to PurchaseHelper. The dialog closes only
	 * if verifyPurchase returns true.
	 */
	protected void activateKey()
	{
		String activationKey =
			getKeyTextField().getText();
			activationKey = normalizeKey(activationKey);
		if (PurchaseHelper.verifyPurchase(activationKey, readEmail(),
				"demoA-"+Messages.getBuildId(), this))
		{
			markFinishedAndClose();
		}
	}

	protected void openProxySettings()
	{
		new ProxyDialog(this);
	}

	/**
	 * Null or empty keys are rejected without creating a KeyGenerator. Otherwise the result is
	 * whatever verifyKey reports for this product ID.
	 */
	private boolean isKeyLocallyValid(String key)
	{
		// If the key is empty it is deemed invalid here as well
		if ((key != null) && (key.length() > 0))
		{
			KeyGenerator generator = new KeyGenerator();

			if (generator.verifyKey(key, Messages.getProductId()))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		return false;
	}

	/**
	 * Both accessors are synchronized because the worker thread writes replies while the event
	 * thread reads them; the shared lock makes the write visible to the reader.
	 */
	public synchronized String[] getReplies()
	{
		return replies;
	}

	public synchronized void setReplies(String[] replies)
	{
		this.replies = replies;
	}

	protected void submitKey()
	{
		// Get the key from the UI
		productKey = getKeyTextField().getText();

		if (productKey.length() == 0)
		{
			JOptionPane.showMessageDialog(this,
				Messages.getString("KeyPromptDialog.InvalidKeyDescription"),
				Messages.getString("KeyPromptDialog.InvalidKey"),
				JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (tryActivate(productKey))
			return;
		
		// Reached only when tryActivate returns false, including when it swallows an exception.
		showActivationFailed();
	}

	/**
	 * Tells the user that the activation failed and re-enables the
	 * validate button.
	 */
	private void showActivationFailed()
	{
		String text = Messages.isStandardEdition() ? "Table Wizard" : "Table Wizard"; 
		Object[] tokens = new Object[] { text };
		String label = "";
		// Chooses the message variant by whether the media is currently mounted.
		if (AppController.getInstance().isCdMounted())
		{
			label = Messages.format("KeyPromptDialog.ActivationFailedAndCDMounted", tokens);
		}
		else
		{
			label = Messages.format("KeyPromptDialog.ActivationFailed", tokens);
		}
		String title = Messages.getString("KeyPromptDialog.ProductActivation");
		JOptionPane.showMessageDialog(this, label, title, JOptionPane.ERROR_MESSAGE);
		// Re-enables validation so the user can try again.
		getValidateButton().setEnabled(true);			
	}
	
	private boolean tryActivate(String key)
	{
		// Two routes. A key that passes the local KeyGenerator check while the media is mounted is
		// accepted offline and stored in preferences. Any other key goes through TurboActivate.
		boolean mediaPresent = AppController.getInstance().isCdMounted();
		// A locally valid key with the media present is accepted without the server
		if (this.isKeyLocallyValid(key) && mediaPresent)
		{
			Messages.enableFullVersion();
			// Save out this key as valid key to this computer
			ActivationDialog.storeIdentity(key);
			markFinishedAndClose();
			
			return true;
		}
		
		// Otherwise activate through TurboActivate
		try
		{
			TurboActivate ta = new TurboActivate("YOUR_TURBOACTIVATE_GUID");
			boolean isValid = ta.IsProductKeyValid();
			String existingKey;
			try
			{
				// If no key can be read, the existing key is treated as "", so any non-empty key
				// counts as different.
				existingKey = ta.GetPKey();
			}
			catch (TurboActivateException e)
			{
				existingKey = "";
			}
			// Equivalent to !isValid || key differs from the stored one. Example: with valid
			// stored key A, entering A activates directly, while entering B tries to save B first.
			// A key that CheckAndSavePKey rejects is passed to ExtendTrial, and the method returns
			// true without closing the dialog.
			if ((isValid && !existingKey.equals(key)) || !isValid)
			{
				if (ta.CheckAndSavePKey(key))
				{
					ta.Activate();
					markFinishedAndClose();
					return true;
				}
				else
				{
					ta.ExtendTrial(key);
					return true;
				}
			}
			else
			{
				ta.Activate();
				markFinishedAndClose();
				return true;
			}
			
		}
		catch (TurboActivateException e)
		{
		}
		catch (Exception e)
		{
		}
		// Reached only after an exception; the caller then shows the failure message.
		return false;
	}

	/**
	 * Example: " IoL|X " is trimmed and lowercased to "iol|x", then mapped to "101:x". Throws on
	 * null; both callers pass text-field contents, which are never null.
	 */
	protected String normalizeKey(String s)
	{
		// Map easily confused characters to a single form
	     s = s.trim().toLowerCase();
	     s = s.replace('i', '1');
	     s = s.replace('l', '1');
	     s = s.replace('o', '0');
	     s = s.replace('|', ':');
	     return s;
	}

	/**
	 * Processes the replies stored by the activation worker.
	 */
	final void handleReplies()
	{
		// Pick out what was replied
		String[] replies = getReplies();
		if (replies != null && replies[0] != null)
		{
			LicenseChecker checker = new LicenseChecker();
			boolean verified = checker.verifyLicense(replies[0]);
			Object[] tokens = new Object[] { replies[1] };
			if (verified)
			{
				// A verified license is saved through saveKey, which writes through
				// LicenseChecker, rather than through this class's storeIdentity.
				saveKey(replies[0]);
				String description = Messages.getString("KeyPromptDialog.ThankYouAllFunctionsNowUnlocked");
				
				JOptionPane.showMessageDialog(this.getParentFrame(),
					description, Messages.getString("KeyPromptDialog.ProductActivation"),
					JOptionPane.INFORMATION_MESSAGE);
				Messages.licenseState = 5;
				markFinishedAndClose();
				return;
			}
			else // either it is declared invalid or a demo reply
			{
				try
				{
					if (replies.length <= 1 || replies[1] == null)
					{
						return;
					}
					String replyString = replies[1];
					String[] nFormed = replyString.split("\\|");
					if (nFormed.length != 3)
					{
						return;
					}
					if (nFormed[0].equals("OK"))
					{
						Messages.licenseState = 2;
						int days = Integer.parseInt(nFormed[2]);
						Messages.demoDays = days;
						Messages.demoTerm = Integer.parseInt(nFormed[1]);
					}
					else if (nFormed[0].equals("END"))
					{
						Messages.licenseState = 3;
					}
					else
					{
						Messages.licenseState = 4;
						showDiscontinued();
						return;
					}
					// Records the key last stored in productKey, not the license text from the
					// reply.
					Messages.activeKey = ActivationDialog.productKey;
					Messages.saveSettings();
					showTrialPage();
					return; 
				}
				catch (Exception e)
				{
					Logger2.log(e);
					String desc = Messages.format("KeyPromptDialog.ActivationFailedPattern", tokens);
					JOptionPane.showMessageDialog(this.getParentFrame(), desc,
						Messages.getString("KeyPromptDialog.ProductActivation"),
						JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
		} 
		else // The key was not reported ok
		{
			showActivationFailed();
		}	
	}
	
	private void showDiscontinued()
	{
		String s = Messages.getString("KeyPromptDialog.KeyDiscontinued");
		JOptionPane.showMessageDialog(this.getParentFrame(), s,
				Messages.getString("KeyPromptDialog.ProductActivation"),
				JOptionPane.ERROR_MESSAGE);
		
	}
	
	/**
	 * Shows progress at a fixed 50 and disables validation before starting the thread. This keeps
	 * a second submission from overlapping, and it means the worker's reset can never run before
	 * these changes.
	 */
	private void startActivation(String key)
	{
		// Show the progress indicator while the activation runs
		getProgressIndicator().setVisible(true);
		getProgressIndicator().setProgress(50);
		getValidateButton().setEnabled(false);
		new Thread(new ActivationWorker(this, key), "Activation Thread").start();
	}

	public static void saveKey(String key)
	{
		LicenseChecker.storeIdentity(key);
	}
	
	/**
	 * Writes the same value under the same name to both the user and the system preference trees.
	 */
	public static void storeIdentity(String key)
	{
        Messages.getUserPreferences().put("XIDENTITY2", key);
        Messages.getSystemPreferences().put("XIDENTITY2", key);
	}
	
	/**
	 * An address that fails readEmail only shows an error. A valid one locks the trial button and
	 * e-mail field and shows progress, so no second request can start before sendTrialRequest's
	 * reply re-enables them.
	 */
	protected void requestTrialKey()
	{
		String s = readEmail();
		if (s == null)
		{
			JOptionPane.showMessageDialog(this,				
					Messages.getString("KeyPromptDialog.ValidEmail"),
					Messages.getString("KeyPromptDialog.InvalidEmail"),
					JOptionPane.ERROR_MESSAGE);
		}
		else
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			getProgressIndicator().setVisible(true);
			getProgressIndicator().start();
			getTrialButton().setEnabled(false);
			getKeyField().setEnabled(false);
			Messages.saveEmail(s);
			sendTrialRequest(s);
		}
	}

	private String readEmail()
	{
		email = getKeyField().getText().trim();
		
		email = email.replace(',', '.');
		
		// Very simple check for something@something.something
		if (!email.matches(".*@.*\\..*"))
		{
			return null;
		}
		return email;
		
	}
	
	/**
	 * The network call runs on its own thread, and every UI update is posted back to the event
	 * thread. A usable reply[0] holds at least three '|' fields. Example: "OK|ABC-123|Check your
	 * mail" puts ABC-123 into the product key field and shows "Check your mail". The first field
	 * is not read.
	 */
	private void sendTrialRequest(final String emailAddress)
	{
		
		class TrialRequestRunnable implements Runnable
		{
			public void run()
			{
				final String[] reply = new TrialRequestClient().submitTrialRequest(emailAddress);
				class TrialReplyRunnable implements Runnable
				{
					public void run()
					{
						
						setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						getProgressIndicator().stop();
						getProgressIndicator().setVisible(false);
						getTrialButton().setEnabled(true);
						getKeyField().setEnabled(true);
						if (reply != null && reply[0] != null && reply[0].indexOf('|') != -1)
						{
							String replyDialogText = "";
													
							for (int i=0; i<reply.length; i++)
							{
								Messages.log("REPLY ["+i+"]:"+reply[i]);
							}
							String[] temp = reply[0].split("\\|");
							// An empty key field in the reply leaves the product key field
							// unchanged, but the message is still shown.
							if (temp[1].length() > 0)
							{
								trialKey = temp[1].trim();
								if (trialKey != null)
								{
									getKeyTextField().setText(trialKey);
								}
							}
							replyDialogText = temp[2];
							
							// Show text
							JOptionPane.showMessageDialog(getParent(), replyDialogText);
						}
						else // reply was not usable
						{
							JOptionPane.showMessageDialog(getParent(), 
									Messages.getString("KeyPromptDialog.RequestFailedNet"),
									Messages.getString("KeyPromptDialog.RequestFailed"),
									JOptionPane.ERROR_MESSAGE);
						}
					}
				}
				SwingUtilities.invokeLater(new TrialReplyRunnable());
			}
		}
		new Thread(new TrialRequestRunnable(), "Trial Key Request Thread").start();
	}

	/**
	 * Returns the trial key received from the server, if any.
	 */
	public String getTrialKey()
	{
		return trialKey;
	}

	/**
	 * Starts from purchase, and a standard edition always stays there without consulting the code.
	 * The three prefixes cannot overlap, so at most one check matches; for example "DEMO-2" gives
	 * MODE_DEMO, and an unrecognised code stays in purchase mode.
	 */
	private void determineMode()
	{
		String code = Messages.getEditionCode();
		mode = MODE_PURCHASE;
		if (Messages.isStandardEdition())
			return;
		if (code.startsWith("PUR"))
		{
			mode = MODE_PURCHASE;	
		}
		if (code.startsWith("DEMO"))
		{
			mode = MODE_DEMO;
		}
		if (code.startsWith("EXP"))
		{
			mode = MODE_EXPIRED;
		}
	}
	
	/**
	 * Activate a key and returns true if it succeeded
	 */
	public static boolean activateFromCode(String key)
	{
		ActivationClient client = new ActivationClient();
		client.setOrigin(Messages.getIdentity());
		String[] answer = client.submitActivation(key);
		if ((answer != null) && (answer[0] != null))
		{
			LicenseChecker licenseChecker = new LicenseChecker();
			licenseChecker.setIdentityOverride(Messages.getIdentity());
			if (licenseChecker.verifyLicense(answer[0]))
			{
				ActivationDialog.saveKey(answer[0]);
				Messages.licenseState = 5;
				DemoTrial.stop();
				return true;
			}
			else
			{
				return false;
			}
		}
		return false;
	}
}
