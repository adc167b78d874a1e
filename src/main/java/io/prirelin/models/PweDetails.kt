/*
 * Groups an account number with identity and birth-year fields, all non-null Strings.
 */
package io.prirelin.models

data class PweDetails(
    val accountNo: String,
    val idType: String,
    val idNo: String,
    val yearOfBirth: String,
)
