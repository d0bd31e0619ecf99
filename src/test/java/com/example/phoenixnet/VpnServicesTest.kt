/*
 * Runs MyVpnService through one Robolectric service controller, first with ACTION_CONNECT and then
 * with ACTION_DISCONNECT, and reads its log and foreground state. The boot tests store a desired
 * state, an access ID and maybe a token, send BOOT_COMPLETED, and read VpnManager's provisioned
 * profile state to see whether a session began.
 */
package com.example.phoenixnet

import android.content.Context
import android.content.Intent
import android.net.VpnManager
import android.net.VpnProfileState
import android.os.Looper
import com.example.phoenixnet.service.MyVpnService
import com.example.phoenixnet.storage.SecureStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService

/** MyVpnService (J7) and the boot reconnect (J8). */
@RunWith(RobolectricTestRunner::class)
class VpnServicesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val vpnManager = app.getSystemService(Context.VPN_MANAGEMENT_SERVICE) as VpnManager

    @Test
    fun serviceBuildsTheTunnelInTheForegroundAndStopsOnDisconnect() {
        // A null prepare result means VPN consent is already given, so the service may build its
        // interface.
        ShadowVpnService.setPrepareResult(null)
        val controller = Robolectric.buildService(MyVpnService::class.java, Intent(MyVpnService.ACTION_CONNECT))
        val service = controller.create().startCommand(0, 1).get()
        // The notification is already there when startCommand returns; the tunnel itself is
        // awaited through the log.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        idleUntil { ShadowLog.getLogsForTag("MyVpnService").any { it.msg.startsWith("Interface TUN VPN criada") } }
        assertTrue(ShadowLog.getLogsForTag("MyVpnService").none { it.msg.startsWith("Erro fatal") })

        // The disconnect goes to the same service instance, as a second start command would.
        controller.withIntent(Intent(MyVpnService.ACTION_DISCONNECT)).startCommand(0, 2)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).notificationShouldRemoved)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    private fun boot(token: String?) {
        SecureStorage(app).apply {
            saveVpnDesiredState(true)
            saveAccessId("3f6c2a9e-8b1d-4c7a-9e52-1d0b7f4a6c38")
            token?.let { saveToken(it) }
        }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bootWithStoredCredentialsStartsTheIkev2Session() {
        boot("a83ec62f31834cd59e7fe28c8ef52ff1")
        assertEquals(VpnProfileState.STATE_CONNECTED, vpnManager.provisionedVpnProfileState?.state)
    }

    @Test
    fun bootWithoutTokenDoesNothing() {
        boot(null)
        // The desired state and ID alone start nothing: with no token, no profile is provisioned.
        assertNull(vpnManager.provisionedVpnProfileState)
    }
}
