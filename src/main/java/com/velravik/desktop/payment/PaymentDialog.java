/*
 * Runs a modal purchase dialog. It loads product pricing from a server on a background thread and
 * collects an email, an optional promo code, and either card and billing details or third-party
 * account details. It then posts a sale request and activates a license from the reply. The
 * constructor builds the panels through lazy build and get methods that cache into fields, starts
 * the pricing fetch, and blocks in setVisible(true) until dispose. Combo changes route through
 * itemStateChanged, which switches CardLayout cards and recomputes totalCents. Submission
 * validates fields, collects values keyed by component names, and hands them to sendPayment, which
 * finishes on its own thread and sets purchaseSucceeded for the static purchase method to read.
 */
package com.velravik.desktop.payment;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.licensing.LicenseManager;
import com.velravik.desktop.ui.betting.panel.ProgressDialog;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.ui.layout.ComponentLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Registers itself as the ItemListener of the payment-type and country combos, so one handler
 * serves all of them and tells them apart by event source.
 */
public class PaymentDialog extends JDialog implements ItemListener {

	/**
	 * Name given to the CardLayout panel that holds the region inputs.
	 */
	private static final String countryPanelName = "COUNTRY_PANEL";
	/**
	 * Indexes into paymentTypes; the Visa entry also names the card that holds the card form.
	 */
	private static final int VISA_INDEX = 0;
	private static final int MASTER_CARD_INDEX = 1;
	private String[] paymentTypes = {"VISA", "Master Card"};
	private static final int MAX_INPUT_LENGTH = 5;
			
	/**
	 * A set system property always takes precedence over the default picked through
	 * Messages.isTestServer().
	 */
	static final String PRODUCT_PRICING_URL = System.getProperty("velravik.payment.pricing.url", (Messages.isTestServer()) ? "https://www.cardadvisor.example/private/product_pricing.php" : "https://www.cardadvisor.example/private/product_pricing.php");
	static final String AUTH_SALE_URL = System.getProperty("velravik.payment.sale.url", (Messages.isTestServer()) ? "https://www.cardadvisor.example/private/authSale.php" : "https://www.cardadvisor.example/private/authSale.php");
	
	/**
	 * Shared indexes into countries, regionLabels and the switch in buildStatePanel, so the three
	 * must stay in the same order.
	 */
	private static final int PROVINCE_INDEX = 0;
	private static final int STATE_INDEX = 1;
	private static final int OTHER_INDEX = 2;
	/**
	 * Combo selections are compared case-insensitively against these names; any other country is
	 * treated as the Other entry.
	 */
	private String[] countries = {"Canada", "United States", "Other"};
	private String[] regionLabels = {"Province", "State", "Province/State"};
	private static final int DIALOG_WIDTH = 400;

	private JPanel userInfoPanel;
	private JPanel cardPanel;
	private JPanel emptyPanel;
	private JPanel extraPanel;
	private JPanel thirdPartyPanel;
	private JPanel buttonPanel;
	private JPanel pricePanel;
	private JLabel priceLabel;
	/**
	 * ProductEntry list filled by the background load task; its first element is the reference
	 * price for discount display and the default selection.
	 */
	private ArrayList products;
	private JComboBox cardTypeCombo;
	private JTextField cardNameField;
	private JTextField thirdPartyNameField;
	private JTextField cardNumberField;
	private JComboBox expiryMonthCombo;
	private JComboBox expiryYearCombo;
	private JTextField streetField;
	private JTextField street2Field;
	private JTextField zipField;
	private JTextField cityField;
	private JComboBox countryCombo;
	private JComboBox thirdPartyCountryCombo;
	private JPanel countryCardPanel;
	private JPanel cardPaymentPanel;
	private JLabel messageLabel;
	private JTextField otherRegionField;
	private JComboBox stateCombo;
	private JComboBox provinceCombo;
	private JComboBox thirdPartyTypeCombo;
	private JTextField netAccountField;
	private JTextField secureIdField;
	private String activationKey;
	private String email;
	private String referrer;
	/**
	 * Read by purchase through isPurchaseSuccessful once the modal dialog has been disposed.
	 */
	private boolean purchaseSucceeded;
	private JTextField emailField;
	private JTextField promoField;
	/**
	 * Stays null until pricing arrives or a promo code matches; while null the price label shows a
	 * placeholder and no discount id is sent.
	 */
	private ProductEntry selectedProduct = null;
	private JLabel statusLabel;
	private Frame parentFrame;
	Image backgroundImage = null;
	/**
	 * Stays -1 until a product is priced; sendPayment refuses to send while it is -1.
	 */
	private int totalCents = -1;
	ProgressDialog progressDialog;
	/**
	 * Reentrancy guard: itemStateChanged calls countryCombo.setSelectedItem, which fires a nested
	 * item event that must be ignored.
	 */
	private boolean isUpdating = false;
	/**
	 * Text is switched between the regionLabels entries by showRegionPanel.
	 */
	JLabel stateLabel = new JLabel("State");
	JButton submitCardButton;
	JButton cancelCardButton;
	JButton submitButton;
	JButton cancelButton;
	
