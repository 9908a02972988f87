/*
 * Suspending helper that triggers the host activity's back navigation when attached.
 */
package com.brarovia.atlas.laeneco.presentation.screen.newuser

internal suspend fun goBack(fragment: NewUserFragment) {
    fragment.activity?.onBackPressed()
}
