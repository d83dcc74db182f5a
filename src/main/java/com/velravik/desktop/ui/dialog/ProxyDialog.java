/*
 * Edits the HTTP and HTTPS proxy system properties in a modal window. The host and port fields
 * start from the current http.proxyHost and http.proxyPort, and the checkbox turns them on or off.
 * On OK, apply either clears both schemes' properties or checks the entries and copies the same
 * host and port to both schemes. Any other close leaves the properties as they were.
 */
package com.velravik.desktop.ui.dialog;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.ui.common.ImageLoader;
import com.velravik.desktop.ui.layout.ComponentLayout;

import java.awt.Dialog;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Modal window for the HTTP and HTTPS proxy of this run: the standard {@code http.proxyHost},
 * {@code http.proxyPort}, {@code https.proxyHost} and {@code https.proxyPort} system properties,
 * which the default proxy selector and the program's web connections follow. Constructing it
 * shows it.
 */
public class ProxyDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final JCheckBox useProxy = new JCheckBox(Messages.getString("ProxyDialog.UseProxy"));

    /**
     * Starts as "" when no HTTP proxy host is set.
     */
    private final JTextField hostField = new JTextField(System.getProperty("http.proxyHost", ""), 20);

    /**
     * The port field starts from http.proxyPort alone; the HTTPS values are never shown.
     */
    private final JTextField portField = new JTextField(System.getProperty("http.proxyPort", ""), 6);

    public ProxyDialog(Dialog owner) {
        super(owner, Messages.getString("KeyPromptDialog.ConfigureYourProxySettings"), true);
        // The checkbox starts ticked when an HTTP proxy host is already set.
        useProxy.setSelected(!hostField.getText().isEmpty());
        useProxy.addActionListener(e -> updateFields());

        DialogPanel panel = new DialogPanel(new ComponentLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add("left", useProxy);
        panel.add("br", new JLabel(Messages.getString("ProxyDialog.Host")));
        panel.add("tab hfill", hostField);
        panel.add("br", new JLabel(Messages.getString("ProxyDialog.Port")));
        panel.add("tab", portField);
        JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
        ok.addActionListener(e -> apply());
        JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
        cancel.addActionListener(e -> dispose());
        panel.add("p center", ok);
        panel.add("", cancel);
        // Enter in a field presses OK.
        getRootPane().setDefaultButton(ok);

        setContentPane(panel);
        // Sets the fields' starting enabled state to match the checkbox.
        updateFields();
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setResizable(false);
        setLocationRelativeTo(owner);
        ImageLoader.prepareWindow(this);
        // Because the dialog is modal, this call blocks until the dialog is disposed, so the
        // constructor returns only after the user is done.
        setVisible(true);
    }

    private void updateFields() {
        hostField.setEnabled(useProxy.isSelected());
        portField.setEnabled(useProxy.isSelected());
    }

    /** Sets or clears the proxy properties; a missing host or a bad port keeps the window open. */
    private void apply() {
        if (!useProxy.isSelected()) {
            // Turning the proxy off removes all four properties, so connections go back to the
            // default of no proxy.
            for (String scheme : new String[] {"http", "https"}) {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
            }
            dispose();
            return;
        }
        String host = hostField.getText().trim();
        String port = portField.getText().trim();
        // The pattern allows 1 to 5 digits, so parseInt can't overflow; e.g. "8080" passes,
        // "70000" fails the 65535 bound and "80a" fails the pattern.
        if (host.isEmpty() || !port.matches("\\d{1,5}") || Integer.parseInt(port) > 65535) {
            JOptionPane.showMessageDialog(this, Messages.getString("ProxyDialog.Invalid"),
                    getTitle(), JOptionPane.WARNING_MESSAGE);
            // Returning without dispose keeps the window open so the entries can be corrected.
            return;
        }
        for (String scheme : new String[] {"http", "https"}) {
            // Both schemes get the same host and port.
            System.setProperty(scheme + ".proxyHost", host);
            System.setProperty(scheme + ".proxyPort", port);
        }
        dispose();
    }
}
