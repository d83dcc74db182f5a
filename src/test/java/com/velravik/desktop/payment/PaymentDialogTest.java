/*
 * A local HTTP server answers the pricing request with a price line and every other request with a
 * declined sale, and system properties point the payment code at it. PurchaseHelper.checkPurchase
 * runs on the Swing thread through a FutureTask while the test thread polls for windows. The test
 * fills the card fields of the PaymentDialog by component name, submits, checks the refusal
 * dialog's title and message, closes it, and cancels. The future must then yield false, the
 * program must stay unregistered, and the sale URL must have been requested.
 */
package com.velravik.desktop.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.sun.net.httpserver.HttpServer;

import com.velravik.desktop.app.Messages;
import com.velravik.desktop.licensing.PurchaseHelper;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

/**
 * A card sale that the payment server declines buys nothing: the purchase dialog, opened as the
 * welcome window's order button opens it, shows the server's reason and the purchase ends
 * unpaid. Needs a display.
 */
class PaymentDialogTest {

    /**
     * The keys are the component names of the dialog's text fields, which the filling loop matches
     * against.
     */
    private static final Map<String, String> CARD = Map.of("email", "tester@example.com",
            "name", "Test User", "acct", "4111111111111111", "street", "1 Main Street",
            "zip", "10001", "city", "New York");

    @Test
    void declinedSaleLeavesTheProgramUnpaid() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // The server's threads write this list and the test thread reads it, hence a thread-safe
        // list.
        List<String> asked = new CopyOnWriteArrayList<>();
        HttpServer server = StandInServer.start("payment", new String[] {"0"}, 0, (path, form) -> {
            asked.add(path);
            // The pricing answer is a pipe-separated line; every other path, including the sale,
            // gets a decline whose second field is the reason the dialog must show.
            return path.endsWith("product_pricing.php") ? "0|49.95|Full version|-"
                    : "DECLINED|Card declined by the bank|";
        });
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/private/";
        System.setProperty("velravik.payment.pricing.url", base + "product_pricing.php");
        System.setProperty("velravik.payment.sale.url", base + "authSale.php");
        try {
            // invokeLater rather than invokeAndWait keeps the test thread free to find and drive
            // the dialogs the purchase opens.
            FutureTask<Boolean> purchase = new FutureTask<>(PurchaseHelper::checkPurchase);
            SwingUtilities.invokeLater(purchase);
            PaymentDialog dialog = (PaymentDialog) waitFor(w -> w instanceof PaymentDialog);
            SwingUtilities.invokeAndWait(() -> {
                for (Component c : all(dialog)) {
                    // Fields are matched by component name. The month and year combo boxes move
                    // off index 0 to index 1, and everything happens in the same event-thread task
                    // as the submit click, so all values are set when the sale is sent.
                    if (c instanceof JTextField && CARD.containsKey(c.getName())) {
                        ((JTextField) c).setText(CARD.get(c.getName()));
                    } else if (c instanceof JComboBox && ("month".equals(c.getName()) || "year".equals(c.getName()))) {
                        ((JComboBox<?>) c).setSelectedIndex(1);
                    }
                }
                dialog.submitCardButton.doClick();
            });
            // The refusal is any other showing JDialog; it appears only after the sale request has
            // been answered.
            JDialog refusal = (JDialog) waitFor(w -> w instanceof JDialog && w != dialog);
            assertEquals(Messages.getString("Payments.TransactionFailed"), refusal.getTitle());
            JOptionPane pane = (JOptionPane) all(refusal).stream()
                    .filter(JOptionPane.class::isInstance).findFirst().orElseThrow();
            assertEquals("Card declined by the bank", pane.getMessage());
            SwingUtilities.invokeAndWait(refusal::dispose);
            // waitFor serves here only as a ten-second poll, because the predicate ignores the
            // window and needs just some window to be showing.
            waitFor(w -> dialog.cancelCardButton.isEnabled());
            SwingUtilities.invokeAndWait(dialog.cancelCardButton::doClick);
            // The purchase must finish within ten seconds of the cancel and report that nothing
            // was bought.
            assertFalse(purchase.get(10, TimeUnit.SECONDS));
            assertFalse(Messages.isRegistered());
            // The path is as the server saw it, including the /private/ prefix from the configured
            // URL.
            assertTrue(asked.contains("/private/authSale.php"));
        } finally {
            server.stop(0);
        }
    }

    /** The first showing window that matches, waiting up to ten seconds. */
    private static Window waitFor(Predicate<Window> match) throws InterruptedException {
        // One hundred rounds of 100 ms give the ten-second limit; isShowing skips windows that
        // exist but aren't on screen.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && match.test(w)) {
                    return w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no such window");
    }

    private static List<Component> all(Container root) {
        // Collects every component under root, depth first, each container ahead of its own
        // children.
        List<Component> found = new CopyOnWriteArrayList<>();
        for (Component c : root.getComponents()) {
            found.add(c);
            if (c instanceof Container) {
                found.addAll(all((Container) c));
            }
        }
        return found;
    }
}
