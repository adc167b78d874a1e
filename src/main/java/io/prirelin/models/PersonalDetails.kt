/*
 * Holds a person's contact and address details; unlike Order's customer fields, none may be null.
 */
package io.prirelin.models

data class PersonalDetails(
    val firstName: String,
    val lastName: String,
    val email: String,
    val phoneNo: String,
    val addressLine1: String,
    val zipCode: String,
    val countryCode: String,
    val countryAlpha2Code: String,
    val country: String
)
