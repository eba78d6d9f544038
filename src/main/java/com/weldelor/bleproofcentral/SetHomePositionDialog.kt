/*
 * Asks the user whether to save the current position as home. Each of the three buttons is
 * forwarded to the hosting activity through HomeSetDialogListener, with the dialog fragment itself
 * as the argument. onAttach binds the activity as the listener and rethrows a failed cast with a
 * message naming the context. The dialog only reports the choice. The listener performs all
 * actions.
 */
package com.weldelor.bleproofcentral

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class SetHomePositionDialog : DialogFragment() {

    internal lateinit var listener: HomeSetDialogListener

    interface HomeSetDialogListener{
        fun onHomeSetDialogPositiveClick(dialog: DialogFragment)
        fun onHomeSetDialogNegativeClick(dialog: DialogFragment)
        fun onHomeSetDialogNeutralClick(dialog: DialogFragment)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            listener = context as HomeSetDialogListener
        } catch (e: ClassCastException){
            throw ClassCastException("$context must implement HomeSetDialogListener")
        }
    }

    /**
     * Building the dialog needs an attached activity. Without one, an IllegalStateException is
     * thrown instead of returning a dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {

            val builder = AlertDialog.Builder(it)
            builder.setMessage(R.string.text_set_home_prompt)
                .setPositiveButton("Save Position"){ dialog, id ->
                    listener.onHomeSetDialogPositiveClick(this)
                }
                .setNegativeButton("Cancel") { dialog, id ->
                    listener.onHomeSetDialogNegativeClick(this)
                }
                .setNeutralButton("Skip"){dialog, id -> listener.onHomeSetDialogNeutralClick(this)}
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
