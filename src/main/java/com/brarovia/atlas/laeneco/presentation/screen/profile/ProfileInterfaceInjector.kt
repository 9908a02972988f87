/*
 * Wraps a Koin lookup as a no-argument function that returns a ProfileInterface. Each call
 * resolves the instance from the registry of the receiver's Koin container.
 */
package com.brarovia.atlas.laeneco.presentation.screen.profile

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

class ProfileInterfaceInjector(
	private val receiver: ComponentCallbacks,
	private val name: String,
	private val scope: Scope?,
	private val parameters: ParameterDefinition
) : Function0<ProfileInterface> {

	override fun invoke(): ProfileInterface {
		// Every call builds a fresh request from the stored name, scope and parameters.
		return receiver.getKoin().instanceRegistry
			.resolve(InstanceRequest(name, ProfileInterface::class, scope, parameters))
	}
}
