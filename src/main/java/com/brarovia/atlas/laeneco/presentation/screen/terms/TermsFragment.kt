/*
 * Lays out the terms in code as a padded column of title, body text and a single button. The
 * fragment holds no state. Its only output is the ChangeFragment event that the button publishes
 * on RxBus for whatever switches fragments to act on.
 */
package com.brarovia.atlas.laeneco.presentation.screen.terms

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brarovia.atlas.laeneco.Constants
import com.brarovia.atlas.laeneco.R
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import unnamed.RxBus

/**
 * First screen while no user is stored; accepting the terms opens the registration.
 */
class TermsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            UI {
                verticalLayout {
                    // 32 dp on every side. The two texts and the button stack in that order with
                    // no gaps of their own.
                    setPadding(dip(32), dip(32), dip(32), dip(32))
                    textView(getString(R.string.terms_title)) {
                        textSize = 20f
                        textColorResource = R.color.colorPrimaryDark
                    }
                    textView(getString(R.string.terms_text)) {
                        textSize = 15f
                        textColorResource = R.color.textBlack
                    }
                    button(getString(R.string.accept)) {
                        // The target screen travels in the Bundle under the CHANGE_FRAGMENT key.
                        // Each tap builds and publishes a new event, so repeated taps send
                        // repeated requests.
                        onClick {
                            RxBus.publish(RxBus.ChangeFragment(Bundle().apply { putString(Constants.CHANGE_FRAGMENT, Constants.FRAGMENT_REGISTER) }))
                        }
                    }
                }
            }.view
}
