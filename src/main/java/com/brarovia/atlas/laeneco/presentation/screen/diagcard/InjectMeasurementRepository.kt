/*
 * Defers lookup of a MeasurementRepository: invoking this function asks the Koin registry, reached
 * through the component callbacks, for that type.
 */
package com.brarovia.atlas.laeneco.presentation.screen.diagcard

import android.content.ComponentCallbacks
import com.brarovia.atlas.laeneco.data.database.MeasurementRepository
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

// Resolves the MeasurementRepository from the Koin registry when invoked.
class InjectMeasurementRepository(private val callbacks: ComponentCallbacks,
                                  private val name: String,
                                  private val scope: Scope?,
                                  private val parameters: ParameterDefinition) : Function0<MeasurementRepository> {
    /**
     * Nothing is cached here, so every call repeats the registry lookup with the same name, scope
     * and parameters.
     */
    override fun invoke(): MeasurementRepository = with(callbacks.getKoin()) { this.instanceRegistry.resolve(InstanceRequest(name, MeasurementRepository::class, scope, parameters)) }
}
