/*
 * Builds and shows a modal welcome dialog made of HTML tabs: an about page picked by edition, then
 * either a why-buy page or an optional upgrade page plus the changelog, then system information. A
 * footer shows product, version, build and a license description. On a first run, a card layout
 * shows a profile chooser panel first, and closing the window is disabled until showMainCard
 * switches to the tabbed card. The constructor calls setVisible itself, and because the dialog is
 * modal, construction blocks until it is dismissed. showWelcome runs that construction on the
 * Swing event thread.
 */
package com.velravik.desktop.ui.dialog;

import com.velravik.desktop.Licensing;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.g.activation.LicenseManager;
import com.velravik.desktop.licensing.PurchaseHelper;
import com.velravik.desktop.ui.html.HtmlPanel;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.util.ErrorReportFrame;
import com.velravik.desktop.util.Logger2;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import turboactivate.TurboActivate;
import turboactivate.TurboActivateException;

public class WelcomeDialog extends JDialog {

   private JButton okButton;
   private JButton orderOnlineButton;

   /**
    * The card panel and its layout are wired together only on a first run, and showMainCard relies
    * on that wiring.
    */
   private JPanel cardPanel = new JPanel();
   private ProfileChooserPanel firstRunPanel;
   private CardLayout cardLayout = new CardLayout();

   /**
    * The value is 86,400,000, which still fits an int, but declaring it long makes
    * 30*ONE_DAY_MILLIS (2,592,000,000) use long arithmetic instead of overflowing.
    */
   private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

