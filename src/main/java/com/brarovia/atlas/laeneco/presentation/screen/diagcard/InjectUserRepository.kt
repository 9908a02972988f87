/*
 * Defers lookup of a UserRepository: invoking this function asks the Koin registry, reached
 * through the component callbacks, for that type.
 */
package com.brarovia.atlas.laeneco.presentation.screen.diagcard

import android.content.ComponentCallbacks
import com.brarovia.atlas.laeneco.data.database.UserRepository
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

// Resolves the UserRepository from the Koin registry when invoked.
class InjectUserRepository(private val callbacks: ComponentCallbacks,
                           private val name: String,
                           private val scope: Scope?,
                           private val parameters: ParameterDefinition) : Function0<UserRepository> {
    /**
     * Every call resolves again with the stored name, scope and parameters rather than keeping a
     * result.
     */
    override fun invoke(): UserRepository = with(callbacks.getKoin()) { this.instanceRegistry.resolve(InstanceRequest(name, UserRepository::class, scope, parameters)) }
}
