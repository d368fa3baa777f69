/*
 * Exception naming a failed billing action and its response code as text.
 */
package com.sollazo.assistivetouch.utils

import billing.ResponseCodes

class DonationException(action: String, responseCode: Int) : Exception(
        action + " unsuccessful - responseCode = " + ResponseCodes.toText(responseCode)
)
