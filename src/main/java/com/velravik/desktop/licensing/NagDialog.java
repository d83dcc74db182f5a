/*
 * Shows a modal purchase reminder whose close button stays disabled until a countdown has run. The
 * variant (continue, exit or locked) chooses the background image, message style and buttons.
 * Components are built lazily by their getters; building the close button also starts a 100 ms
 * Swing timer that drives updateCountdown. updateCountdown fills the progress bar and, once
 * waitMillis has passed since startTime, enables closing. Quotes are read once from a text
 * resource into a static per-variant table shared by all dialogs. Callers set the wait with
 * setWaitMillis and then call showCountdown, which resets the start time and blocks while the
 * modal dialog is visible.
 */
package com.velravik.desktop.licensing;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.common.IconButton;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.util.FileUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * A dialog that shows nag/activation information. 
 */
public final class NagDialog extends JDialog {
    
    /**
     * Countdown lengths in milliseconds for setWaitMillis; showNagDialog uses only the short one.
     */
    public final static int DELAY_SHORT_MS = 6000;
    public final static int DELAY_MEDIUM_MS = 12000;
    public final static int DELAY_LONG_MS = 30000;
    /**
     * Variant codes double as indexes into quotesByVariant and as the number in the background
     * image name (variant + 1).
     */
    public final static int MODE_CONTINUE = 0;
    public final static int MODE_EXIT = 1;
    public final static int MODE_LOCKED = 2;
    
    
    private JProgressBar progressBar;
    private JLabel messageLabel;
    private JLabel timeLabel;
    private String quote;
    
    private JButton buyButton;
    private JButton closeButton;
    
    private Timer countdownTimer;
    
    private JPanel contentPanel;
    private JPanel auxPanel1;
    private JPanel auxPanel2;
    private JPanel auxPanel3;
    
    private JLabel unusedLabel;
    
    private int variant = MODE_EXIT;
    private int waitMillis = DELAY_SHORT_MS;
    /**
     * Set at construction and reset by showCountdown; the countdown measures elapsed time from
     * here.
     */
    private long startTime = System.currentTimeMillis();
    private Image backgroundImage;
    
    
    /**
     * When true, showNagDialog uses the exit variant; otherwise it uses the locked variant.
     */
    public static boolean trialMode = false;
    
    /**
     * display a nag dialog.
     */
    public static void showNagDialog() {
        // DemoTrial's expiry dialogs are shown first, before this dialog is built.
        DemoTrial.showExpiryDialogs();
        NagDialog nag = new NagDialog(AppController.getMainFrame(), trialMode ? MODE_EXIT : MODE_LOCKED);
        nag.setWaitMillis(DELAY_SHORT_MS);
        // Blocks until the modal dialog is disposed.
        nag.showCountdown();
    }
    
    /** Creates a new instance of NagDialog */
    public NagDialog(Component parent, int variant) {
        // The owner is the frame that contains parent, as found by JOptionPane.
        super(JOptionPane.getFrameForComponent(parent));
        
        this.variant = variant;
        // Must run before getContentPanel, because the message label built there reads quote.
        pickQuote();
        setModal(true);
        setResizable(false);
        setTitle(Messages.format("NagScreen.PurchasePattern", 
        		new Object[]{Messages.getProductName()}));
        getContentPane().add(getContentPanel());
        // Closing the window is ignored until updateCountdown switches to DISPOSE_ON_CLOSE.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        ImageLoader.prepareWindow(this);
    }
    
    private JPanel getContentPanel() {
        if (contentPanel == null) {
            contentPanel = new JPanel() {
                public void update(Graphics g) {
                    // Flicker-free!
                }
                
                public void paintComponent(Graphics g) {
                    // Loaded on first paint and then cached; for example, MODE_LOCKED (2) loads
                    // nagbg3.png.
                    if (backgroundImage == null) {
                        String key = Messages.getResourcePath("pix/activate/nagbg" 
                                + (variant+1) + ".png");
                        backgroundImage = ImageLoader.loadImage(key, this);
                    }
                    g.drawImage(backgroundImage, 0, 0, null);
                }
            };
            // With a null layout, children keep the absolute bounds given in layoutComponents,
            // within the 562x267 background size.
            contentPanel.setLayout(null);
            contentPanel.setPreferredSize(new Dimension(562, 267));
            layoutComponents();
        }
        
        return contentPanel;
    }
    
