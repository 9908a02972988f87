/*
 * Dialog button listener that only dismisses the dialog, whatever button was pressed.
 */
package com.brarovia.atlas.laeneco.presentation.screen.profile

import android.content.DialogInterface

/**
 * Dismiss the Dialog
 */
internal object NetworkMissingDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

}
