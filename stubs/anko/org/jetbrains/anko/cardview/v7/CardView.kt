// Stand-in for the Anko library (not served by any registry here), written from this project's calls.
package org.jetbrains.anko.cardview.v7

import android.support.v7.widget.CardView
import android.view.ViewManager
import org.jetbrains.anko.ankoView

inline fun ViewManager.cardView(init: CardView.() -> Unit = {}): CardView = ankoView({ CardView(it) }, 0, init)
