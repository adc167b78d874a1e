package io.prirelin.util

/** The card scheme of the card being paid with; EMPTY until one is known. */
enum class CardType {
    EMPTY
}
