package com.brarovia.atlas.laeneco.presentation.screen.diagcard

import android.view.View

// Share button handler of the express diagnostic card layout.
internal class ExpressLayoutShareListener(private val expressLayoutAction: ExpressLayoutAction) : View.OnClickListener {

    /**
     * The clicked view is ignored; sharing always goes through the fragment held by the layout
     * action.
     */
    override fun onClick(view: View?) {
        expressLayoutAction.fragment.shareExpressDiag()
    }
}
