// Stand-in for Koin 1.0 (not served by any registry here), written from this project's calls.
package org.koin.standalone

import org.koin.core.KoinContext
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.emptyParameterDefinition

interface KoinComponent

/**
 * Unlike Koin, the name never selects a definition.
 */
inline fun <reified T : Any> KoinComponent.inject(name: String = ""): Lazy<T> =
        lazy { KoinContext.current.instanceRegistry.resolve<T>(InstanceRequest(name, T::class, null, emptyParameterDefinition())) }
