/*
 * Keeps the Authentication passed to authenticate and starts a new CheckoutFragment with it for
 * each order.
 */
package io.prirelin

import android.content.Context
import androidx.fragment.app.FragmentManager
import io.prirelin.models.Authentication
import io.prirelin.models.Order

class Checkout {

    /**
     * Reading this before authenticate has been called throws
     * UninitializedPropertyAccessException, so start needs authenticate first.
     */
    lateinit var auth: Authentication

    fun authenticate(authentication: Authentication){
        auth = authentication
    }

    fun  start(
        context: Context,
        order: Order,
        fm: FragmentManager
    ) {
        val checkout = CheckoutFragment()
        checkout.start(context,order,auth,fm)

    }

}
