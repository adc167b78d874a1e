package io.prirelin.models

data class Telco(
    val code: String,
    val name: String
) {
    /**
     * The telco spinner shows only the name.
     */
    override fun toString(): String = name
}
