/*
 * Immutable country record with two codes, a name and an area code.
 */
package io.prirelin.models

data class Country(
    val code: String,
    val alpha2Code: String,
    val name: String,
    val areaCode: String
) {
    /**
     * The string form is only the name; all codes are left out.
     */
    override fun toString(): String = name
}
