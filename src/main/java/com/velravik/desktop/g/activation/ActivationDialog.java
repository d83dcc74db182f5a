/*
 * Shows a modal licensing window whose controls sit at fixed pixel positions over a background
 * image composed once at construction. Each action that reaches the licence manager goes through
 * runAsync. It disables the controls, runs the call on a SwingWorker thread and, back on the event
 * thread, passes the result to a callback that shows a message. It then calls refresh() so the
 * status line and the overlapping controls match the manager's state. The static show() builds the
 * dialog and blocks until it is disposed. It then reports access from the activated flag or from
 * the manager.
 */
package com.velravik.desktop.g.activation;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.license.KeyFormatter;
import com.velravik.desktop.license.LicenseData;
import com.velravik.desktop.license.LicenseManager;
import com.velravik.desktop.license.LicenseStatus;
import com.velravik.desktop.license.LicenseClient.ServerResponse;
import com.velravik.desktop.ui.common.HtmlLink;
import com.velravik.desktop.ui.common.IconButton;
import com.velravik.desktop.ui.common.ImageLoader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

/**
 * The licensing window: key activation, the trial, and the licence maintenance links, laid out
 * over the activation artwork.
 */
public final class ActivationDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /**
     * The generated background and the panel's preferred size both use these, so the artwork
     * pixels and the absolute component bounds share one coordinate system.
     */
    private static final int WIDTH = 787;
    private static final int HEIGHT = 555;

    /** Where the artwork's panels are: the background stripe and the banner around the title. */
    private static final int BG_STRIPE_START_Y = 308;
    private static final int BG_STRIPE_END_Y = 333;
    private static final int STRIPE_X_START = 200;
    private static final int STRIPE_X_END = 632;
    /**
     * Lies inside the stripe's x range, so each row's colour is read from the row itself before
     * that row is repainted.
     */
    private static final int STRIPE_SAMPLE_X = 616;
    /**
     * The horizontal centre for the two box lines drawn by drawCentered.
     */
    private static final int TEXT_CENTER_X = 415;
    private static final int BANNER_Y = 150;
    /**
     * The banner fill covers rows BANNER_Y through FOOTER_Y inclusive: 166 - 150 + 1 = 17 rows.
     */
    private static final int FOOTER_Y = 166;
    private static final int BANNER_X = 205;
    private static final int BOTTOM_EDGE = 575;

    /** The coordinates and the colour of the slogan. */
    private static final int SLOGAN_CENTER_X = 390;
    private static final int SLOGAN_BASELINE_Y = 162;
    private static final Color SLOGAN_COLOR = new Color(180, 180, 180);

    /**
     * refresh() colours the status line with OK_COLOR when licensed or when trial days remain, and
     * with ERROR_COLOR otherwise.
     */
    private static final Color ERROR_COLOR = new Color(0x8B1010);
    private static final Color OK_COLOR = new Color(0x1E5612);

    /**
     * Transient, so serializing the dialog does not try to carry the manager along.
     */
    private final transient LicenseManager license;
    /** Shown at startup: the close button reads "Quit" and deactivation is not offered. */
    private final boolean quitMode;

    private final JTextField keyField = new JTextField();
    private final JLabel statusLabel = new JLabel("", SwingConstants.CENTER);
    private final JLabel detailLabel = new JLabel("", SwingConstants.CENTER);
    private final IconButton validateButton;
    private final IconButton trialButton;
    private final HtmlLink extendLink;
    private final HtmlLink deactivateLink;

    /**
     * Set only on the success paths of submitKey, startTrial and loadKeyFile; show() reads it
     * after the modal dialog closes.
     */
    private boolean activated;

    private ActivationDialog(Frame owner, LicenseManager license, boolean quitMode) {
        // The modal flag makes setVisible(true) in show() block until dispose().
        super(owner, Messages.get("KeyPromptDialog.ProductActivationHeading"), true);
        this.license = license;
        this.quitMode = quitMode;

        validateButton = createIconButton("validate", Messages.get("KeyPromptDialog.ValidateYourKey"));
        deactivateLink = createLink(Messages.get("License.Deactivate"), this::deactivate);
        trialButton = createIconButton("trial", Messages.get("License.StartTrialTip"));
        // The extend link wraps linkHtml's escaped text in bold; linkHtml only escapes, so the
        // bold tag stays markup.
        extendLink = createLink("<b>" + linkHtml(Messages.get("License.ExtendLink")) + "</b>", this::extendTrial);

        JPanel panel = new BackgroundPanel(createBackground());
        // With no layout manager every child keeps the bounds given by placeComponent, which is
        // why the window is made non-resizable further down.
        panel.setLayout(null);
        panel.setPreferredSize(new Dimension(WIDTH, HEIGHT));

        statusLabel.setFont(statusLabel.getFont().deriveFont(Font.BOLD, 13f));
        // The label is 56 pixels high so the centred HTML status text can wrap onto more than one
        // line.
        placeComponent(panel, statusLabel, 90, 182, 607, 56);

        placeComponent(panel, keyField, 360, 280, 272, 24);
        placeComponent(panel, validateButton, 181, 340, 467, 22);

        // The detail line, the trial button and the extend link share one spot; refresh() shows at most one.
        detailLabel.setForeground(Color.DARK_GRAY);
        placeComponent(panel, detailLabel, 60, 372, 667, 20);
        placeComponent(panel, trialButton, 241, 372, 304, 22);
        placeComponent(panel, extendLink, 90, 372, 607, 22);

        // These three link texts come from format patterns and go into the HTML unescaped, unlike
        // the labels wrapped by linkHtml.
        placeComponent(panel, createLink(
                Messages.format("License.BuyPattern", Messages.get("License.BuyLink")),
                () -> Messages.openUrl(this, Messages.get("KeyPromptDialog.PurchaseURL"))), 90, 398, 607, 22);
        placeComponent(panel, createLink(
                Messages.format("KeyPromptDialog.NeedHelpActivationPattern", Messages.get("KeyPromptDialog.CustomerSupport")),
                () -> Messages.openUrl(this, Messages.get("KeyPromptDialog.SupportURL"))), 90, 422, 607, 22);
        placeComponent(panel, createLink(
                Messages.format("KeyPromptDialog.ProxyServerPattern", Messages.get("KeyPromptDialog.ConfigureYourProxySettings")),
                () -> new com.velravik.desktop.ui.dialog.ProxyDialog(this)), 40, 446, 707, 22);

        placeComponent(panel, createLink(linkHtml(Messages.get("License.LoadFile")), this::loadKeyFile), 60, 482, 220, 22);
        placeComponent(panel, createLink(linkHtml(Messages.get("License.ComputerCode")),
                this::copyComputerCode), 283, 482, 220, 22);
        placeComponent(panel, deactivateLink, 506, 482, 220, 22);
        placeComponent(panel, createLink(linkHtml(Messages.get("License.LostKey")), this::requestLostKey),
                60, 510, 220, 22);

        JButton close = new JButton(Messages.get(quitMode ? "License.Quit" : "License.Close"));
        // Closing leaves activated unchanged; show() then falls back to license.hasAccess().
        close.addActionListener(e -> dispose());
        placeComponent(panel, close, 667, 515, 100, 28);

        // Enter in the key field and the validate button both submit with force false; force true
        // is only sent after the user accepts a move in submitKey.
        keyField.addActionListener(e -> submitKey(false));
        validateButton.addActionListener(e -> submitKey(false));
        trialButton.addActionListener(e -> startTrial());
        // Escape disposes the window exactly like the close button.
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // Focus is requested once the window has opened, because requestFocusInWindow does
                // not succeed for a component that is not yet showing.
                keyField.requestFocusInWindow();
            }
        });

        setContentPane(panel);
        setResizable(false);
        // With a null layout, pack() sizes the window from the panel's preferred size, so the
        // content area is 787 by 555.
        pack();
        setLocationRelativeTo(owner);
        // Runs after every component exists, because it sets the text and visibility of the
        // labels, buttons and links.
        refresh();
    }

    /** Shows the window and returns the result: there is access to the program. */
    public static boolean show(Component parent, LicenseManager license, boolean quitMode) {
        // getFrameForComponent supplies the owner frame for parent, or JOptionPane's shared frame
        // when parent is null.
        ActivationDialog dialog = new ActivationDialog(
                JOptionPane.getFrameForComponent(parent), license, quitMode);
        dialog.setVisible(true);
        // True after a successful action here, and also when the manager grants access anyway, for
        // example when the window was opened while already licensed and then closed.
        return dialog.activated || license.hasAccess();
    }

    /** The description of a state shown in the window, by status name. */
    static String statusText(LicenseStatus status) {
        // The message key comes from the enum constant's name, e.g. VALID gives
        // "License.Status.VALID".
        return Messages.get("License.Status." + status.name());
    }

    /** The server's response in plain language, by status. */
    static String describeResponse(ServerResponse response) {
        String status = response.getStatus();
        // "ok" and "seats_full" are not listed and would fall to the default, so callers handle
        // those before calling this. For example "move_limit" reads "License.Answer.move_limit",
        // while an unknown "foo" is passed into the generic pattern.
        return switch (status) {
            case "unreachable", "invalid_key", "revoked", "expired", "move_limit" ->
                    Messages.get("License.Answer." + status);
            default -> Messages.format("License.Answer.Other", status);
        };
    }

    /**
     * Chooses the status line in priority order: licensed, then trial days above zero, then
     * exactly zero (trial over), then a negative count, meaning no trial started, which shows the
     * manager's status. For example 5 days gives the trial pattern with 5 in green, and -1 gives
     * the status text in red plus the trial button.
     */
    private void refresh() {
        LicenseStatus status = license.getStatus();
        LicenseData data = license.getLicense();
        boolean licensed = license.isLicensed();
        int trialDays = license.getRemainingTrialDays();

        String line;
        if (licensed) {
            line = statusText(LicenseStatus.VALID);
        } else if (trialDays > 0) {
            line = Messages.format("License.TrialActivePattern", trialDays);
        } else if (trialDays == 0) {
            line = Messages.get("License.Status.TRIAL_OVER");
        } else {
            line = statusText(status);
        }
        // The line goes through escapeHtml because the label renders HTML; the center tag lets
        // long text wrap centred.
        statusLabel.setText("<html><center>" + escapeHtml(line) + "</center></html>");
        statusLabel.setForeground(licensed || trialDays > 0 ? OK_COLOR : ERROR_COLOR);

        // No trial started yet: offer to start one.
        trialButton.setVisible(!licensed && trialDays < 0);
        // The trial is over: offer to extend it.
        extendLink.setVisible(!licensed && trialDays == 0);
        // The stored key is written into the field only when the field is blank, so text the user
        // has typed survives the refresh after each background call.
        if (data != null && data.getKey() != null) {
            String shown = KeyFormatter.format(data.getKey());
            if (keyField.getText().isBlank()) {
                keyField.setText(shown);
            }
            // A null licence name picks the pattern without the name slot.
            detailLabel.setText(data.getName() == null
                    ? Messages.format("License.ActivatedNoNamePattern", shown, data.getActivations())
                    : Messages.format("License.ActivatedPattern", shown, data.getName(), data.getActivations()));
        } else {
            detailLabel.setText("");
        }
        // The detail line shows when licensed, the trial button when days < 0, and the extend link
        // when days == 0 without a licence; these conditions exclude each other.
        detailLabel.setVisible(licensed);
        // Quit mode never offers deactivation, even with a valid key.
        deactivateLink.setVisible(!quitMode && licensed && data.getKey() != null);
    }

    private void submitKey(boolean force) {
        // The text is read on the event thread before the background work starts and is sent
        // untrimmed; the key formatting is left to the manager.
        String key = keyField.getText();
        runAsync(() -> license.activateKey(key, force), result -> {
            ServerResponse response = result.getResponse();
            // When every seat is taken, the user is asked whether to move the licence here. Yes
            // calls submitKey(true), which starts a second background call with its own refresh.
            // Either way this callback returns, and runAsync still refreshes afterwards.
            if ("seats_full".equals(response.getStatus())) {
                if (JOptionPane.showConfirmDialog(this,
                        Messages.format("License.MovePattern",
                                response.getField("seats"),
                                formatDate(response.getField("otherLastSeen")),
                                response.getField("movesLeft")),
                        getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                    submitKey(true);
                }
                return;
            }
            // Success needs both the server's "ok" and a VALID local status; the dialog then
            // closes and show() returns true.
            if ("ok".equals(response.getStatus()) && result.getStatus() == LicenseStatus.VALID) {
                activated = true;
                JOptionPane.showMessageDialog(this, Messages.get("KeyPromptDialog.ThankYouAllFunctionsNowUnlocked"),
                        getTitle(), JOptionPane.INFORMATION_MESSAGE);
                dispose();
                return;
            }
            // The server answered but the licence is not valid: show the licence status.
            if ("ok".equals(response.getStatus())) {
                JOptionPane.showMessageDialog(this, statusText(result.getStatus()),
                        getTitle(), JOptionPane.WARNING_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(this, describeResponse(response),
                        getTitle(), JOptionPane.WARNING_MESSAGE);
            }
        });
    }

    private void startTrial() {
        runAsync(license::requestTrial, result -> {
            // The outcome is judged by the remaining days read from the manager after the request,
            // not by the result's status; only a positive count counts as success.
            int days = license.getRemainingTrialDays();
            if (days > 0) {
                activated = true;
                JOptionPane.showMessageDialog(this, Messages.format("License.TrialStartedPattern", days),
                        getTitle(), JOptionPane.INFORMATION_MESSAGE);
                dispose();
            } else {
                JOptionPane.showMessageDialog(this, Messages.get("License.Status.TRIAL_OVER"),
                        getTitle(), JOptionPane.WARNING_MESSAGE);
            }
        });
    }

    /** Asks for an e-mail address and sends a request to extend the trial period. */
    private void extendTrial() {
        JTextField emailField = new JTextField(28);
        JCheckBox consent = new JCheckBox(Messages.get("License.ExtendConsent"), false);
        // A single-column grid stacks the intro, the address field and the consent box with 4
        // pixels between rows.
        JPanel form = new JPanel(new java.awt.GridLayout(0, 1, 0, 4));
        form.add(new JLabel(Messages.get("License.ExtendIntro")));
        form.add(emailField);
        form.add(consent);
        // Cancel or a blank address ends here with no server call. The address is trimmed, and the
        // consent choice is passed along whether or not it is ticked.
        if (JOptionPane.showConfirmDialog(this, form, getTitle(),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION
                || emailField.getText().isBlank()) {
            return;
        }
        String email = emailField.getText().trim();
        boolean agreed = consent.isSelected();
        runAsync(() -> license.inspectKey(email, agreed), result -> {
            String status = result.getResponse().getStatus();
            String message;
            // The six listed codes each map to their own "License.Extend." message; any other code
            // falls back to describeResponse.
            switch (status) {
                case "ok" -> message = Messages.format("License.ExtendSentPattern", email);
                case "bad_email", "disposable_email", "already_extended", "too_many", "mail_failed", "no_trial" ->
                        message = Messages.get("License.Extend." + status);
                default -> message = describeResponse(result.getResponse());
            }
            JOptionPane.showMessageDialog(this, message, getTitle(),
                    "ok".equals(status) ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
        });
    }

    /** Asks the server to send the key again to the given e-mail address. */
    private void requestLostKey() {
        // The input dialog returns null on cancel, which the next check treats like a blank entry.
        Object typed = JOptionPane.showInputDialog(this,
                Messages.get("License.LostKeyAsk"), getTitle(), JOptionPane.QUESTION_MESSAGE, null, null, "");
        if (typed == null || typed.toString().isBlank()) {
            return;
        }
        String email = typed.toString().trim();
        runAsync(() -> license.inspectLicenseText(email), result -> {
            String status = result.getResponse().getStatus();
            // Only "ok" and "too_many" get lost-key wording; everything else uses the generic
            // server description.
            String message = switch (status) {
                case "ok" -> Messages.format("License.LostKeySentPattern", email);
                case "too_many" -> Messages.get("License.LostKeyTooMany");
                default -> describeResponse(result.getResponse());
            };
            JOptionPane.showMessageDialog(this, message, getTitle(),
                    "ok".equals(status) ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
        });
    }

    private void deactivate() {
        // Anything but an explicit Yes leaves the licence untouched.
        if (JOptionPane.showConfirmDialog(this, Messages.get("License.DeactivateConfirm"),
                getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
            return;
        }
        runAsync(license::deactivate, result -> {
            // A licence that is still valid means the deactivation did not go through.
            if (result.getStatus() == LicenseStatus.VALID) {
                JOptionPane.showMessageDialog(this, describeResponse(result.getResponse()),
                        getTitle(), JOptionPane.WARNING_MESSAGE);
            } else {
                // The old key is cleared from the field before runAsync calls refresh() to update
                // the links and status.
                keyField.setText("");
                JOptionPane.showMessageDialog(this, Messages.get("License.Deactivated"),
                        getTitle(), JOptionPane.INFORMATION_MESSAGE);
            }
        });
    }

    /** Installs a licence file chosen by the user. */
    private void loadKeyFile() {
        // Unlike the other actions, installing a file runs synchronously on the event thread, so
        // the controls are not disabled.
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        java.io.File file = chooser.getSelectedFile();
        try {
            // Files over 16384 bytes are rejected before reading by throwing into the same catch,
            // so the user sees the same refusal message as for any other failure.
            if (file.length() > 16384) {
                throw new com.velravik.desktop.license.LicenseException(
                        com.velravik.desktop.license.LicenseException.ErrorKind.MALFORMED, "too large");
            }
            // The raw file bytes go to the manager; only a VALID result closes the dialog as
            // activated.
            LicenseStatus status = license.install(java.nio.file.Files.readAllBytes(file.toPath()));
            if (status == LicenseStatus.VALID) {
                activated = true;
                JOptionPane.showMessageDialog(this, Messages.get("License.FileLoaded"),
                        getTitle(), JOptionPane.INFORMATION_MESSAGE);
                dispose();
            } else {
                JOptionPane.showMessageDialog(this, statusText(status), getTitle(), JOptionPane.WARNING_MESSAGE);
            }
        } catch (Exception e) {
            // The cause goes to the console; the user sees a plain message.
            System.err.println("licence file " + file + ": " + e);
            JOptionPane.showMessageDialog(this, Messages.get("License.FileRefused"),
                    getTitle(), JOptionPane.WARNING_MESSAGE);
        }
    }

    /** Copies the computer code to the clipboard and shows it. */
    private void copyComputerCode() {
        // The code is put on the system clipboard and also shown in the message, so it is visible
        // even if pasting fails.
        String machine = license.getMachineId();
        java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new java.awt.datatransfer.StringSelection(machine), null);
        JOptionPane.showMessageDialog(this, Messages.format("License.ComputerCodeCopied", machine),
                getTitle(), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Sets the busy state, runs work on a worker thread, and in done() back on the event thread
     * calls then and then refresh(). Because work runs off the event thread it must not touch
     * Swing components.
     */
    private void runAsync(Supplier<LicenseManager.LicenseCheckResult> work,
                          java.util.function.Consumer<LicenseManager.LicenseCheckResult> then) {
        setBusy(true);
        new SwingWorker<LicenseManager.LicenseCheckResult, Void>() {
            @Override
            protected LicenseManager.LicenseCheckResult doInBackground() {
                return work.get();
            }

            @Override
            protected void done() {
                // Re-enabling comes first, so it also happens when the work failed, and a callback
                // that starts another call, such as the forced resubmit, can mark the window busy
                // again.
                setBusy(false);
                try {
                    then.accept(get());
                } catch (InterruptedException | ExecutionException e) {
                    System.err.println("licence: " + e);
                }
                // A callback that disposed the dialog leaves it non-displayable, and the refresh
                // is skipped.
                if (isDisplayable()) {
                    refresh();
                }
            }
        }.execute();
    }

    /**
     * Disables the controls that start licence calls, plus the key field, and shows the wait
     * cursor while busy.
     */
    private void setBusy(boolean busy) {
        validateButton.setEnabled(!busy);
        trialButton.setEnabled(!busy);
        extendLink.setEnabled(!busy);
        keyField.setEnabled(!busy);
        deactivateLink.setEnabled(!busy);
        setCursor(busy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)
                : Cursor.getDefaultCursor());
    }

    /**
     * Composes the background: the artwork with a uniform stripe and banner, then the slogan and
     * the two box lines drawn on top.
     */
    private Image createBackground() {
        // When the artwork is null, the stripe, banner and slogan steps are skipped, leaving a
        // white canvas with only the box lines.
        Image source = ImageLoader.load(Messages.resource("pix/activate/startbg0.png"), this);
        // An opaque RGB image is filled with white first, so any area the artwork does not cover
        // is white.
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        if (source != null) {
            g.drawImage(source, 0, 0, null);
            // Each row of the stripe is repainted in the colour sampled at its right part.
            for (int y = BG_STRIPE_START_Y; y <= BG_STRIPE_END_Y; y++) {
                g.setColor(new Color(image.getRGB(STRIPE_SAMPLE_X, y)));
                g.drawLine(STRIPE_X_START, y, STRIPE_X_END, y);
            }
            // The banner is covered with the colour sampled just outside it.
            g.setColor(new Color(image.getRGB(BANNER_X - 2, BANNER_Y - 3)));
            // The fill is 371 wide and 17 high, covering x 205 to 575 and y 150 to 166.
            g.fillRect(BANNER_X, BANNER_Y, 371, FOOTER_Y - BANNER_Y + 1);
        }

        // Set before any text is drawn, so the slogan and both box lines are antialiased.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        if (source != null) {
            g.setColor(SLOGAN_COLOR);
            g.setFont(new Font("Tahoma", Font.BOLD, 13));
            java.awt.FontMetrics metrics = g.getFontMetrics();
            String slogan = Messages.get("License.Slogan");
            // The slogan is centred on x 390: a slogan 200 pixels wide starts at 390 - 100 = 290.
            g.drawString(slogan, SLOGAN_CENTER_X - metrics.stringWidth(slogan) / 2, SLOGAN_BASELINE_Y);
        }

        g.setColor(Color.WHITE);
        // Both box lines are drawn even without artwork, at baselines 319 and 330, inside the
        // stripe's rows and centred on x 415.
        drawCentered(g, new Font("SansSerif", Font.BOLD, 13), Messages.get("License.BoxLine1"), 319);
        drawCentered(g, new Font("SansSerif", Font.PLAIN, 11), Messages.get("License.BoxLine2"), 330);

        g.dispose();
        return image;
    }

    private static void drawCentered(Graphics2D g, Font font, String text, int y) {
        g.setFont(font);
        // Integer division halves the text width, so for an odd width the text sits half a pixel
        // left of centre.
        g.drawString(text, TEXT_CENTER_X - g.getFontMetrics().stringWidth(text) / 2, y);
    }

    /** Builds a button out of the artwork's pictures: <code>pix/activate/&lt;name&gt;-&lt;state&gt;.png</code>. */
    private IconButton createIconButton(String name, String tooltip) {
        // The images are loaded in the order on, off, disabled, pressed, and the array is handed
        // to IconButton in that order.
        ImageIcon[] icons = new ImageIcon[4];
        String[] states = {"on", "off", "disabled", "pressed"};
        for (int i = 0; i < states.length; i++) {
            icons[i] = new ImageIcon(ImageLoader.load(Messages.resource("pix/activate/" + name + "-" + states[i] + ".png"), this));
        }
        return new IconButton(icons, tooltip, new Dimension(10, 10));
    }

    /** A link with centred text that runs the action when clicked. */
    private static HtmlLink createLink(String html, Runnable action) {
        // The caller's HTML is wrapped as is; callers that need escaping go through linkHtml
        // first.
        HtmlLink link = new HtmlLink("<html>" + html + "</html>");
        link.setHorizontalAlignment(SwingConstants.CENTER);
        link.addClickListener(e -> action.run());
        return link;
    }

    /** Escaped text, underlined and coloured as a link. */
    private static String linkHtml(String text) {
        // Escaping happens before the tags are added, so the underline and colour tags stay markup
        // while the message text is shown literally.
        return "<u><font color='#CC6600'>" + escapeHtml(text) + "</font></u>";
    }

    private static void placeComponent(JPanel panel, JComponent component, int x, int y, int width, int height) {
        // The bounds only hold because the panel has no layout manager to override them.
        component.setBounds(x, y, width, height);
        panel.add(component);
    }

    /** Formats an ISO instant as a medium local date, or "?" if it cannot be parsed. */
    private static String formatDate(String isoInstant) {
        // A null or malformed string makes Instant.parse throw a runtime exception, and either
        // case yields "?". The date is printed in the system time zone.
        try {
            return java.time.format.DateTimeFormatter.ofLocalizedDate(java.time.format.FormatStyle.MEDIUM)
                    .withZone(java.time.ZoneId.systemDefault())
                    .format(java.time.Instant.parse(isoInstant));
        } catch (RuntimeException e) {
            return "?";
        }
    }

    private static String escapeHtml(String text) {
        // The ampersand is replaced first so the entities added afterwards are not escaped again;
        // line breaks become br tags so multi-line messages wrap in labels.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
    }

    /** The background panel: fills the dialog's entire surface with a single image. */
    private static final class BackgroundPanel extends JPanel {

        private static final long serialVersionUID = 1L;

        /**
         * The image is drawn unscaled at the origin; it was created at the panel's size, so it
         * covers the whole panel.
         */
        private final transient Image backgroundImage;

        BackgroundPanel(Image backgroundImage) {
            this.backgroundImage = backgroundImage;
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // The superclass call paints the panel's own background first, then the image is drawn
            // over it, and the child components paint on top.
            super.paintComponent(graphics);
            graphics.drawImage(backgroundImage, 0, 0, this);
        }
    }
}
