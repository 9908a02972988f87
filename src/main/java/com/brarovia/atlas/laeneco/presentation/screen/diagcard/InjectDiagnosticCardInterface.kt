/*
 * Defers lookup of a DiagnosticCardInterface: invoking this function asks the Koin registry,
 * reached through the given component callbacks, for that type.
 */
package com.brarovia.atlas.laeneco.presentation.screen.diagcard

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

// Resolves the DiagnosticCardInterface from the Koin registry when invoked.
class InjectDiagnosticCardInterface(private val callbacks: ComponentCallbacks,
                                    private val name: String,
                                   private val scope: Scope?,
                                   private val parameters: ParameterDefinition)
    : Function0<DiagnosticCardInterface> {
    /**
     * Each call resolves again with the stored name, scope and parameters; the Koin definition
     * decides whether it returns a shared instance.
     */
    override fun invoke(): DiagnosticCardInterface = with(callbacks.getKoin()) { this.instanceRegistry.resolve(InstanceRequest(name,DiagnosticCardInterface::class,scope,parameters)) }
}
