/*
 * Error handler for a retried send; it only prints the stack trace.
 */
package com.brarovia.atlas.laeneco.presentation.screen.diagcard

import io.reactivex.functions.Consumer

internal object RetrySendError : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        e.printStackTrace()
    }
}
