/*
 * Gives a fixed price list and a fixed decline whatever the form holds; other paths get null.
 */
package standin;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the payment gateway of the purchase dialog ({@code PaymentDialog}), run on this
 * machine: it lists the product's prices, then declines every sale. Start it, then run the
 * program with
 * {@code -Dvelravik.payment.pricing.url=http://127.0.0.1:8473/private/product_pricing.php}
 * {@code -Dvelravik.payment.sale.url=http://127.0.0.1:8473/private/authSale.php}.
 */
public final class PaymentServerStandIn {

    private PaymentServerStandIn() {
    }

    public static void main(String[] args) throws IOException {
        StandInServer.start("payment server", args, 8473, PaymentServerStandIn::answer);
    }

    static String answer(String path, Map<String, String> form) {
        switch (path) {
            case "/private/product_pricing.php":
                // discount id | price in USD | product | promo code
                return "0|49.95|Full version|-\n1|39.95|Full version, spring offer|SPRING";
            case "/private/authSale.php":
                return "DECLINED|The payment was declined; no payment can be taken here.|";
            default:
                return null;
        }
    }
}
