/*
 * Shows an alert dialog with an inflated text field that asks for a wheel spacing value, and
 * passes a parsed whole number to the hosting activity. onAttach binds the activity as the
 * listener, so the activity must implement SpacingDialogListener before onCreateDialog runs. Only
 * the Done button reports back. Cancel just closes the dialog.
 */
package com.weldelor.bleproofcentral

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class EnterSpacingDialog : DialogFragment() {

    internal lateinit var listener: SpacingDialogListener

    interface SpacingDialogListener {
        fun onSpacingDialogPositiveClick(newValue: Int)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement the interface fails here at attach time, with a
            // message naming the context, instead of failing later when a button is clicked.
            listener = context as SpacingDialogListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement SpacingDialogListener")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            val inflater = LayoutInflater.from(activity)
            // The layout is inflated with no parent and then attached through setView below.
            // findViewById inside the Done handler searches this same view object.
            val view = inflater.inflate(R.layout.activity_set_wheel_spacing, null)
            builder.setMessage(R.string.text_wheel_spacing_prompt)

                .setPositiveButton("Done") { dialog, id ->
                    val newSpacing = view.findViewById<EditText>(R.id.newSpacing)
                    // An empty field, or text that is not an Int, sends nothing.
                    if (newSpacing.text.isNotEmpty()) {
                        // toIntOrNull also returns null for values outside the Int range. For
                        // example, "12.5" or "99999999999" sends nothing.
                        val value = newSpacing.text.toString().toIntOrNull()
                        if (value != null) listener.onSpacingDialogPositiveClick(value)
                    }
                }
                .setNegativeButton("Cancel") { dialog, id ->

                }
            builder.setView(view)
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