	/**
	 * Returns true only when the dialog ends with a license applied. Demo and offline-purchase
	 * modes show notices and return false without building the dialog.
	 */
	public static boolean purchase(String serialNumber, String email, String referralId, Component parent) {
		
		if (Messages.isThirdPartyDemo()) {
			
			Messages.showNotice(AppController.getMainFrame().getContentPane(), Messages.thirdPartyName);

			JOptionPane.showMessageDialog(null,
					Messages.format("Payments.ThirdPartyDemoPurchasePattern", new Object[] {Messages.thirdPartyName}),
					Messages.getString("Payments.ThirdPartyDemoPurchaseTitle"),
					JOptionPane.INFORMATION_MESSAGE);
			
			return false;			
		}
		
		if (!Messages.canPurchaseOnline()) {
			Messages.showMessage(AppController.getMainFrame(), Messages.getPurchaseMessage());
			Messages.showPurchaseOptions();
			return false;
		}

		// The constructor blocks because the dialog is modal, so the flag is read only after
		// dispose.
		return new PaymentDialog(serialNumber, email, referralId, parent).isPurchaseSuccessful();
	}
	
	public PaymentDialog (String activationKey, String email, String referrer, Component parent) {
		
		super(JOptionPane.getFrameForComponent(parent));		
		parentFrame = JOptionPane.getFrameForComponent(parent);
		this.activationKey = activationKey;
		this.email = email;
		this.referrer = referrer;
		setPurchaseSuccessful(false);
		
		setModal(true);
		setTitle("Online Payment");
		setResizable(false);
		
		// Must come before getProducts, because the load task writes priceLabel and calls
		// selectProduct, which reads countryCombo; both are created here.
		getContentPane().add(buildContentPanel());
		getProducts();

		// The close box is handled by the listener below, so it can be ignored while a payment is
		// in progress.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
	
		class WindowCloseListener extends WindowAdapter {
			
			public void windowClosing(WindowEvent e) {
				
				// setButtonsEnabled(false) disables this button for the length of a payment
				// request, so closing the window does nothing then.
				if (cancelCardButton.isEnabled()) {
					
					purchaseSucceeded = false;
					dispose();
				}
			}
		}
		
		addWindowListener(new WindowCloseListener());
		setSize(new Dimension(DIALOG_WIDTH, 600));

		ImageLoader.centerOnScreen(this);
		
		// Blocks here until dispose, because the dialog is modal.
		setVisible(true);
	}
	
	private JPanel buildContentPanel() {
		
		// Panel whose update does nothing and whose paint draws the shared background image at the
		// top-left, loading it on the first paint only.
		class BackgroundPanel extends JPanel {
		
			public void update (Graphics g) {
				
			}
			
			public void paintComponent (Graphics g) {
				
				if (backgroundImage == null) {
					backgroundImage = ImageLoader.loadImage(Messages.getResourcePath("pix/activate/startbg4w.png"), this);
				}
				
				g.drawImage(backgroundImage, 0, 0, null);
			}
			
			BackgroundPanel (LayoutManager layout) {
				super(layout);
			}
		};
		
		

		// Stacks the price column and then the input form.
		JPanel panel = new BackgroundPanel(new ComponentLayout());
		JPanel price = buildPricePanel();
		JPanel buttons = buildButtonPanel();
		
		panel.add("vfill", price);
		panel.add("vfill", buttons);

		return panel;
	}

	private JPanel buildButtonPanel () {
		
		if (buttonPanel == null) {
			buttonPanel = new JPanel(new ComponentLayout(5,0));
			buttonPanel.setOpaque(false);
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
			// Created before the sub-panels because every verifier built below receives this label
			// to report its errors.
			messageLabel = new JLabel(" ");
			buttonPanel.add("br hfill", buildUserInfoPanel());
			buttonPanel.add("br hfill", getPaymentCardPanel());
			buttonPanel.add("br center", Box.createVerticalStrut(3));
			buttonPanel.add("br center", messageLabel);
		}
		
		return buttonPanel;
	}
	
	/**
	 * Created lazily and hidden; shared by the pricing fetch and the payment task, and also
	 * embedded in the price panel.
	 */
	public ProgressDialog getProgressDialog () {
		
		if (progressDialog == null) {
			
			progressDialog = new ProgressDialog(AppController.getMainFrame());
			progressDialog.setVisible(false);
		}
		
		return progressDialog;
	}

	private JPanel buildUserInfoPanel () {
		
		if (userInfoPanel == null) {

			JPanel panel = new JPanel(new ComponentLayout());
			panel.setOpaque(false);
			panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("User Information"), BorderFactory.createEmptyBorder(0,0,0,0)));
			String label = "Email Address";
			// Prefilled with the email passed to the constructor; EmailVerifier checks it whenever
			// focus leaves.
			emailField = new JTextField(email);
			emailField.setName("email");
			emailField.setInputVerifier(new EmailVerifier(messageLabel, label));
			panel.add("br left", new JLabel(label));
			panel.add("tab hfill", emailField);

			label = "Promo Code";
			promoField = new JTextField();
			promoField.setName("promo");
			// Besides validating, a matching promo code switches selectedProduct and so changes
			// the displayed total.
			PromoVerifier promoVerifier = new PromoVerifier(messageLabel, label);
			
			promoField.setInputVerifier(promoVerifier);
			panel.add("br left", new JLabel(label));
			panel.add("tab hfill", promoField);
			
