// Stand-in for Koin 1.0 (not served by any registry here), written from this project's calls.
package org.koin.core

import org.koin.core.instance.InstanceRegistry

class KoinContext(val instanceRegistry: InstanceRegistry) {
    companion object {
        /** The context of the last startKoin; each start replaces the whole graph. */
        lateinit var current: KoinContext
    }
}
