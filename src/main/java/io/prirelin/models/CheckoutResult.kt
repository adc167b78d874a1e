/*
 * Immutable checkout outcome; transaction reference, date and channel are nullable, while amount
 * and currency are not.
 */
package io.prirelin.models

data class CheckoutResult(
    val success: Boolean,
    val orderReference: String,
    val transactionReference: String?,
    val transactionDate: String?,
    val transactionAmount: String,
    val transactionCurrency: String,
    val paymentChannel: String?,
    val message: String
)
