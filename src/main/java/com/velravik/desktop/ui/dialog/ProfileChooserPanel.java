/*
 * Shows a welcome screen for choosing a profile name, drawn over a faint splash image and sized to
 * that image. Every constructor builds the same layout. The callback variant lets a WelcomeDialog
 * switch cards after a name is accepted, and the frame variant wraps the panel in an undecorated
 * modal dialog and shows it, blocking until that dialog is disposed. The Continue button and Enter
 * in the name field both lead to submitProfile, which validates the trimmed name and passes it to
 * AppController. The register button appears only when registration is required and missing, and
 * it calls the controller's product registration.
 */
package com.velravik.desktop.ui.dialog;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.common.ImageLoader;

public class ProfileChooserPanel extends JPanel {
	/**
	 * Only the JFrame constructor sets dialog and only the WelcomeDialog constructor sets
	 * callback; submitProfile null-checks both.
	 */
	JDialog dialog;
	JTextField nameField;
	ImageIcon splashIcon;
    WelcomeDialog callback;

    public ProfileChooserPanel(WelcomeDialog callback) {
        this.callback = callback;
        initLayout();
    }

    public ProfileChooserPanel() {
		initLayout();
    }
	
	public ProfileChooserPanel(JFrame frame) {
        initLayout();
        // initLayout runs first, so the panel is complete when it is added; setVisible on the
        // modal dialog blocks until submitProfile disposes it.
        dialog = new JDialog(frame);
        dialog.setTitle(Messages.getString("InitialProfileChooser.WelcomeHeading"));
        dialog.setUndecorated(true);
        dialog.setModal(true);
        dialog.getContentPane().add(this);
        ImageLoader.applyIcon(dialog);
        dialog.setVisible(true);
	}
	
	private void initLayout() {
        // The lite edition uses its own splash, and the image size fixes the panel's minimum and
        // preferred size.
        String image = "pix/poki-splash.png";
        if (Messages.isLiteEdition()) {
            image = "pix/poki-splash-lite.png";
        }
		splashIcon = new ImageIcon(Messages.getResource(image).getPath());
		JPanel loginPanel = createFormPanel();
		Dimension dim = new Dimension(splashIcon.getIconWidth(), splashIcon.getIconHeight());
		setMinimumSize(dim);
		setPreferredSize(dim);
		add(loginPanel); 
		int width = loginPanel.getPreferredSize().width;
		int height = loginPanel.getPreferredSize().height;
		setBackground(Color.WHITE);
		// Being non-opaque stops super.paintComponent from filling the background over the splash
		// that paintComponent draws first.
		setOpaque(false);
		loginPanel.setBounds((splashIcon.getIconWidth() - width) / 2, (splashIcon.getIconHeight() - height) / 2, width, height);
        // This needs nameField, which createFormPanel creates above; called any earlier, it throws
        // NullPointerException.
        focusNameField();
	}

