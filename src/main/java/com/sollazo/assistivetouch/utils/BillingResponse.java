/*
 * Turns Play Billing response codes into their constant names for messages. The public
 * responseCodeName forwards to a private switch that covers codes -2 through 8. For example, 7
 * gives "ITEM_ALREADY_OWNED" and 0 gives "OK".
 */
package com.sollazo.assistivetouch.utils;

public final class BillingResponse {

    public static final String responseCodeName(int responseCode) {
        return BillingResponse.toResponseName(responseCode);
    }

    private static final String toResponseName(int responseCode) {
        String string;
        switch (responseCode) {
            case -2:
                string = "FEATURE_NOT_SUPPORTED";
                break;
            case -1:
                string = "SERVICE_DISCONNECTED";
                break;
            case 0:
                string = "OK";
                break;
            case 1:
                string = "USER_CANCELED";
                break;
            case 2:
                string = "SERVICE_UNAVAILABLE";
                break;
            case 3:
                string = "BILLING_UNAVAILABLE";
                break;
            case 4:
                string = "ITEM_UNAVAILABLE";
                break;
            case 5:
                string = "DEVELOPER_ERROR";
                break;
            case 6:
                string = "ERROR";
                break;
            case 7:
                string = "ITEM_ALREADY_OWNED";
                break;
            case 8:
                string = "ITEM_NOT_OWNED";
                break;
            // Any code outside -2..8, such as 12 or -3, ends up with this placeholder text instead
            // of failing.
            default:
                string = "Not Know??";
                break;
        }
        return string;
    }
}
