/*
 * ArrayAdapter that shows its first item as a hint rather than as text, both in the closed spinner
 * and in the dropdown list.
 */
package io.prirelin

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class SpinnerHintAdapter(context: Context, layoutRes: Int, objects: List<Any?>) :
    ArrayAdapter<Any?>(context, layoutRes, android.R.id.text1, objects) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        // Only position 0 is treated as the hint; other positions keep the text set by
        // ArrayAdapter, which also rewrites recycled views.
        if (position == 0) {
            // A TextView shows its hint only while its text is empty, so the text is cleared
            // first.
            view.findViewById<TextView>(android.R.id.text1).text = ""
            // A null first item shows up as the hint "null".
            view.findViewById<TextView>(android.R.id.text1).hint = getItem(0).toString()
        }
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent)
        if (position == 0) {
            view.findViewById<TextView>(android.R.id.text1).text = ""
            view.findViewById<TextView>(android.R.id.text1).hint = getItem(0).toString()
        }
        return view
    }

}