    private void layoutComponents() {
        placeComponent(getBuyButton(), 260, 210, 123, 36);
        // getCloseButton also creates and starts the countdown timer, so the countdown begins as
        // soon as the content panel is built.
        placeComponent(getCloseButton(), 390, 210, 123, 36);
        placeComponent(getMessageLabel(), 240, 84, 290, 100);
        placeComponent(getTimeLabel(), 265, 243, 250, 20);
        placeComponent(getProgressBar(), 20, 220, 200, 18);
    }
    
    public void setWaitMillis(int millis) {
        waitMillis = millis;
        // Keeps the bar's range equal to the wait, so the value set in updateCountdown fills the
        // bar exactly when the wait ends.
        getProgressBar().setMaximum(waitMillis);
    }
    
    public void showCountdown() {
        // Restarting the clock here means time spent between construction and display does not
        // count toward the wait.
        startTime = System.currentTimeMillis();
        setVisible(true);
    }
    
    private JLabel getMessageLabel() {
        if (messageLabel == null) {
            
            // Only the exit variant uses the default font size; the others are wrapped in a size 3
            // font.
            if (variant == MODE_EXIT) {
                messageLabel = new JLabel("<html><b>" + quote + "</b></html>");
                
            } else {
                messageLabel = new JLabel(
                    "<html><font size=3><b>" + quote + "</b></font></html>");
            }
        }
        
        return messageLabel;
    }
    
    private JLabel getTimeLabel() {
        if (timeLabel == null) {
            if (variant == MODE_EXIT) {
                timeLabel = new JLabel("");
                
            } else {
                // Non-exit variants show the remaining trial time, formatted into the pattern.
                String passed = DemoTrial.getRemainingTime();
                Object[] args = {passed};
                timeLabel = new JLabel(
                        Messages.format("NagScreen.TimeRemainingPattern", args));
            }
            
            timeLabel.setForeground(new Color(86, 86, 101));
            timeLabel.setFont(new Font("Arial", Font.BOLD, 11));
        }
        
        return timeLabel;
    }
    
    private JButton getBuyButton() {
        if (buyButton == null) {
            ImageIcon[] icons = new ImageIcon[4];
            String prefix = "nag-buy";
            
            // Slot 0 gets the on image, slots 1 and 2 the off image and slot 3 the pressed image;
            // unlike the close button, there is no disabled image.
            icons[1] = new ImageIcon(ImageLoader.loadImage(
                    Messages.getResource("pix/activate/" + prefix + "-off.png"), this));
            icons[0] = new ImageIcon(ImageLoader.loadImage(
                    Messages.getResource("pix/activate/" + prefix + "-on.png"), this));
            icons[2] = new ImageIcon(ImageLoader.loadImage(
                    Messages.getResource("pix/activate/" + prefix + "-off.png"), this));
            icons[3] = new ImageIcon(ImageLoader.loadImage(
                    Messages.getResource("pix/activate/" + prefix + "-pressed.png"), this));
            
            buyButton = new IconButton(icons, Messages.getString("NagScreen.BuyVelraVik"), 
                    new Dimension(10, 10));
            
            class BuyListener implements ActionListener {
                public void actionPerformed(ActionEvent e) {
                    // The dialog closes only if the purchase went through; otherwise the user
                    // stays on the countdown.
                    if (PurchaseHelper.checkPurchaseFrom(NagDialog.this)) {
                        dispose();
                    }
                }
            }
            buyButton.addActionListener(new BuyListener());
        }
        
        return buyButton;
    }
    
