/*
 * Runs the legacy licence check on its own daemon thread, types a made-up key into the activation
 * dialog and clicks validate, then expects the failure message while the activation dialog stays
 * open, the check's thread still runs and no main window has been created.
 */
package com.velravik.desktop.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.velravik.desktop.licensing.ActivationDialog;
import com.velravik.desktop.licensing.LicenseManager;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The legacy licence gate as the remote-bot client opens it, in a process with no main window.
 * Needs a display.
 */
class LegacyActivationTest {

    @Test
    void aMadeUpKeyIsRefusedAndTheWindowStaysOpen() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // A daemon thread, because the check stays blocked behind the dialog that the test leaves
        // open.
        Thread gate = new Thread(LicenseManager::check);
        gate.setDaemon(true);
        gate.start();
        ActivationDialog dialog = (ActivationDialog) AppControllerTest.awaitDialog();
        SwingUtilities.invokeAndWait(() -> OnlineTest.find(dialog, JTextField.class, f -> true)
                .setText("1234-5678-9abc-def0"));
        JButton validate = OnlineTest.find(dialog, JButton.class,
                b -> Messages.getString("KeyPromptDialog.ValidateYourKey").equals(b.getToolTipText()));
        // Queued because the failure message is modal; awaitDialog then returns it, skipping the
        // activation dialog already seen.
        SwingUtilities.invokeLater(validate::doClick);

        Dialog message = AppControllerTest.awaitDialog();
        JOptionPane pane = OnlineTest.find(message, JOptionPane.class, p -> true);
        assertEquals(Messages.format("KeyPromptDialog.ActivationFailed", "Table Wizard"), pane.getMessage());
        SwingUtilities.invokeAndWait(message::dispose);
        assertTrue(dialog.isShowing());
        // A live thread shows the check has not returned after the refusal.
        assertTrue(gate.isAlive());
        assertNull(AppController.getInstance());
    }
}
