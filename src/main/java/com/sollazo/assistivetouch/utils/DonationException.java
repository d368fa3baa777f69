/*
 * Checked exception whose message names the failed action and the readable response code. For
 * example, ("purchase", 7) gives "purchase unsuccessful - responseCode = ITEM_ALREADY_OWNED".
 */
package com.sollazo.assistivetouch.utils;

public final class DonationException extends Exception {

    public DonationException(String action, int responseCode) {
        super(action + " unsuccessful - responseCode = " + BillingResponse.responseCodeName(responseCode));
    }
}
