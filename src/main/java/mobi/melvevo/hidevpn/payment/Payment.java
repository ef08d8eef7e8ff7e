/*
 * Holds the in-app product ids for one monthly subscription and two consumable periods. Each
 * consumable is also offered with a sale20 or sale50 suffix joined by an underscore.
 */
package mobi.melvevo.hidevpn.payment;

import java.util.Arrays;
import java.util.List;

class Payment {

    static final String SKU_SUBSCRIBE_MONTHLY = "mobi.melvevo.cloudvpn.subscribe_monthly";

    static final String SKU_CONSUME_1MONTH = "mobi.melvevo.cloudvpn.consume_1_month";
    static final String SKU_CONSUME_3MONTH = "mobi.melvevo.cloudvpn.consume_3_month";

    static final List<String> LIST_SUBSCRIPTION_SKUS = Arrays.asList(SKU_SUBSCRIBE_MONTHLY);
    /**
     * Spells out the same six ids as the base and sale constants, so a new variant must be added
     * in both places. The postfixes are declared further down; the qualified Payment. form avoids
     * Java's illegal forward reference error, and as compile-time constants they are inlined, so
     * no null is read.
     */
    static final List<String> LIST_CONSUME_SKUS = Arrays.asList(
            SKU_CONSUME_1MONTH,
            SKU_CONSUME_1MONTH + "_" + Payment.POSTFIX_SALE20,
            SKU_CONSUME_1MONTH + "_" + Payment.POSTFIX_SALE50,
            SKU_CONSUME_3MONTH,
            SKU_CONSUME_3MONTH + "_" + Payment.POSTFIX_SALE20,
            SKU_CONSUME_3MONTH + "_" + Payment.POSTFIX_SALE50
    );

    static final String SKU_CONSUME_1MONTH_SALE20 = SKU_CONSUME_1MONTH + "_" + Payment.POSTFIX_SALE20;
    static final String SKU_CONSUME_1MONTH_SALE50 = SKU_CONSUME_1MONTH + "_" + Payment.POSTFIX_SALE50;

    static final String SKU_CONSUME_3MONTH_SALE20 = SKU_CONSUME_3MONTH + "_" + Payment.POSTFIX_SALE20;
    static final String SKU_CONSUME_3MONTH_SALE50 = SKU_CONSUME_3MONTH + "_" + Payment.POSTFIX_SALE50;

    public static final String POSTFIX_SALE50 = "sale50";
    public static final String POSTFIX_SALE20 = "sale20";

}
