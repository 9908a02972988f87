// Stand-in for the Anko library (not served by any registry here), written from this project's calls.
package org.jetbrains.anko

import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.jetbrains.anko.internals.AnkoInternals

// Setter-only properties: reading one throws UnsupportedOperationException.

var TextView.textColor: Int
    get() = AnkoInternals.noGetter()
    set(value) = setTextColor(value)

var TextView.textColorResource: Int
    get() = AnkoInternals.noGetter()
    set(value) = setTextColor(ContextCompat.getColor(context, value))

var View.backgroundColor: Int
    get() = AnkoInternals.noGetter()
    set(value) = setBackgroundColor(value)

var View.backgroundColorResource: Int
    get() = AnkoInternals.noGetter()
    set(value) = setBackgroundColor(ContextCompat.getColor(context, value))

var View.backgroundResource: Int
    get() = AnkoInternals.noGetter()
    set(value) = setBackgroundResource(value)

/**
 * Reading this throws in this stub, unlike Anko, whose getter returns the view's current
 * background.
 */
var View.backgroundDrawable: Drawable?
    get() = AnkoInternals.noGetter()
    set(value) = setBackground(value)

var ImageView.imageResource: Int
    get() = AnkoInternals.noGetter()
    set(value) = setImageResource(value)
