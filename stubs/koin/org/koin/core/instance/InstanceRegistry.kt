// Stand-in for Koin 1.0 (not served by any registry here), written from this project's calls:
// singles are built once on first use, factories on every request.
package org.koin.core.instance

import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import kotlin.reflect.KClass

class BeanDefinition<T : Any>(val clazz: KClass<T>, val isSingle: Boolean, val definition: () -> T) {
    private var instance: T? = null

    @Synchronized
    fun get(): T = if (isSingle) instance ?: definition().also { instance = it } else definition()
}

class InstanceRequest(val name: String, val clazz: KClass<*>, val scope: Scope?, val parameters: ParameterDefinition)

class InstanceRegistry(private val definitions: List<BeanDefinition<*>>) {

    @Suppress("UNCHECKED_CAST")
    fun <T> resolve(request: InstanceRequest): T {
        // Name, scope and parameters are ignored here, while Koin also matches a definition by its
        // name.
        val definition = definitions.lastOrNull { it.clazz == request.clazz }
                ?: throw IllegalStateException("No definition found for ${request.clazz}")
        return definition.get() as T
    }
}
