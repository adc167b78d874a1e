/*
 * Immutable mobile-money details: country code, telco and phone number, all non-null strings.
 */
package io.prirelin.models

data class MobileMoneyDetails(
    val countryCode: String,
    val telco: String,
    val phoneNo: String
)
