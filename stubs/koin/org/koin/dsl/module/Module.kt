// Stand-in for Koin 1.0 (not served by any registry here), written from this project's calls:
// a module lists single and factory definitions that the registry resolves by type.
package org.koin.dsl.module

import org.koin.core.KoinContext
import org.koin.core.instance.BeanDefinition
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.emptyParameterDefinition
import kotlin.reflect.KClass

typealias Module = () -> ModuleDefinition

fun module(definitions: ModuleDefinition.() -> Unit): Module = { ModuleDefinition().apply(definitions) }

class ModuleDefinition {
    val definitions = arrayListOf<BeanDefinition<*>>()

    /** Set by startKoin before any definition runs. */
    lateinit var koinContext: KoinContext

    /**
     * Koin's single and factory also take a name and pass parameters to the definition; these take
     * neither.
     */
    inline fun <reified T : Any> single(noinline definition: () -> T) = declare(T::class, true, definition)

    inline fun <reified T : Any> factory(noinline definition: () -> T) = declare(T::class, false, definition)

    fun <T : Any> declare(clazz: KClass<T>, isSingle: Boolean, definition: () -> T) {
        definitions.add(BeanDefinition(clazz, isSingle, definition))
    }

    inline fun <reified T : Any> get(name: String = ""): T =
            koinContext.instanceRegistry.resolve(InstanceRequest(name, T::class, null, emptyParameterDefinition()))
}
