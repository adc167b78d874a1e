/*
 * Carries one payment order as an immutable value that can go through Java serialization.
 */
package io.prirelin.models

import java.io.Serializable

/**
 * Amount is a String; signature, callback and customer fields are nullable, the rest required.
 */
data class Order(
    val merchantCode: String,
    val amount: String,
    val orderReference: String,
    val productType: String,
    val productDescription: String,
    val extraInformation: String,
    val currency: String,
    val callbackUrl: String?,
    val signature: String?,
    val customerFirstName: String?,
    val customerLastName: String?,
    val customerEmail: String?,
    val customerPhone: String?,
    val customerAddressLine1: String?,
    val customerZipCode: String?,
    val customerCountry: String?,
): Serializable