   public WelcomeDialog(JFrame frame, boolean firstRun) {
      super(frame);

      // One size object is shared by every HTML tab, so all tabs ask for 550x450.
      Dimension preferredSize = new Dimension(550, 450);

      HtmlPanel welcomePane = new HtmlPanel(getWelcomeUrl());
      welcomePane.setPreferredSize(preferredSize);
      welcomePane.setLinksEnabled(true);

      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

      String myKeyDesc = Messages.getProductName() + " " + Messages.getVersion() +
            " (build " + Messages.getBuildNumber() + ")";

      myKeyDesc += ", key: ";

      // The key part of the footer text comes from one of three sources: LicenseManager when
      // licensing is on, fixed text when the build is not Turbo-licensed, or otherwise a
      // TurboActivate query. Either exception's message is appended in place of a key, so the
      // label is still built when the query fails.
      if (Licensing.isLicensingOn()) {
         myKeyDesc += LicenseManager.describeLicense();
      }
      else if (!Licensing.isTurbo()) {
         myKeyDesc += "Development build (licensing disabled)";
      }
      else {
         try  {
            TurboActivate ta = new TurboActivate("YOUR_TURBOACTIVATE_VERSION_GUID");
            if (ta.IsProductKeyValid()) {
               myKeyDesc += ta.GetPKey();
            }
            else {
               myKeyDesc += "Trial Version";
            }
         }
         catch (TurboActivateException e) {
            myKeyDesc += e.getMessage();
         }
         catch (UnsupportedEncodingException uee) {
            myKeyDesc += uee.getMessage();
         }
      }

      buttonPanel.add(new JLabel(myKeyDesc));

      // In trial builds, glue on both sides of the order button centres it. The trailing glue
      // pushes OK to the right, and the strut keeps it 10 pixels from the edge.
      if (Messages.isTrial()) {
         buttonPanel.add(Box.createHorizontalGlue());
         buttonPanel.add(getOrderOnlineButton());
      }

      buttonPanel.add(Box.createHorizontalGlue());
      buttonPanel.add(getOkButton());
      buttonPanel.add(Box.createHorizontalStrut(10));

      JTabbedPane tabbedPane = new JTabbedPane();
      tabbedPane.addTab(Messages.getString("Welcome.About"), welcomePane);

      // Trial builds get only the why-buy tab here. Other builds get the changelog tab, and
      // standard edition builds may also get an upgrade tab before it.
      if (Messages.isTrial()) {
         HtmlPanel buyPanel = new HtmlPanel(getWhyBuyUrl());
         buyPanel.setLinksEnabled(true);
         buyPanel.setPreferredSize(preferredSize);
         tabbedPane.addTab(Messages.getString("Welcome.WhyBuy"), buyPanel);
      }
      else {
         // The upgrade tab appears only when the command string equals "true", ignoring case. Any
         // other value hides the tab.
         if (Messages.isStandardEdition() &&
             Messages.getString("_Commands.Welcome.AskUpgradeToPro").equalsIgnoreCase("true")) {

            HtmlPanel upgradePanel = new HtmlPanel(getUpgradeUrl());
            upgradePanel.setLinksEnabled(true);
            upgradePanel.setPreferredSize(preferredSize);
            tabbedPane.addTab(Messages.getString("Welcome.UpgradeToPro"), upgradePanel);

         }
         HtmlPanel comparePane = new HtmlPanel(getChangelogUrl());
         comparePane.setPreferredSize(preferredSize);
         tabbedPane.addTab(Messages.getString("Welcome.VersionHistory"), comparePane);
      }

      HtmlPanel systemPane = new HtmlPanel(SystemInfo.buildHtml());
      systemPane.setPreferredSize(preferredSize);

      tabbedPane.addTab(Messages.getString("Welcome.SystemInfo"), systemPane);

      JPanel mainPanel = new JPanel(new BorderLayout(4, 4));
      mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      mainPanel.add(tabbedPane, BorderLayout.NORTH);
      mainPanel.add(buttonPanel, BorderLayout.SOUTH);

      // CardLayout shows the first card added, so the firstrun card is visible at first. The main
      // tabs appear only after showMainCard.
      if (firstRun) {
         cardPanel.setLayout(cardLayout);

         firstRunPanel = new ProfileChooserPanel(this);

         JPanel firstRunMainPanel = new JPanel(new BorderLayout(4, 4));
         firstRunMainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

         firstRunMainPanel.add(Box.createHorizontalGlue(), BorderLayout.WEST);
         firstRunMainPanel.add(firstRunPanel, BorderLayout.CENTER);

         firstRunMainPanel.setBackground(Color.WHITE);

         cardPanel.add(firstRunMainPanel, "firstrun");
         cardPanel.add(mainPanel, "main");

         // The close box does nothing until showMainCard restores DISPOSE_ON_CLOSE, so the profile
         // step cannot be skipped by closing the window.
         setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
         getContentPane().add(cardPanel);
      }
      else {
         getContentPane().add(mainPanel);
      }

      setTitle(Messages.format("Welcome.WelcomePattern", new Object[]{Messages.getProductName()}));
      setModal(true);

      ImageLoader.applyIcon(this);

      // Focus must be requested before setVisible, because setVisible blocks on a modal dialog
      // until it closes, and code after it would run too late.
      if (firstRun)
      {
          firstRunPanel.focusNameField();
      }

      setVisible(true);
   }

