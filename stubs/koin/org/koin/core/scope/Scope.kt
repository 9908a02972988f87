// Stand-in for Koin 1.0 (not served by any registry here), written from this project's calls.
package org.koin.core.scope

class Scope(val id: String)
