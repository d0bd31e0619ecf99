/*
 * Drives MainActivity through scans and VPN network changes against two loopback servers seeded
 * from files under stubs, checking the status and error texts and what SecureStorage keeps. Each
 * test instance starts both servers in its field initializers and sets the URL properties before
 * any activity opens; @After stops them. Scans go through the real btnScanQr click and then
 * returnScan, and idleUntil waits out the HTTP threads while moving the looper clock so that
 * delays and retries run.
 */
package com.example.phoenixnet

import android.Manifest
import android.widget.Button
import android.widget.TextView
import com.example.phoenix.R
import com.example.phoenixnet.host.GeoIpServer
import com.example.phoenixnet.host.VpnApiServer
import com.example.phoenixnet.storage.SecureStorage
import java.nio.file.Path
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog

/** The connect flow (J4) and the location lookup (J5), against the stand-in servers on loopback. */
@RunWith(RobolectricTestRunner::class)
class ConnectFlowTest {
    private val issuedId = "3f6c2a9e-8b1d-4c7a-9e52-1d0b7f4a6c38"
    private val app = RuntimeEnvironment.getApplication()
    private val api = VpnApiServer.start(0, Path.of("stubs/access-ids.txt"))
    private val geoIp = GeoIpServer.start(0, Path.of("stubs/geoip-ranges.csv"))

    init {
        System.setProperty("phoenixnet.api.url", api.url())
        System.setProperty("phoenixnet.geoip.url", geoIp.url())
        // Granted up front so that the scan button starts the scanner rather than a permission
        // request, which returnScan needs.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun stopServers() {
        api.stop()
        geoIp.stop()
    }

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.scan(text: String) {
        findViewById<Button>(R.id.btnScanQr).performClick()
        returnScan(this, text)
    }

    @Test
    fun issuedIdConnectsAndKeepsItsToken() {
        val activity = open()
        activity.scan(issuedId)
        // Read before idling: the label changes as soon as the result is handled, before the
        // server has answered.
        assertEquals("VALIDANDO ID...", activity.text(R.id.tvStatusLabel))
        idleUntil { activity.text(R.id.tvStatusLabel) == "CONECTANDO..." }
        val storage = SecureStorage(app)
        assertEquals(issuedId, storage.getAccessId())
        assertNotNull(storage.getToken())
        assertTrue(storage.getVpnDesiredState())
    }

    @Test
    fun idBoundToOtherHardwareIsRefused() {
        // The first scan binds the ID to the hardware ID made with this model; the default model
        // then gives another hardware ID, which the server refuses.
        ShadowBuild.setModel("Another phone")
        val activity = open()
        activity.scan(issuedId)
        idleUntil { activity.text(R.id.tvStatusLabel) == "CONECTANDO..." }

        ShadowBuild.setModel("robolectric")
        activity.scan(issuedId)
        idleUntil { activity.text(R.id.tvStatusLabel) == "DESCONECTADO" }
        assertEquals("Dispositivo não autorizado para este ID (Hardware não confere).", activity.text(R.id.tvErrorAlert))
    }

    @Test
    fun unknownIdAndNoAnswerShowTheirCause() {
        val activity = open()
        // A well-formed UUID v4 that the server does not know, so the refusal comes from the
        // server.
        activity.scan("00000000-0000-4000-8000-000000000000")
        idleUntil { activity.text(R.id.tvErrorAlert) == "ID de acesso não encontrado." }

        // With the API server stopped the request cannot connect, and the app shows its own
        // network error.
        api.stop()
        activity.scan(issuedId)
        idleUntil { activity.text(R.id.tvErrorAlert) == "Erro de conexão: Verifique sua internet." }
        assertEquals("DESCONECTADO", activity.text(R.id.tvStatusLabel))
    }

    @Test
    fun textThatIsNotAUuidIsRejectedWithoutARequest() {
        val activity = open()
        activity.scan("PHOENIX-ACCESS-1234")
        // Looper time passes without any request result; the error comes from the app's own check
        // of the text.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("ID de Acesso inválido no QR Code (não é um UUID v4)", activity.text(R.id.tvErrorAlert))
        assertEquals("DESCONECTADO", activity.text(R.id.tvStatusLabel))
        assertEquals(null, SecureStorage(app).getAccessId())
    }

    private fun openWithVpnUp(): MainActivity {
        bringUpVpn()
        return open()
    }

    @Test
    fun connectedScreenShowsTheGeoIpLocation() {
        val activity = openWithVpnUp()
        idleUntil { activity.text(R.id.tvStatusLabel) == "CONECTADO SEGURO" }
        assertEquals("127.0.0.1", activity.text(R.id.tvIpAddress))
        assertEquals("\uD83C\uDDE7\uD83C\uDDF7 São Paulo, Brasil", activity.text(R.id.tvLocation))
    }

    @Test
    fun connectedScreenFallsBackAfterThreeFailedLookups() {
        // With the geo-IP server down every lookup fails; after the third failure the screen falls
        // back to CONECTADO, with a hidden-IP text and the exception's class in the location line.
        geoIp.stop()
        val activity = openWithVpnUp()
        idleUntil { activity.text(R.id.tvStatusLabel) == "CONECTADO" }
        assertEquals("Ativo (IP Oculto)", activity.text(R.id.tvIpAddress))
        assertTrue(activity.text(R.id.tvLocation).startsWith("(Erro de IP: ConnectException"))
    }

    @Test
    fun lookupThatEndsAfterTheVpnDropsLeavesTheScreenDisconnected() {
        geoIp.stop()
        val activity = open()
        val vpn = bringUpVpn()
        // idle() runs the VPN callback without moving the clock, so no lookup retry has run yet.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("CONECTANDO...", activity.text(R.id.tvStatusLabel))
        dropVpn(vpn)
        // Waits for the third lookup attempt to be logged; the status must still read
        // DESCONECTADO, so a late lookup does not bring back a connected label.
        idleUntil { ShadowLog.getLogsForTag("MainActivity").any { it.msg.endsWith("(tentativa 3)") } }
        assertEquals("DESCONECTADO", activity.text(R.id.tvStatusLabel))
    }
}
