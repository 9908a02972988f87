/*
 * Holds string key constants, and each value equals its own constant name.
 */
package com.brarovia.atlas.laeneco

class Keys {
    companion object {
        const val KEY_UUID: String = "KEY_UUID"
        const val KEY_RESULT: String = "KEY_RESULT"
        const val KEY_MODEL: String = "KEY_MODEL"
        const val KEY_DIAGTYPE: String = "KEY_DIAGTYPE"
    }
}
