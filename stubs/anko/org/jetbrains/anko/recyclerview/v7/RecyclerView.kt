// Stand-in for the Anko library (not served by any registry here), written from this project's calls.
package org.jetbrains.anko.recyclerview.v7

import android.support.v7.widget.RecyclerView
import android.view.ViewManager
import org.jetbrains.anko.ankoView

inline fun ViewManager.recyclerView(init: RecyclerView.() -> Unit = {}): RecyclerView =
    ankoView({ RecyclerView(it) }, 0, init)
