/*
 * Plain data classes that Gson writes as the validation request body and reads back from the
 * server's answer.
 */
package com.example.phoenixnet.api

/**
 * Body of POST /api/validate-hardware: the scanned access ID, this phone's hardware ID and the
 * Build values it was made from.
 */
data class ValidationRequest(
    val accessId: String,
    val hwId: String,
    val deviceInfo: DeviceInfo
)

/**
 * The server's answer. A validated ID comes with status "success" and the token; otherwise
 * message says why.
 */
data class ValidationResponse(
    val status: String?,
    val token: String?,
    val message: String?
)

/**
 * HardwareSecurityTest shows that product and sdkInt are taken straight from Build.PRODUCT and
 * Build.VERSION.SDK_INT.
 */
data class DeviceInfo(
    val board: String,
    val brand: String,
    val device: String,
    val hardware: String,
    val manufacturer: String,
    val model: String,
    val product: String,
    val osVersion: String,
    val sdkInt: Int
)
