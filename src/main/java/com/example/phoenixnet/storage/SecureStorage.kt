/*
 * Gives each of three keys a typed save and get over one private SharedPreferences file. Saves use
 * apply, so the value is in memory at once and reaches disk later; a missing key reads as null, or
 * as false for the VPN state.
 */
package com.example.phoenixnet.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the access ID, its token and whether the user wants the VPN up, in the app's private
 * preferences file, so that every instance (the screen's, or the boot receiver's after a reboot)
 * reads the same values.
 */
class SecureStorage(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS_NAME = "phoenix_secure_storage"
        private const val KEY_ACCESS_ID = "access_id"
        private const val KEY_TOKEN = "token"
        private const val KEY_VPN_DESIRED_STATE = "vpn_desired_state"
    }

    /**
     * Every SecureStorage in the process reads the same in-memory preferences, so the value is
     * visible to them at once.
     */
    fun saveAccessId(accessId: String) = prefs.edit().putString(KEY_ACCESS_ID, accessId).apply()

    fun getAccessId(): String? = prefs.getString(KEY_ACCESS_ID, null)

    fun saveToken(token: String) = prefs.edit().putString(KEY_TOKEN, token).apply()

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun saveVpnDesiredState(connected: Boolean) =
        prefs.edit().putBoolean(KEY_VPN_DESIRED_STATE, connected).apply()

    fun getVpnDesiredState(): Boolean = prefs.getBoolean(KEY_VPN_DESIRED_STATE, false)
}