    private JButton getCloseButton() {
        if (closeButton == null) {
            ImageIcon[] icons = new ImageIcon[4];
            
            // MODE_CONTINUE uses the continue artwork; the exit and locked variants both use the
            // exit artwork.
            String prefix = variant == MODE_CONTINUE ? 
                "nag-cont" : "nag-exit";
            
            icons[1] = new ImageIcon(ImageLoader.loadImage(
                    Messages.getResource("pix/activate/" + prefix + "-off.png"), this));
            icons[0] = new ImageIcon(ImageLoader.loadImage(
                    Messages.getResource("pix/activate/" + prefix + "-on.png"), this));
            icons[2] = new ImageIcon(ImageLoader.loadImage(
                    Messages.getResource("pix/activate/" + prefix + "-disabled.png"), this));
            icons[3] = new ImageIcon(ImageLoader.loadImage(
                    Messages.getResource("pix/activate/" + prefix + "-pressed.png"), this));
            
            closeButton = new IconButton(icons, Messages.getString("NagScreen.CloseDialog"), 
                    new Dimension(10, 10));
            // Starts disabled; updateCountdown enables it once the wait has passed.
            closeButton.setEnabled(false);
            
            class CloseListener implements ActionListener {
                public void actionPerformed(ActionEvent e) {
                    dispose();
                }
            }
            
            closeButton.addActionListener(new CloseListener());
            
            class CountdownListener implements ActionListener {
                public void actionPerformed(ActionEvent e) {
                    updateCountdown();
                }
            }
            // Ticks every 100 ms on the Swing event thread; coalescing merges queued ticks if the
            // thread falls behind.
            countdownTimer = new Timer(100, new CountdownListener());
            countdownTimer.setRepeats(true);
            countdownTimer.setCoalesce(true);
            countdownTimer.start();
        }
        
        return closeButton;
    }
    
    private void updateCountdown() {
        long now = System.currentTimeMillis();
        // Example: with a 6000 ms wait, a tick at 6050 ms ends the countdown, while a tick at 3000
        // ms sets the bar to 3000 of 6000.
        if ((now - startTime) > waitMillis) {
            countdownTimer.stop();
            // From now on the window's own close control disposes the dialog as well.
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            getCloseButton().setEnabled(true);
            getProgressBar().setVisible(false);
            
        } else {
            // The cast stays within int range because the elapsed time is at most waitMillis on
            // this branch.
            getProgressBar().setValue((int) (now - startTime));
        }
    }
    
    private JProgressBar getProgressBar() {
        if (progressBar == null) {
            progressBar = new JProgressBar(0, waitMillis);
            progressBar.setString(Messages.getString("NagScreen.PleaseWait"));
            progressBar.setStringPainted(true);
        }
        return progressBar;
    }
    
    private void placeComponent(JComponent component, 
    		int x, int y, int width, int height) {
        add(component);
        component.setBounds(x, y, width, height);
    }
    
    private void pickQuote() {
        // The static table is filled on the first dialog; later dialogs reuse it.
        if (quotesByVariant[0] == null) {
            loadQuotes();
        }
        
        @SuppressWarnings("unchecked")
        List<String> list = (List<String>)quotesByVariant[variant];
        Random r = new Random();
        // Picks a random quote for this variant; that variant's list must not be empty.
        quote = list.get(r.nextInt(list.size()));
    }
    
    private static Object[] quotesByVariant = new Object[3];
    private void loadQuotes() {
        for (int i = 0; i < quotesByVariant.length; i++) {
            quotesByVariant[i] = new ArrayList<String>();
        }
        
        String rawQuotes = FileUtils.readFileText(
                Messages.getResource("pix/activate/info.txt"));
        // Each line holds a variant number, a space, then the quote text; for example, "1 Some
        // text" adds "Some text" to the exit list.
        String[] lines = rawQuotes.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            // Lines shorter than three characters, or without a space, are skipped.
            if (line.length() < 3 || line.indexOf(' ') == -1) continue;
            String[] pair = line.split(" ", 2);
            int variant = Integer.parseInt(pair[0]);
            @SuppressWarnings("unchecked")
			List<String> list = (List<String>)quotesByVariant[variant];
            list.add(pair[1]);
        }
    }
}