   /**
    * The button is created once, on first request. Its listener disposes the dialog, which also
    * returns control from the blocking setVisible call.
    */
   private JButton getOkButton() {
      if (okButton == null) {
         okButton = new JButton(Messages.getString("Welcome.OKButton"));

         class DismissListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent evt) {
               dispose();
            }
         }
         okButton.addActionListener(new DismissListener());
      }

      return (okButton);
   }

   private JButton getOrderOnlineButton() {
      if (orderOnlineButton == null) {
         orderOnlineButton = new JButton(Messages.getString("Welcome.OrderOnlineButton"));

         class OrderOnlineListener implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent evt) {
               dismissIfLicensed();
            }
         }
         orderOnlineButton.addActionListener(new OrderOnlineListener());
      }

      return (orderOnlineButton);
   }

   /**
    * The dialog stays open when checkPurchase returns false, so the user can try again or press
    * OK.
    */
   private void dismissIfLicensed()
   {
      if (PurchaseHelper.checkPurchase())
      {
         dispose();
      }
   }

   /**
    * Editions are tested in order: demo, then online-only, then standard, with professional as the
    * fallback. A build matching several flags gets the first match. On a malformed URL, the error
    * is reported and null is passed on to the HtmlPanel.
    */
   private URL getWelcomeUrl() {
      try {
         File file;

         if (Messages.isDemo())
         {
            // Demo edition
            file = Messages.getFile("welcome-demo.html");
         }
         else if (Messages.isOnlineOnly())
         {
            // Online only game
            file = Messages.getFile("welcome-onlineOnly.html");
         }
         else if(Messages.isStandardEdition())
         {
             // Standard edition
             file = Messages.getFile("welcome-std.html");
         }
         else
         {
            // Professional edition
            file = Messages.getFile("welcome.html");
         }

         return (file.toURI().toURL());
      }
      catch (MalformedURLException ex) {
         ErrorReportFrame.reportError(Messages.getString("Welcome.ErrorURLProblem"), ex);
         return (null);
      }
   }

   /**
    * This follows the same pattern as getWelcomeUrl: report the URL problem and return null.
    */
   private URL getChangelogUrl() {
      try {
         File file = Messages.getFile("changelog.txt");
         return (file.toURI().toURL());
      }
      catch (MalformedURLException ex) {
         ErrorReportFrame.reportError(Messages.getString("Welcome.ErrorURLProblem"), ex);
         return (null);
      }
   }

   private URL getUpgradeUrl() {
      try {
         File file = Messages.getFile("upgrade.html");
         return (file.toURI().toURL());
      }
      catch (MalformedURLException ex) {
         ErrorReportFrame.reportError(Messages.getString("Welcome.ErrorURLProblem"), ex);
         return (null);
      }
   }
   private URL getCompareUrl() {
         try {
            File file = Messages.getFile("compare.html");
            return (file.toURI().toURL());
         }
         catch (MalformedURLException ex) {
            ErrorReportFrame.reportError(Messages.getString("Welcome.ErrorURLProblem"), ex);
            return (null);
         }
   }

   private URL getWhyBuyUrl() {
      try {
         File file = Messages.getFile("whybuy.html");
         return (file.toURI().toURL());
      }
      catch (MalformedURLException ex) {
         ErrorReportFrame.reportError(Messages.getString("Welcome.ErrorURLProblem"), ex);
         return (null);
      }
   }

   /**
    * The stored start time defaults to now, so a missing preference yields 30 days. For example, a
    * start 19.5 days ago leaves 10.5 days, and Math.round makes that 11. After expiry, the result
    * is negative.
    */
   private long getTrialDaysLeft()
   {
      long now = System.currentTimeMillis();
      long foundDate = Messages.getPreferences().getLong("DTL_ID242", now);

      long trialPeriodMillis = 30*ONE_DAY_MILLIS;
      long timeLeftMillis = (foundDate+trialPeriodMillis)-now;
      long daysLeft = Math.round(timeLeftMillis/(1.0*ONE_DAY_MILLIS));
      return daysLeft;
   }

   /**
    * The dialog can be requested from any thread, but it is always constructed on the event
    * dispatch thread.
    */
   public static void showWelcome(final JFrame frame, final boolean firstRun)
   {
      class ShowDialogTask implements Runnable {

         public ShowDialogTask()
         {
         }

         @Override
         public void run() {
            try
            {
                 new WelcomeDialog(frame, firstRun);
            }
            catch (Exception t)
            {
                ErrorReportFrame.reportError(t);
            }
         }
      }

      ShowDialogTask task = new ShowDialogTask();
      // invokeAndWait cannot be called from the event thread itself, so the task runs directly
      // there. From other threads, the caller blocks until the modal dialog closes.
      if (SwingUtilities.isEventDispatchThread()) {
         task.run();
      }
      else {
         try {
            SwingUtilities.invokeAndWait(task);
         }
         catch (InterruptedException e) {
            Logger2.log(e);
         }
         catch (InvocationTargetException e) {
            ErrorReportFrame.reportError(e);
         }
      }
   }

   /**
    * This switches from the profile card to the tabs and re-enables closing. It assumes the dialog
    * was built with firstRun set, since only then does cardPanel hold the "main" card.
    */
   public void showMainCard()
   {
      cardLayout.show(cardPanel, "main");
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
   }

}
