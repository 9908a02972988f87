/*
 * Shows a drawable at the left of a TextView at its intrinsic size and clears the other three
 * compound drawables.
 */
package com.brarovia.atlas.laeneco.utils

import android.graphics.drawable.Drawable
import android.widget.TextView

fun TextView.setDrawableLeft(drawable: Drawable?) {
    setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
}
