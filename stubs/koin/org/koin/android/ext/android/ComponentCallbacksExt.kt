// Stand-in for Koin 1.0 (not served by any registry here), written from this project's calls:
// startKoin registers the application as Context and builds the modules' registry.
package org.koin.android.ext.android

import android.app.Application
import android.content.ComponentCallbacks
import android.content.Context
import org.koin.core.KoinContext
import org.koin.core.instance.InstanceRegistry
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.core.scope.Scope
import org.koin.dsl.module.Module
import org.koin.dsl.module.ModuleDefinition

/**
 * Unlike Koin 1.0, whose startKoin also loads koin.properties, takes extra properties and sets a
 * logger, this stub reads no properties file and has no properties or logger.
 */
fun startKoin(application: Application, modules: List<Module>): KoinContext {
    val app = ModuleDefinition().apply {
        single<Context> { application }
        single { application }
    }
    val definitions = listOf(app) + modules.map { it() }
    val context = KoinContext(InstanceRegistry(definitions.flatMap { it.definitions }))
    definitions.forEach { it.koinContext = context }
    KoinContext.current = context
    return context
}

fun ComponentCallbacks.getKoin(): KoinContext = KoinContext.current

inline fun <reified T : Any> ComponentCallbacks.inject(
        name: String = "",
        scope: Scope? = null,
        noinline parameters: ParameterDefinition = emptyParameterDefinition()
): Lazy<T> = lazy { getKoin().instanceRegistry.resolve<T>(InstanceRequest(name, T::class, scope, parameters)) }
