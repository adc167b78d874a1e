/*
 * Set a view's visibility: show makes it visible, gone removes it from layout.
 */
package io.prirelin

import android.view.View

fun show(view: View) {
    view.visibility = View.VISIBLE
}

fun gone(view: View) {
    view.visibility = View.GONE
}
