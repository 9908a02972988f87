/*
 * One shared, stateless listener whose button only closes the dialog it belongs to.
 */
package com.brarovia.atlas.laeneco.presentation.screen.diagcard

import android.content.DialogInterface

object DismissClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
