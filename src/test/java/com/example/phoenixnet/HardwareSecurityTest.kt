/*
 * Checks that the hardware ID is a SHA-256 hex digest of Build fields that are lower-cased first:
 * an upper-cased brand keeps the ID, a new product changes it, and getDeviceInfo reports the
 * shadowed Build values.
 */
package com.example.phoenixnet

import android.os.Build
import com.example.phoenixnet.security.HardwareSecurity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class HardwareSecurityTest {
    @Test
    fun hardwareIdIsTheHashOfTheLowerCasedBuildFields() {
        // SHA-256 of "robolectric|robolectric|…" (seven fields), as the host's Build gives them.
        val robolectricId = "8ec57d6360cb8faa6a672136e2a7d6f650866f72139278f046b47bb3845aeb30"
        assertEquals(robolectricId, HardwareSecurity.generateHardwareId())

        // Only the case differs from the default brand, so lower-casing yields the same hash
        // input.
        ShadowBuild.setBrand("ROBOLECTRIC")
        assertEquals(robolectricId, HardwareSecurity.generateHardwareId())

        ShadowBuild.setProduct("phoenix")
        assertNotEquals(robolectricId, HardwareSecurity.generateHardwareId())
        assertEquals("phoenix", HardwareSecurity.getDeviceInfo().product)
        assertEquals(Build.VERSION.SDK_INT, HardwareSecurity.getDeviceInfo().sdkInt)
    }
}
