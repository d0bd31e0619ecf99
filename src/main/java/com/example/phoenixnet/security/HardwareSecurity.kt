/*
 * Derives a device fingerprint by hashing seven Build fields into a hex SHA-256 string, and
 * separately reports those fields plus the OS release and SDK level as a DeviceInfo. Neither call
 * keeps state, so the results depend only on the Build values of the running firmware.
 */
package com.example.phoenixnet.security

import android.os.Build
import android.util.Log
import com.example.phoenixnet.api.DeviceInfo
import java.security.MessageDigest
import java.util.Locale

object HardwareSecurity {
    private const val TAG = "HardwareSecurity"

    /**
     * Analisa componentes do hardware para gerar uma impressão digital
     * sem necessidade de privilégios de sistema ou READ_PRIVILEGED_PHONE_STATE.
     */
    fun generateHardwareId(): String {
        // Montamos a assinatura de hardware com dados físicos intrínsecos
        val rawHardwareString = listOf(
            Build.BOARD,
            Build.BRAND,
            Build.DEVICE,
            Build.HARDWARE,
            Build.MANUFACTURER,
            Build.MODEL,
            Build.PRODUCT
        ).joinToString(separator = "|") { it?.trim()?.lowercase(Locale.US) ?: "unknown" }

        Log.d(TAG, "Hardware raw signature components concatenated.")
        // Example: a BOARD of " Foo " and a null BRAND begin the string as "foo|unknown|"; the
        // field order and the "|" separator both feed the hash, so changing either gives a
        // different ID on the same device.
        return sha256(rawHardwareString)
    }

    private fun sha256(input: String): String = try {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits, with negative bytes
        // formatted as unsigned, giving a 64-character result.
        bytes.joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
        // The fallback is a decimal hashCode rather than hex, so its format and length differ from
        // the normal ID.
        Log.e(TAG, "Falha ao calcular hash SHA-256 do hardware", e)
        (Build.MODEL + Build.MANUFACTURER).hashCode().toString()
    }

    fun getDeviceInfo(): DeviceInfo {
        // Unlike generateHardwareId, nulls become empty strings and values are passed untrimmed
        // and in their original case.
        return DeviceInfo(
            Build.BOARD ?: "",
            Build.BRAND ?: "",
            Build.DEVICE ?: "",
            Build.HARDWARE ?: "",
            Build.MANUFACTURER ?: "",
            Build.MODEL ?: "",
            Build.PRODUCT ?: "",
            Build.VERSION.RELEASE ?: "",
            Build.VERSION.SDK_INT
        )
    }
}
