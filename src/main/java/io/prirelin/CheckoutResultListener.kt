package io.prirelin

import io.prirelin.models.CheckoutResult

/**
 * Implemented by the host activity to receive the outcome of a checkout.
 */
interface CheckoutResultListener {
    fun onResult(result: CheckoutResult)
}
