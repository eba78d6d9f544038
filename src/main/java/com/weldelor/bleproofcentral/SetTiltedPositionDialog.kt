/*
 * Asks the user whether to save the current position as tilted, and forwards Save Position or
 * Cancel to the hosting activity through TiltedSetDialogListener, passing the dialog fragment.
 * onAttach binds the activity as the listener and rethrows a failed cast with a message naming the
 * context. Unlike the home dialog, it offers no Skip button.
 */
package com.weldelor.bleproofcentral

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class SetTiltedPositionDialog : DialogFragment() {

    internal lateinit var listener: TiltedSetDialogListener

    interface TiltedSetDialogListener{
        fun onTiltedSetDialogPositiveClick(dialog: DialogFragment)
        fun onTiltedSetDialogNegativeClick(dialog: DialogFragment)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            listener = context as TiltedSetDialogListener
        } catch (e: ClassCastException){
            throw ClassCastException("$context must implement TiltedSetDialogListener")
        }
    }

    /**
     * Building the dialog needs an attached activity. Without one, an IllegalStateException is
     * thrown.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            builder.setMessage(R.string.text_set_tilted_prompt)
                .setPositiveButton("Save Position"){ dialog, id ->
                    listener.onTiltedSetDialogPositiveClick(this)
                }
                .setNegativeButton("Cancel") { dialog, id ->
                    listener.onTiltedSetDialogNegativeClick(this)
                }
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
