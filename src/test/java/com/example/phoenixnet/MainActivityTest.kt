/*
 * Builds a resumed MainActivity in a field, so each test gets a fresh one. The tests check its
 * idle texts, the camera permission gate in front of the scanner, and how its status label follows
 * a VPN network reported by ConnectivityManager's shadow. No servers are started here.
 */
package com.example.phoenixnet

import android.Manifest
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.example.phoenix.R
import com.example.phoenixnet.storage.SecureStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun opensDisconnected() {
        assertEquals("DESCONECTADO", text(R.id.tvStatusLabel))
        assertEquals("—. —. —. —", text(R.id.tvIpAddress))
        assertEquals("Segurança Desativada", text(R.id.tvLocation))
        assertEquals("Nós Ativos: 0", text(R.id.tvActiveNodes))
        assertEquals("Tráfego Total: 0 GB", text(R.id.tvTotalTraffic))
        assertTrue(activity.findViewById<Button>(R.id.btnScanQr).isEnabled)
        assertTrue(activity.findViewById<android.view.View>(R.id.btnCentralCamera).isEnabled)
    }

    @Test
    fun scanButtonsAskForTheCameraFirst() {
        // With the permission held, a click starts QrScannerActivity for a result at once.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity.findViewById<Button>(R.id.btnScanQr).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ComponentName(app, QrScannerActivity::class.java), started.intent.component)

        // Denied: the central button starts the platform's permission request instead, which the
        // shadow records as an ACTION_REQUEST_PERMISSIONS activity.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        activity.findViewById<android.view.View>(R.id.btnCentralCamera).performClick()
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivityForResult.intent.action)
        val request = shadowOf(activity).lastRequestedPermission
        // Nothing answers that request in a test, so the denial is fed back by hand; the activity
        // then starts no scanner and shows a toast.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals("Permissão de câmera é necessária para escanear o QR Code.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun followsTheVpnNetwork() {
        // No scan is involved: the label reacts to the network alone, CONECTANDO... when a VPN
        // appears and DESCONECTADO when it loses its capabilities.
        val vpn = bringUpVpn()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("CONECTANDO...", text(R.id.tvStatusLabel))

        dropVpn(vpn)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("DESCONECTADO", text(R.id.tvStatusLabel))
    }

    @Test
    fun centralButtonDisconnectsWhileConnected() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // With the desired state on and a VPN up, the central button disconnects instead of
        // scanning: no scanner starts, the label reads DESCONECTADO and the desired state is
        // cleared.
        SecureStorage(app).saveVpnDesiredState(true)
        bringUpVpn()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<android.view.View>(R.id.btnCentralCamera).performClick()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertEquals("DESCONECTADO", text(R.id.tvStatusLabel))
        assertFalse(SecureStorage(app).getVpnDesiredState())
    }
}