			userInfoPanel = new JPanel(new ComponentLayout(5,0));
			userInfoPanel.setOpaque(false);
			userInfoPanel.add("br hfill", panel);
						
		}
		
		return userInfoPanel;
	}

	/**
	 * Divides by 100 and adds a prefix. For example, 2995 gives "USD 29.95" and 5 gives "USD .05",
	 * because the integer digits are optional. There is no grouping separator, and the decimal
	 * separator follows the default locale.
	 */
	private String formatUsdPrice (int cents) {
		
		DecimalFormat formatter = new DecimalFormat("USD ###.00");
		return formatter.format(((double)cents)/100.0);
	}
	
	/**
	 * Same formatting without the prefix; its result is sent as the amt parameter.
	 */
	private String formatAmount (int cents) {

		DecimalFormat formatter = new DecimalFormat("###.00");
		return formatter.format(((double)cents)/100.0);
	}
	
	private float parseUsdAmount (String amount) {
		
		return Float.parseFloat(amount.substring(3));
	}
	
	private JPanel buildPricePanel () {
		
		if (pricePanel == null) {
			pricePanel = new JPanel(new ComponentLayout());
			pricePanel.setOpaque(false);
			pricePanel.setPreferredSize(new Dimension(200, 400));
			priceLabel = new JLabel();
			pricePanel.add("br left", Box.createVerticalStrut(100));
			pricePanel.add("br left hfill", priceLabel);
			pricePanel.add("br left", Box.createVerticalStrut(50));
			pricePanel.add("br left", Box.createHorizontalStrut(68));
			// Shows the progress indicator inline under the price text.
			pricePanel.add("left", getProgressDialog());
			
			// At this point selectedProduct is still null, so this only renders the retrieving
			// placeholder.
			updatePriceLabel();
		}
		
		return pricePanel;
	}
	
	/**
	 * Rebuilds the HTML summary from the first product's price, the selected product and the
	 * billing country, and stores the total in totalCents. For example, a base of 2995, a selected
	 * 1995 and Canada give tax 1995*5/100 = 99 (integer division), a total of 2094, and lines for
	 * USD 29.95, a 33% discount, GST, and a total of USD 20.94.
	 */
	private void updatePriceLabel () {

		StringBuffer buf = new StringBuffer();
		
		buf.append("<html><table height=400 width=180><tr height=400 valign=top bgcolo=red><td align=right>");
		buf.append("<b>Card Advisor</b><br><br>");
					
		if (selectedProduct == null) {
			
			buf.append("Retreiving Info...<br>");
		}
		else {
			// Reads the list directly; the first entry exists because selectedProduct is only set
			// after products have loaded.
			int originalCost = ((ProductEntry)getProducts().get(0)).priceCents;
			int cost = selectedProduct.priceCents;
			// 5% GST applies to Canadian billing addresses
			int tax = (isCanadaSelected()) ? cost*5/100 : 0;
			
			// This total is what sendPayment submits, so every country or product change must pass
			// through here.
			totalCents = cost + tax;
			
			// The reference price line appears only when the total differs. A non-Canadian at full
			// price sees just the total.
			if (totalCents != originalCost) {
				
				buf.append(formatUsdPrice(originalCost) + "<br>");
			}
			
			if (originalCost!=cost) {
				
				// The percentage truncates through integer division: 2995 down to 1995 is
				// 1000*100/2995 = 33.
				buf.append("(less " + (originalCost - cost)*100/originalCost + "% discount)<br>");
			}
			
			if (tax > 0) {
			
				buf.append("(plus 5% GST)<br>");
			}
			
			if (totalCents != originalCost) {
			
				buf.append("<br>");
			}
			
			buf.append("<b>Total: " + formatUsdPrice(totalCents) + "<br>");
		}
		
		buf.append("</td></tr></table></html>");
		priceLabel.setText(buf.toString());
	}
	
	/**
	 * Scans every entry and keeps the last case-insensitive match. A null selection never matches,
	 * so it yields false.
	 */
	private boolean isCanadaSelected () {
		
		String countryName = (String)countryCombo.getSelectedItem();
		int index = -1;
		
		for (int i=0; i<countries.length; i++) {
			
			if (countries[i].equalsIgnoreCase(countryName)) {
				index = i;
			}
		}
		
		return (index == PROVINCE_INDEX);
	}

	/**
	 * Called from the load thread with the first product and from PromoVerifier on a code match;
	 * the label and total are always refreshed.
	 */
	private void selectProduct (ProductEntry product) {
		
		selectedProduct = product;
		updatePriceLabel();
	}
	
	private void onCardTypeVisa () {
		
	}
	
	private void onCardTypeMasterCard () {
		
	}
	
	/**
	 * Switches the payment card panel to the card named after the chosen type.
	 */
	private void onPaymentTypeChanged (ItemEvent e) {
		
		String type = (String)e.getItem();

		if (type.equalsIgnoreCase(paymentTypes[VISA_INDEX])) {
			
			onCardTypeVisa();
		}
		else if (type.equalsIgnoreCase(paymentTypes[MASTER_CARD_INDEX])) {

			onCardTypeMasterCard();
			// No card is registered under the Master Card name, so it reuses the card form
			// registered under the Visa name.
			type = paymentTypes[VISA_INDEX];
		}
		
	    CardLayout cl = (CardLayout)getPaymentCardPanel().getLayout();
	    cl.show(getPaymentCardPanel(), type);	
	}
	
	/**
	 * JComboBox fires a DESELECTED event for the old item and then a SELECTED event for the new
	 * one. Both pass through here, and the SELECTED pass, which comes last, sets the final card
	 * and total.
	 */
	public void itemStateChanged(ItemEvent e) {

		JComboBox combo = (JComboBox) e.getSource();
		
		if (isUpdating) {
			
			return;
		}
		
		// Stays true for the rest of the handler so the setSelectedItem call below cannot
		// re-enter.
		isUpdating = true;
		
		if (combo == cardTypeCombo) {
			onPaymentTypeChanged(e);
		}
		
		if (combo == countryCombo) {
					
			showRegionPanel((String)e.getItem());
			updatePriceLabel();
		}
		
		if (combo == thirdPartyCountryCombo) {
					
			showRegionPanel((String)e.getItem());
			updatePriceLabel();			
			// Mirrors the third-party country into the card form's combo; the event this fires
			// returns early because isUpdating is set.
			countryCombo.setSelectedItem(thirdPartyCountryCombo.getSelectedItem());
		}
		
		isUpdating = false;
	}
		
	/**
	 * Finds the matching card and label. For example, "united states" gives index 1, the State
	 * label and the state combo card. An unmatched name falls back to the Other card with the
	 * "Province/State" label.
	 */
	private void showRegionPanel (String countryName) {
		
	    CardLayout cl = (CardLayout)buildRegionPanel().getLayout();
	    String name = countryName;
	    String container = countries[OTHER_INDEX];
	    int index = OTHER_INDEX;

	    for (int i=0; i<countries.length; i++) {
		    
	    	if (countries[i].equalsIgnoreCase(name)) {
		    	
	    		container = countries[i];
		    	index = i;
		    }
	    }
	    
	    stateLabel.setText(regionLabels[index]);
	    cl.show(buildRegionPanel(), container);
	}
	
	/**
	 * Two cards: the card form under the Visa name and the third-party form under its own name.
	 */
	private JPanel getPaymentCardPanel () {
		
		if (cardPaymentPanel == null) {
			
			cardPaymentPanel = new JPanel(new CardLayout());
			cardPaymentPanel.setOpaque(false);
			cardPaymentPanel.add(buildCardPanel(), paymentTypes[VISA_INDEX]);
			cardPaymentPanel.add(buildThirdPartyPanel(), "NETeller");
		}
		
		return cardPaymentPanel;
	}
	
	private JPanel buildThirdPartyPanel () {
		
		if (thirdPartyPanel == null) {
			
			thirdPartyPanel = new JPanel(new ComponentLayout(5,3));
			thirdPartyPanel.setOpaque(false);
			
			JPanel panel = new JPanel(new ComponentLayout());
			panel.setOpaque(false);
			panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Payment Details"), BorderFactory.createEmptyBorder(0,0,0,0)));
			thirdPartyTypeCombo = new JComboBox(paymentTypes);
			thirdPartyTypeCombo.setName("type");
			
			thirdPartyTypeCombo.setEditable(false);
			thirdPartyTypeCombo.addItemListener(this);
	
			panel.add("br", new JLabel("Payment Type"));
			panel.add("tab ", thirdPartyTypeCombo);
	
			// Populated from CountryList; getComponentValue converts only countryCombo to a code,
			// so this combo's value is sent as its display name.
			thirdPartyCountryCombo = new JComboBox(CountryList.getCountryNames());
			thirdPartyCountryCombo.addItemListener(this);
			thirdPartyCountryCombo.setName("country");
	
			FieldInputVerifier verifier = new FieldInputVerifier(messageLabel, "Country");
			thirdPartyCountryCombo.setInputVerifier(verifier);
	
			panel.add("br", new JLabel("Country"));
			panel.add("tab", thirdPartyCountryCombo);
	
			String label = "Name";
			panel.add("br left", new JLabel(label));
			thirdPartyNameField = new JTextField();
			panel.add("tab hfill", thirdPartyNameField);
			thirdPartyNameField.setName("name");
	
			// The name must be at least 5 characters.
			verifier = new FieldInputVerifier(messageLabel, label);
			verifier.setMinLength(5);
			thirdPartyNameField.setInputVerifier(verifier);
	
			netAccountField = new JTextField();
			netAccountField.setName("net_account");
			
			label = "NETeller Account ID";
			verifier = new FieldInputVerifier(messageLabel, label);
			// The account id must be exactly 12 digits.
			verifier.setMinLength(12);
			verifier.setMaxLength(12);
			verifier.setDigitsOnly(true);
			netAccountField.setInputVerifier(verifier);
			
			panel.add("br left", new JLabel(label));
			panel.add("tab hfill", netAccountField);
	
			secureIdField = new JTextField();
			label = "Security ID";
			secureIdField.setName("secure_id");
			verifier = new FieldInputVerifier(messageLabel, label);
			verifier.setMinLength(6);
			verifier.setMinLength(6);
			verifier.setDigitsOnly(true);
			secureIdField.setInputVerifier(verifier);
			panel.add("br", new JLabel(label));
			panel.add("tab hfill", secureIdField);
			thirdPartyPanel.add("br left hfill", panel);
	
			JButton button = new JButton("Submit");
			
			class ThirdPartySubmitListener implements ActionListener {
				public void actionPerformed(ActionEvent e) {
					try {
						submitThirdPartyPayment(e);
					} catch (Exception x) {
						x.printStackTrace();
					}
				}
			}
			
			button.addActionListener(new ThirdPartySubmitListener());
			// Kept in a field so setButtonsEnabled can disable it during a request.
			submitButton = button;
			
			button = new JButton("Cancel");
			
			class ThirdPartyCancelListener implements ActionListener {
				public void actionPerformed(ActionEvent e) {
					
					setPurchaseSuccessful(false);
					dispose();
				}
			}
			
			button.addActionListener(new ThirdPartyCancelListener());
	
			cancelButton = button;
			
			thirdPartyPanel.add("p center", submitButton);
			thirdPartyPanel.add("", cancelButton);
		}
		
		return thirdPartyPanel;
	}	
	
	/**
	 * Each component's setName value becomes its parameter key in the request map, for example
	 * "acct", "month" or "street". The two type combos share the key "type".
	 */
	private JPanel buildCardPanel () {
		
		if (cardPanel == null) {
			
			cardPanel = new JPanel(new ComponentLayout(5,3));
			cardPanel.setOpaque(false);
			
			JPanel panel = new JPanel(new ComponentLayout());
			panel.setOpaque(false);
			panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Payment Details"), BorderFactory.createEmptyBorder(0,0,0,0)));
			cardTypeCombo = new JComboBox(paymentTypes);
			cardTypeCombo.setName("type");
			
			cardTypeCombo.setEditable(false);
			cardTypeCombo.addItemListener(this);
	
			panel.add("br", new JLabel("Payment Type"));
			panel.add("tab ", cardTypeCombo);
	
			String label = "Exact Name on Credit Card";
			panel.add("br left", new JLabel(label));
			cardNameField = new JTextField();
			panel.add("tab hfill", cardNameField);
			cardNameField.setName("name");
	
			FieldInputVerifier verifier = new FieldInputVerifier(messageLabel, label);
			verifier.setMinLength(5);
			verifier.setNoNumbers(false);
			cardNameField.setInputVerifier(verifier);
	
			cardNumberField = new JTextField();
			label = "Credit Card Number";
			cardNumberField.setName("acct");
			verifier = new FieldInputVerifier(messageLabel, label);
			verifier.setMinLength(12);
			verifier.setDigitsOnly(true);
			cardNumberField.setInputVerifier(verifier);
			panel.add("br", new JLabel(label));
			panel.add("tab hfill", cardNumberField);
	
			// The first entry is a " - " placeholder, so no month is preselected.
			String[] monthList = { " - ", "01", "02", "03", "04", "05", "06", "07",	"08", "09", "10", "11", "12" };
			expiryMonthCombo = new JComboBox(monthList);	
			verifier = new FieldInputVerifier(messageLabel,	"Credit Card Expire Month");
			expiryMonthCombo.setInputVerifier(verifier);
			expiryMonthCombo.setName("month");
			panel.add("br ", new JLabel("Expiry Date"));
			panel.add("tab", new JLabel("Month"));
			panel.add("tab", expiryMonthCombo);
		
			String[] yearList = { " - ", "2008", "2009", "2010", "2011", "2012", "2013" };
			
			panel.add("tab", new JLabel("Year"));
			verifier = new FieldInputVerifier(messageLabel,	"Credit Card Expire Year");
			
			expiryYearCombo = new JComboBox(yearList);
			expiryYearCombo.setName("year");
			expiryYearCombo.setInputVerifier(verifier);
			panel.add("tab", expiryYearCombo);
			cardPanel.add("br hfill", panel);
			
			cardPanel.add("br hfill", Box.createVerticalStrut(5));
			
			panel = new JPanel(new ComponentLayout());
			panel.setOpaque(false);
			panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Billing Address"), BorderFactory.createEmptyBorder(0,0,0,0)));
			streetField = new JTextField();
			label = "Street Address";
			streetField.setName("street");
	
			verifier = new FieldInputVerifier(messageLabel, label);
			verifier.setMinLength(4);
			verifier.setNoNumbers(false);
			streetField.setInputVerifier(verifier);
	
			panel.add("br", new JLabel(label));
			panel.add("tab hfill", streetField);
			// Has no verifier, so validateComponent always accepts it, empty or not.
			street2Field = new JTextField();
			street2Field.setName("street2");
			panel.add("br", new JLabel(" "));
			panel.add("tab hfill", street2Field);
	
			zipField = new JTextField();
			label = "Zip / Postal Code";
			zipField.setName("zip");
			verifier = new FieldInputVerifier(messageLabel, label);
			verifier.setMinLength(4);
			// Length must be between 4 and 9 characters.
			verifier.setMaxLength(9);
			verifier.setNoNumbers(false);
			zipField.setInputVerifier(verifier);
	
			panel.add("br", new JLabel(label));
			panel.add("tab hfill", zipField);
			cityField = new JTextField();
			label = "City";
			cityField.setName("city");
			verifier = new FieldInputVerifier(messageLabel, label);
			verifier.setMinLength(3);
			cityField.setInputVerifier(verifier);
			panel.add("br", new JLabel(label));
			panel.add("tab hfill", cityField);
			// Selecting here switches the region card and the GST calculation through
			// itemStateChanged.
			countryCombo = new JComboBox(CountryList.getCountryNames());
			countryCombo.addItemListener(this);
			countryCombo.setName("country");
	
			verifier = new FieldInputVerifier(messageLabel, "Country");
			countryCombo.setInputVerifier(verifier);
	
			panel.add("br", new JLabel("Country"));			
			panel.add("tab", countryCombo);
			panel.add("br", stateLabel);
			panel.add("tab", buildRegionPanel());
	
			cardPanel.add("br hfill", panel);
	
			JButton button = new JButton("Submit");
			
			class CardSubmitListener implements ActionListener {
				public void actionPerformed(ActionEvent e) {
					try {
						submitCardPayment(e);
					} catch (Exception x) {
						x.printStackTrace();
					}
				}
			}
			
			button.addActionListener(new CardSubmitListener());
			submitCardButton = button;
	
			button = new JButton("Cancel");
			
			class CardCancelListener implements ActionListener {
				public void actionPerformed(ActionEvent e) {
					
					setPurchaseSuccessful(false);
					dispose();
				}
			}
			
			button.addActionListener(new CardCancelListener());
	
			cancelCardButton = button;
			
			cardPanel.add("p center", submitCardButton);
			cardPanel.add("", cancelCardButton);
		}
		
		return cardPanel;
	}
	
	/**
	 * Cards are keyed by the countries entries so that showRegionPanel can show a card by country
	 * name. All three region components are named "state", and submitCardPayment sends only the
	 * one that matches the country.
	 */
	private JPanel buildRegionPanel () {
		
		if (countryCardPanel == null) {
			countryCardPanel = new JPanel(new CardLayout());
			countryCardPanel.setBorder(null);
			countryCardPanel.setName(countryPanelName);
			countryCardPanel.add(buildStatePanel(STATE_INDEX), countries[STATE_INDEX]);
			countryCardPanel.add(buildStatePanel(PROVINCE_INDEX), countries[PROVINCE_INDEX]);
			countryCardPanel.add(buildStatePanel(OTHER_INDEX), countries[OTHER_INDEX]);
		}

		return countryCardPanel;	
	}
	
	/**
	 * Creates the component for one region card and stores it in its field. Provinces come from
	 * getRegionNames(false) and states from getRegionNames(true). The Other card is a free-text
	 * field with no verifier.
	 */
	private JPanel buildStatePanel (int index) {

		JPanel panel = new JPanel(new BorderLayout());		
		panel.setBorder(null);
		
		switch (index) {
		
		case PROVINCE_INDEX:
			
			provinceCombo = new JComboBox(CountryList.getRegionNames(false));
			provinceCombo.setName("state");
			
			FieldInputVerifier verifier = new FieldInputVerifier(messageLabel, "Province");
			provinceCombo.setInputVerifier(verifier);
			panel.add(provinceCombo);
			
			break;
			
		case STATE_INDEX:

			stateCombo = new JComboBox(CountryList.getRegionNames(true));
			stateCombo.setName("state");
			
			verifier = new FieldInputVerifier(messageLabel, "State");
			stateCombo.setInputVerifier(verifier);
			panel.add(stateCombo);
			
			break;
			
		case OTHER_INDEX:
			
			otherRegionField = new JTextField();
			otherRegionField.setName("state");
			panel.add(otherRegionField);
			
			break;
		}
		
		return panel;
	}
	
	/**
	 * Runs the component's FieldInputVerifier with its required flag switched off, then sets it
	 * back to true whatever it was before. Components with no verifier, or another kind of
	 * verifier, count as valid.
	 */
	private boolean validateComponent (JComponent component) {
		
		FieldInputVerifier verifier;
		InputVerifier v = component.getInputVerifier();
		boolean valid = true;
				
		if ((v != null) && (v instanceof FieldInputVerifier)) {
			
			(verifier = (FieldInputVerifier)v).setRequired(false);
			valid = verifier.verify(component);
			verifier.setRequired(true);
		}
		
		return valid;
	}
	
	/**
	 * Converts a form component into the string sent to the server. Country and region combos
	 * become codes through CountryList. The price label yields the formatted totalCents, for
	 * example 2094 as "20.94". Any other component type gives null.
	 */
	private String getComponentValue (JComponent component) {

		if (component instanceof JTextField) {
			return ((JTextField)component).getText();
		}
		
		if (component instanceof JComboBox) {
			
			String country = (String)((JComboBox)component).getSelectedItem();
					
			if (component.equals(countryCombo)) {
				country = CountryList.getCountryCode(country);
				return country;
			}
			
			if (component.equals(provinceCombo) || component.equals(stateCombo)) {
				country = CountryList.getRegionCode(country);
				return country;
			}

			return (String)((JComboBox)component).getSelectedItem();
		}
		
		if (component instanceof JLabel) {
			String price = ((JLabel)component).getText();
			
			if (component.equals(priceLabel)) {
				price = formatAmount(Math.round(totalCents));
			}
			
			return price;
		}
		
		return null;
	}
	
	/**
	 * Validates the card form in order and sends it. The last slot starts as the country combo and
	 * is overwritten with the region component that matches the selected country.
	 */
	private void submitCardPayment (ActionEvent e) {
		
		JComponent[] components = { 
				cardTypeCombo,
				cardNameField,
				cardNumberField, 
				expiryMonthCombo,
				expiryYearCombo,
				streetField,
				street2Field,
				zipField,
				cityField,
				countryCombo
		};
		
		String country = (String)countryCombo.getSelectedItem();
			
		if (countries[PROVINCE_INDEX].equalsIgnoreCase(country)) {
			components[components.length-1] = provinceCombo;
		}
		else if (countries[STATE_INDEX].equalsIgnoreCase(country)) {
			components[components.length-1] = stateCombo;
		}
		else {
			components[components.length-1] = otherRegionField;
		}
		
		HashMap map = new HashMap();

		/* Validate all the fields here, construct hashmap for sending to payment gateway */
		
		for (int i=0; i<components.length; i++) {
			
			// Stops at the first invalid field, leaving its verifier's message in messageLabel,
			// and sends nothing.
			if (!validateComponent(components[i])) {
				return;
			}
				
			// Components that share a name overwrite earlier entries in the map.
			map.put(components[i].getName(), getComponentValue(components[i]));
		}
		
		sendPayment(AUTH_SALE_URL, map);
	}
	
	/**
	 * Same validate-and-collect loop over the third-party form, without a region lookup.
	 */
	private void submitThirdPartyPayment (ActionEvent e) {

		JComponent[] components = { 
				thirdPartyTypeCombo,
				thirdPartyCountryCombo,
				thirdPartyNameField,
				netAccountField,
				secureIdField
		};
		
		HashMap map = new HashMap();

		for (int i=0; i<components.length; i++) {
			
			if (!validateComponent(components[i])) {
				return;
			}
				
			map.put(components[i].getName(), getComponentValue(components[i]));
		}
		
		sendPayment(AUTH_SALE_URL, map);
	}
	
	/**
	 * Adds the amount and account fields, then runs the request on a new thread so the modal
	 * dialog stays responsive. It returns silently while pricing has not loaded.
	 */
	private void sendPayment (final String url, final HashMap params) {
				
		// Added before the -1 check, so the map holds an amount even when the method returns
		// early.
		params.put("amt", getComponentValue(priceLabel));

		if (totalCents == -1) {
			return;
		}

		params.put("email", getComponentValue(emailField));
		params.put("discount_id", getDiscountId());
		params.put("pa_akey", activationKey);
		params.put("pa_product", "PG_New");
		params.put("pa_refer", referrer);
		
		// Shows progress and disables the buttons while the request runs. On OK it applies the
		// license; otherwise it restores the buttons and shows the error.
		class PaymentTask implements Runnable {

			public void run() {
				
				PaymentRequest request = new PaymentRequest(url, params, PaymentDialog.this);
				String error = Messages.getString("Payments.UnknownErrorInProcessing");

				getProgressDialog().setVisible(true);
				getProgressDialog().startAnimation();
				setButtonsEnabled(false);
				
				if (request.send()) {

					String result = request.getResponse();
					// the response carries the license key, so it is not printed
					System.out.println("BACK FROM SERVER");
					StringTokenizer st;
					String status;
					String key = null;

					// StringTokenizer skips empty tokens, so "OK|msg|" would give only 2 tokens.
					// Padding makes it "OK|msg| ", with 3 tokens and a key of " ".
					if (result.endsWith("|")) {
						result += " ";
					}

					st = new StringTokenizer(result, "|");

					// Any reply without exactly three fields keeps the unknown-error message. An
					// empty middle field, as in "OK||K", fails the same way.
					if (st.countTokens()==3) {

						status = st.nextToken();
						// The second field is the server's message and is shown if the status is
						// not OK.
						error = st.nextToken();
						key = st.nextToken();

						if ((status != null) && status.equalsIgnoreCase("OK")) {

							applyLicense(key);

							// Returns without re-enabling the buttons because applyLicense has
							// already disposed the dialog.
							return;
						}
					}
				}
				else {
					error = "Unable to connect to payment server, your payment was not processed.\nPlease try purchasing on the web at www.cardadvisor.example\nor contact support@cardadvisor.example";
				}
				
				purchaseSucceeded = false;
				JOptionPane.showMessageDialog(PaymentDialog.this, error, Messages.getString("Payments.TransactionFailed"), JOptionPane.ERROR_MESSAGE);
				getProgressDialog().stopAnimation();
				getProgressDialog().setVisible(false);
				setButtonsEnabled(true);
			}
		}
		
		Thread thread = new Thread(new PaymentTask());
		thread.start();
	}
	
	/**
	 * Reports the activation result, records it in purchaseSucceeded, and always disposes, which
	 * releases the constructor's modal setVisible.
	 */
	protected void applyLicense(String key) {
		
		if (LicenseManager.activateFromCode(key)) {

			JOptionPane.showMessageDialog(this,
					Messages.format("Payments.PaymentSuccessfulPattern", 
					new Object[] {Messages.getApplicationName()}),
					Messages.getString("Payments.TransactionSucceeded"),
					JOptionPane.INFORMATION_MESSAGE);

			purchaseSucceeded = true;
		}
		else {
			
			JOptionPane.showMessageDialog(this, Messages.getString("Payments.ErrorEncountered"),
					"Error", JOptionPane.ERROR_MESSAGE);
			
			purchaseSucceeded = false;
		}
		
		dispose();
	}
	
	/**
	 * Toggles both forms' buttons together. cancelCardButton also controls whether the close box
	 * works.
	 */
	private void setButtonsEnabled (boolean enabled) {
		
		submitCardButton.setEnabled(enabled);
		cancelCardButton.setEnabled(enabled);
		submitButton.setEnabled(enabled);
		cancelButton.setEnabled(enabled);
	}
	
	/**
	 * One pricing line in the form "discountId|price|name|promoCode", with the price in currency
	 * units.
	 */
	private class ProductEntry {
		
		int discountId = -1;
		int priceCents = -1;
		String productName;
		String promoCode = null;
		
		public boolean isValid () {
			
			if (discountId < 0) {
				return false;
			}
			
			if (priceCents < 0) {
				return false;
			}
			
			// Prices above 20000 cents are rejected.
			if (priceCents > 20000) {
				return false;
			}
			
			if ("PG_New" == null) {
				return false;
			}
			
			return true;
		}
		
		public ProductEntry (String entry) {
			
			StringTokenizer st = new StringTokenizer(entry, "|");
			
			// Any other token count leaves the -1 defaults, so isValid rejects the line. Empty
			// fields count as missing because StringTokenizer skips them.
			if (st.countTokens() == 4) {
				
				// Non-numeric id or price text throws NumberFormatException to the caller.
				discountId = Integer.parseInt(st.nextToken().trim());
				// Rounds to avoid float truncation: "29.95" becomes 2995 rather than 2994.
				priceCents = Math.round(Float.parseFloat(st.nextToken().trim()) * 100f);
				productName = st.nextToken().trim();
				// trim also removes the newline that fetchProductList leaves on every line but the
				// last.
				promoCode = st.nextToken().trim();
			}
		}
	}
	
	/**
	 * Returns the selected product's id as text, for example 7 as "7". A missing product or an id
	 * of 0 or below gives an empty string.
	 */
	private String getDiscountId () {
		
		if (selectedProduct != null) {
			
			int id = selectedProduct.discountId;
			return (id <= 0) ? "" : new StringBuffer(String.valueOf(id)).toString();
		}
	
		return "";
	}
	
	/**
	 * Requests the pricing list and adds every valid line to products. It returns true whenever
	 * the request succeeds, even if no line is valid.
	 */
	private boolean fetchProductList () {
				
		HashMap map = new HashMap();
		
		map.put("product", "PG_New");
		map.put("password", "PRICING_PASSWORD_PLACEHOLDER");
		
		PaymentRequest request = new PaymentRequest(PRODUCT_PRICING_URL, map, this);
        int i = 0;
        int j;
        String record;
        ProductEntry product;
        boolean success = false;
        
        getProgressDialog().setVisible(true);
        getProgressDialog().startAnimation();
		
		if (request.send()) {

			record = request.getResponse();

            // j is the index just past the next newline, and it becomes 0 when indexOf returns -1.
            // For "1|29.95|Std|NONE\n2|..." the first pass takes 0..17 including the newline, and
            // i then moves to 17.
            for (j = record.indexOf('\n', i) + 1; j != 0; j = record.indexOf('\n', i) + 1) {
				
            	product = new ProductEntry(record.substring(i, j));
				
            	if (product.isValid()) {
            		products.add(product);
            	}
            	
            	i = j;
			}
            
            // The text after the last newline; an empty remainder gives no tokens and is skipped.
            product = new ProductEntry(record.substring(i));
			
        	if (product.isValid()) {
        		products.add(product);
        	}
        	
			success = true;
		}
		
		getProgressDialog().stopAnimation();
		getProgressDialog().setVisible(false);
		
		return success;
	}
	
	/**
	 * The first call creates the empty list and starts the load thread, then returns immediately,
	 * so callers see the list fill in later. It is never null after that.
	 */
	private ArrayList getProducts () {
		
		if (products == null) {
			
			products = new ArrayList();
			
			class ProductLoadTask implements Runnable {

				public void run() {
					
					if (fetchProductList()) {
						
						if ((products != null) && (products.size() > 0)) {

							// The first valid product becomes the default selection and sets the
							// total.
							selectProduct((ProductEntry)products.get(0));
						}
						else {
							priceLabel.setText("<html>Connection error...<br><br>Please contact:<br> support@cardadvisor.example</br>");
						}
					}
					else {
						
						// Closes the dialog when the pricing request fails; purchaseSucceeded
						// stays false from the constructor.
						dispose();
					}
				}
			}
			
			Thread t = new Thread(new ProductLoadTask());
			t.start();
		}

		return products;
	}
	
	/**
	 * Accepts an empty field or a code that matches a loaded product case-insensitively, and
	 * selects that product; any other text is rejected.
	 */
	private class PromoVerifier extends FieldInputVerifier {

		public PromoVerifier(JLabel messageLabel, String fieldName) {
			
			super(messageLabel, fieldName);
		}

		public boolean verify(JComponent comp) {

			String value = ((JTextField)comp).getText();

			// With the list already loaded, a non-empty value is accepted only on a promo code
			// match.
			if ((getProducts() != null) && (value != null) && !value.equalsIgnoreCase("")) {

				ProductEntry prod;
				
				for (Iterator it = getProducts().iterator(); it.hasNext();) {

					prod = (ProductEntry)it.next();

					if (value.equalsIgnoreCase(prod.promoCode)) {

						selectProduct(prod);		
						clearError();
						return true;
					}
				}
				
				showError("is not valid, please clear the field.");
				return false;
			}
			
			if ((value != null) && (value.length() > 0)) {

				showError("is not valid, please clear the field.");
				return false;
			}
			
			clearError();
			return true;
		}
	}
	
	private class EmailVerifier extends FieldInputVerifier {

		public EmailVerifier(JLabel messageLabel, String fieldName) {
			
			super(messageLabel, fieldName);
		}

		public boolean verify(JComponent comp) {

			String value = ((JTextField)comp).getText();

			// validateComponent switches required off, so under that call an empty value falls
			// through to the pattern and fails.
			if (required && (value.length() == 0)) {
				clearError();
				return true;
			}
			
			Pattern pattern = Pattern.compile("[^\\s]+@[^\\s]+\\.[^\\s]+");
			Matcher matcher = pattern.matcher("");
			
			if (!matcher.reset(value).matches()) {

				showError("is not valid");
				return false;
			}
			
			clearError();
			return true;
		}
	}

	protected boolean isPurchaseSuccessful() {
		return purchaseSucceeded;
	}
	
	protected void setPurchaseSuccessful(boolean purchaseSucceeded) {
		
		this.purchaseSucceeded = purchaseSucceeded;
	}
}
