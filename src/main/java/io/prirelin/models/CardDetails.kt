/*
 * Card data whose number and security code are also kept encrypted by Util.encryptData when the
 * object is built.
 */
package io.prirelin.models

import io.prirelin.util.Util

data class CardDetails(
    val number: String,
    val security: String,
    val expiryYear: String,
    val expiryMonth: String,
    val maskedNumber: String,
    val holderName: String
) {
    val encrCardNumber: String? = Util.encryptData(number)
    val encrSecurity: String? = Util.encryptData(security)
}
