/*
 * Keeps the current user's id and the last connected device address in one private preferences
 * file, written asynchronously with apply.
 */
package com.brarovia.atlas.laeneco.data

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesHelper(val context: Context) {

    private val KEY_UUID = "KEY_UUID"
    private val LAENECO_PREFS = "LAENECO_PREFS"
    private val LAENECO_DEVICE = "LAENECO_DEVICE"

    private val prefs: SharedPreferences = context.getSharedPreferences(LAENECO_PREFS, Context.MODE_PRIVATE)

    fun saveCurrentUserUuid(uuid: String) {
        val editor = prefs.edit()
        editor.putString(KEY_UUID, uuid)
        editor.apply()
    }

    fun removeCurrentUserUuid() {
        val editor = prefs.edit()
        // Putting null removes the key, so getCurrentUserUuid then falls back to its default.
        editor.putString(KEY_UUID, null)
        editor.apply()
    }

    fun getCurrentUserUuid(): String? {
        return prefs.getString(KEY_UUID, "")
    }

    fun saveDevice(address: String) {
        prefs.edit().putString(LAENECO_DEVICE, address).apply()
    }

    /**
     * Returns null until saveDevice has stored an address.
     */
    fun loadDevice(): String? {
        return prefs.getString(LAENECO_DEVICE, null)
    }
}