	/**
	 * Draws the splash stretched to the panel at 10% opacity, then restores the previous composite
	 * so that the super call and the children aren't faded.
	 */
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		Composite oldComposite = g2.getComposite();
		Image img = splashIcon.getImage();
		int w = img.getWidth(null);
		int h = img.getHeight(null);
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.10f));
		g.drawImage(img, 0, 0, getWidth(), getHeight(), null);
		g2.setComposite(oldComposite);
		super.paintComponent(g2);
	}
	
	public void focusNameField() {
		nameField.selectAll();
		nameField.requestFocus();
	}

	/**
	 * Fills the welcome pattern with the product name in a centred label.
	 */
	public JLabel createWelcomeLabel() {
		final Object[] args = {Messages.getProductName()};
		JLabel toRet =  new JLabel(Messages.format("InitialProfileChooser.WelcomePattern", args), SwingConstants.CENTER);
		return toRet;
	}

	public JPanel createFormPanel() {
		JButton submitButton = new JButton(Messages.getString("InitialProfileChooser.ContinueButton"));
		submitButton.setAlignmentX(0.5f);
		submitButton.addActionListener(new ContinueListener());
		JButton regButton = new JButton(Messages.getString("InitialProfileChooser.RegisterProductButton"));
		regButton.setAlignmentX(0.5f);
		regButton.addActionListener(new RegisterListener());

		// The field starts with localized prompt text, which focusNameField selects so that typing
		// replaces it.
		nameField = new JTextField(Messages.getString("InitialProfileChooser.YourName"), 15);

	    // Struts of this width on both sides narrow the name field's row.
	    final int size = 120;
	    JPanel nameFieldPanel = new JPanel();
	    nameFieldPanel.setLayout(new BoxLayout(nameFieldPanel, BoxLayout.X_AXIS));
	    nameFieldPanel.setBackground(Color.WHITE);
	    nameFieldPanel.setOpaque(false);
        // Enter in the name field submits directly, the same as the Continue button.
        nameField.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    submitProfile();
                }
            }
        });
	    nameFieldPanel.add(Box.createHorizontalGlue());
	    nameFieldPanel.add(Box.createHorizontalStrut(size));
	    nameFieldPanel.add(nameField);
	    nameFieldPanel.add(Box.createHorizontalStrut(size));
	    nameFieldPanel.add(Box.createHorizontalGlue());
	
	    JPanel buttonPanelOuter = new JPanel();
	    buttonPanelOuter.setBackground(Color.WHITE);
	    buttonPanelOuter.setOpaque(false);
	    JPanel buttonPanel = buttonPanelOuter;
	    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
	    buttonPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
	    // Uses a taller top gap when no registration block follows, and a shorter one when the
	    // block may need the room.
	    if(!Messages.isRegistrationRequired()) {
	    	buttonPanel.add(Box.createVerticalStrut(50));
	    } else {
	    	buttonPanel.add(Box.createVerticalStrut(10));
	    }

        buttonPanel.add(createLabel(Messages.format("InitialProfileChooser.WelcomePattern", new Object[]{Messages.getProductName()})));
	    buttonPanel.add(Box.createVerticalStrut(20));
	    buttonPanel.add(new JSeparator(SwingConstants.HORIZONTAL));
	    buttonPanel.add(Box.createVerticalStrut(20));
	    // The registration prompt and button appear only when registration is required and not yet
	    // done.
	    if (Messages.isRegistrationRequired() && !Messages.isRegistered()) {
	    	buttonPanel.add(new JLabel(Messages.getString("InitialProfileChooser.PleaseRegisterLabel1"), SwingConstants.LEFT));
	    	buttonPanel.add(new JLabel(Messages.getString("InitialProfileChooser.PleaseRegisterLabel2"), SwingConstants.LEFT));
	    	buttonPanel.add(Box.createVerticalStrut(10));
	    	buttonPanel.add(regButton);
	    	buttonPanel.add(Box.createVerticalStrut(20));
		    buttonPanel.add(new JSeparator(SwingConstants.HORIZONTAL));
		    buttonPanel.add(Box.createVerticalStrut(20));
	    }
	    buttonPanel.add(Box.createVerticalStrut(20));
	    buttonPanel.add(createLabel(Messages.getString("InitialProfileChooser.PleaseEnterProfileLabel1")));
	    buttonPanel.add(createLabel(Messages.getString("InitialProfileChooser.PleaseEnterProfileLabel2")));
	    buttonPanel.add(createLabel(Messages.getString("InitialProfileChooser.PleaseEnterProfileLabel3")));
	    buttonPanel.add(Box.createVerticalStrut(20));
	    buttonPanel.add(nameFieldPanel);
	    buttonPanel.add(Box.createVerticalStrut(10));
	    buttonPanel.add(submitButton);
	    buttonPanel.add(Box.createVerticalStrut(20));
	    buttonPanel.add(new JSeparator(SwingConstants.HORIZONTAL));
	    buttonPanel.add(Box.createVerticalStrut(20));

	    buttonPanel.setDoubleBuffered(false);
	    buttonPanel.setOpaque(false);
	
	    // BoxLayout Y_AXIS positions children by alignmentX; centring each JLabel matches the
	    // buttons set to 0.5 earlier, while the separators and the name row keep their own
	    // alignment.
	    for (int i = 0; i < buttonPanel.getComponentCount(); ++i) {
	    	if (buttonPanel.getComponent(i) instanceof JLabel) {
	    		((JLabel) buttonPanel.getComponent(i)).setAlignmentX(0.5f);
	    	}
	    }
	
	    JPanel formPanel = new JPanel();
	    formPanel.setBackground(Color.WHITE);
	    formPanel.setOpaque(false);
	    formPanel.setLayout(new BorderLayout(10, 10));
	    formPanel.setBorder(BorderFactory.createEmptyBorder(15,15,15,15));
	    formPanel.add(buttonPanel, BorderLayout.CENTER);

		formPanel.setDoubleBuffered(false);
		formPanel.setOpaque(false);

	    nameField.selectAll();
		
		return formPanel;
	}

    /**
     * Makes a bold 14-point label with its text left-aligned inside it.
     */
    private JLabel createLabel(String s) {
        JLabel welcomeLabel = new JLabel(s, SwingConstants.LEFT);
        welcomeLabel.setFont(new Font("Application", Font.BOLD, 14));
        return welcomeLabel;
    }

    class ContinueListener implements ActionListener {
	    public void actionPerformed(ActionEvent ae) {
	    	submitProfile();
	    }
	}

    /**
     * Passes the cancellation to the controller's cancelProfileChoice.
     */
    private void cancelProfile() {
        AppController controller = AppController.getInstance();
        controller.cancelProfileChoice();
    }

    /**
     * When BuyInValidator rejects the trimmed name, nothing else happens. On acceptance, the
     * dialog is disposed first, which releases the modal constructor; then the profile is selected
     * and the callback shows the main card.
     */
    private void submitProfile() {
        AppController controller = AppController.getInstance();
        String profileName = nameField.getText().trim();
        if (BuyInValidator.validateName(this, profileName)) {
            if (dialog != null) {
                dialog.dispose();
            }
            controller.selectProfile(profileName);
            if (callback != null) {
                callback.showMainCard();
            }
        }
    }

	class RegisterListener implements ActionListener {
	    public void actionPerformed(ActionEvent ae) {
	        registerProduct();
	    }
	}

    /**
     * Passes the register request straight to the controller.
     */
    private void registerProduct() {
        AppController controller = AppController.getInstance();
        controller.registerProduct();
    }
}
