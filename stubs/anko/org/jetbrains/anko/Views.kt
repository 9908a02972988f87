// Stand-in for the Anko library (not served by any registry here), written from this project's calls.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toolbar
import org.jetbrains.anko.internals.AnkoInternals

/** Creates a view in the parent's (optionally themed) context, runs [init], then adds it to the parent. */
@PublishedApi
internal inline fun <T : View> ViewManager.ankoView(factory: (Context) -> T, theme: Int, init: T.() -> Unit): T {
    val view = factory(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), theme))
    view.init()
    AnkoInternals.addView(this, view)
    return view
}

inline fun ViewManager.view(init: View.() -> Unit = {}): View = ankoView({ View(it) }, 0, init)

inline fun ViewManager.textView(text: CharSequence = "", init: TextView.() -> Unit = {}): TextView =
    ankoView({ TextView(it).apply { setText(text) } }, 0, init)

inline fun ViewManager.button(text: CharSequence = "", init: Button.() -> Unit = {}): Button =
    ankoView({ Button(it).apply { setText(text) } }, 0, init)

/** [imageResId] 0 leaves the image empty. */
inline fun ViewManager.imageView(imageResId: Int = 0, init: ImageView.() -> Unit = {}): ImageView =
    ankoView({ ImageView(it).apply { if (imageResId != 0) setImageResource(imageResId) } }, 0, init)

inline fun ViewManager.editText(init: EditText.() -> Unit = {}): EditText = ankoView({ EditText(it) }, 0, init)

inline fun ViewManager.spinner(init: Spinner.() -> Unit = {}): Spinner = ankoView({ Spinner(it) }, 0, init)

/** [theme] 0 keeps the parent's context, otherwise the picker is built in a ContextThemeWrapper. */
inline fun ViewManager.numberPicker(theme: Int = 0, init: NumberPicker.() -> Unit = {}): NumberPicker =
    ankoView({ NumberPicker(it) }, theme, init)

inline fun ViewManager.progressBar(init: ProgressBar.() -> Unit = {}): ProgressBar =
    ankoView({ ProgressBar(it) }, 0, init)

inline fun ViewManager.toolbar(init: Toolbar.() -> Unit = {}): Toolbar = ankoView({ Toolbar(it) }, 0, init)

inline fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit): _LinearLayout =
    ankoView({ _LinearLayout(it) }, 0, init)

inline fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit): _LinearLayout =
    ankoView({ _LinearLayout(it).apply { orientation = LinearLayout.VERTICAL } }, 0, init)

inline fun ViewManager.frameLayout(init: _FrameLayout.() -> Unit): _FrameLayout =
    ankoView({ _FrameLayout(it) }, 0, init)

/** Builds the layout and sets it as the activity's content view. */
inline fun Activity.frameLayout(init: _FrameLayout.() -> Unit): _FrameLayout {
    val layout = _FrameLayout(this)
    layout.init()
    setContentView(layout)
    return layout
}
