/*
 * Builds the first guide slide in code: a padded vertical column holding one block of instruction
 * text in the device text color.
 */
package com.brarovia.atlas.laeneco.presentation.screen.guide.slides

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brarovia.atlas.laeneco.R
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

/**
 * First guide slide: how to get the stethoscope ready before choosing it on the next slide.
 */
class GuideFirstSlideFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            UI {
                verticalLayout {
                    // 25 dp at the sides and 10 at top and bottom, so the 18 sp text wraps inside
                    // the side margins.
                    setPadding(dip(25), dip(10), dip(25), dip(10))
                    textView(getString(R.string.guide_text_first)) {
                        textSize = 18f
                        textColorResource = R.color.device_text_color
                    }
                }
            }.view
}
