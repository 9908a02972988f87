// Stand-in for the Anko library (not served by any registry here), written from this project's calls.
package org.jetbrains.anko.sdk25.coroutines

import android.view.View
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/**
 * On each click starts [handler] as a coroutine on the clicking thread (no dispatcher); it runs
 * synchronously until its first suspension. A failure is rethrown where the coroutine completes.
 */
fun View.onClick(handler: suspend (v: View?) -> Unit) {
    // Anko's onClick also takes a coroutine context, UI by default, and launches the handler in
    // it.
    setOnClickListener { v -> handler.startCoroutine(v, Continuation(EmptyCoroutineContext) { it.getOrThrow() }) }
}
