// Stand-in for Koin 1.0 (not served by any registry here), written from this project's calls.
package org.koin.android.ext.koin

import android.content.Context
import org.koin.dsl.module.ModuleDefinition

fun ModuleDefinition.androidContext(): Context = get()
