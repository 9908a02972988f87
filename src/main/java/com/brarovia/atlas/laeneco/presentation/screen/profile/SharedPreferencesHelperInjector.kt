/*
 * Acts as a deferred provider of SharedPreferencesHelper. Each invocation fetches the receiver's
 * Koin container and resolves the helper from its instance registry, so nothing is looked up until
 * the function is called.
 */
package com.brarovia.atlas.laeneco.presentation.screen.profile

import android.content.ComponentCallbacks
import com.brarovia.atlas.laeneco.data.SharedPreferencesHelper
import org.koin.android.ext.android.getKoin
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope

class SharedPreferencesHelperInjector(
	private val receiver: ComponentCallbacks,
	private val name: String,
	private val scope: Scope?,
	private val parameters: ParameterDefinition
) : Function0<SharedPreferencesHelper> {

	override fun invoke(): SharedPreferencesHelper {
		// The name, nullable scope and parameter definition passed at construction travel
		// unchanged into the request.
		return receiver.getKoin().instanceRegistry
			.resolve(InstanceRequest(name, SharedPreferencesHelper::class, scope, parameters))
	}
}
