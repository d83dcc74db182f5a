/*
 * Runs the payment dialog for the configured product and amount. On success it thanks the user and
 * records the purchase through Messages. The two entry points differ only in the dialog owner, the
 * tag put in front of the build origin and the thank-you wording. Both return false at once when
 * purchasing is disabled.
 */
package com.velravik.desktop.licensing;

import com.velravik.desktop.app.AppController;
import com.velravik.desktop.app.Messages;
import com.velravik.desktop.payment.PaymentDialog;

import java.awt.Component;

import javax.swing.JOptionPane;

/*
 * Starts a purchase and tells the user when it succeeded.
 */
public class PurchaseHelper {
    
    public static boolean checkPurchase() {
        if (!Messages.isPurchaseEnabled()) return false;
        
        if (verifyPurchase(Messages.productId, Messages.getPurchaseAmount(), 
        		"demoB-" + Messages.getBuildOrigin(), AppController.getMainFrame())) {
            JOptionPane.showMessageDialog(null, 
                    "Thank you for ordering, you must restart Card Mentor\n" +
                    "for the changes to take effect.",
                    "Purchased!", JOptionPane.INFORMATION_MESSAGE);
            // Recorded only after the message dialog closes; the text tells the user a restart is
            // needed.
            Messages.markPurchased();
            return true;
        }
        
        return false;
    }
    
    public static boolean checkPurchaseFrom(Component invoker) {
        if (!Messages.isPurchaseEnabled()) return false;
        
        if (verifyPurchase(Messages.productId, Messages.getPurchaseAmount(), 
        		"demoC-" + Messages.getBuildOrigin(), invoker)) {
            JOptionPane.showMessageDialog(null, 
                    "Thank you for ordering, when you restart Card Mentor\n" +
                    "the changes will take effect.",
                    "Purchased!", 
                    JOptionPane.INFORMATION_MESSAGE);
            Messages.markPurchased();
            return true;
        }
        
        return false;
    }
    
    /** Calls up a purchase window. */
    public static boolean verifyPurchase(String productId, String amount, 
    		String address, Component owner) {
        return PaymentDialog.purchase(productId, amount, address, owner);
    }
}
