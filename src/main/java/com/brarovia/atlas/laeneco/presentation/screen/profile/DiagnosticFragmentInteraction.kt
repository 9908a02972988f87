/*
 * Declares one callback that implementers use to start a diagnostic.
 */
package com.brarovia.atlas.laeneco.presentation.screen.profile

interface DiagnosticFragmentInteraction {
    /**
     * What isExpress changes is left entirely to each implementer.
     */
    fun startDiagnostic(isExpress: Boolean)
}
