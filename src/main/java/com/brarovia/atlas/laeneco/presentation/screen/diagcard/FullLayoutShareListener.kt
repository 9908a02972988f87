package com.brarovia.atlas.laeneco.presentation.screen.diagcard

import android.view.View

// Share button handler of the full diagnostic card layout.
internal class FullLayoutShareListener(private val fullLayout: FullLayout) : View.OnClickListener {

    /**
     * The clicked view is unused; the full-layout share always goes through the fragment.
     */
    override fun onClick(view: View?) {
        fullLayout.fragment.shareFullDiag()
    }
}
