/*
 * Lets the tests control what the platform would otherwise own: time on the paused main looper,
 * the result of an activity started for a result, and the capabilities ConnectivityManager reports
 * for a network. MainActivity's status follows those capabilities, as MainActivityTest shows.
 */
package com.example.phoenixnet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Lets real threads (HTTP, camera) work while the paused main looper runs what they post, and
 * moves the looper's clock by [step] each round, so coroutine delays pass without real waiting.
 */
fun idleUntil(step: Duration = Duration.ofMillis(100), condition: () -> Boolean) {
    // Wall-clock deadline, not looper time, so a condition that never holds fails after 20 seconds
    // instead of hanging.
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        assertTrue("condition not met in time", System.currentTimeMillis() < deadline)
        Thread.sleep(10)
        // With the default 100 ms step, a 2-second delay passes after 20 rounds, about 200 ms of
        // real sleep plus the work done.
        shadowOf(Looper.getMainLooper()).idleFor(step)
    }
}

/** Answers the scanner that MainActivity started with this QR text, as QrScannerActivity does. */
fun returnScan(activity: Activity, text: String) {
    // Fails with a null pointer when nothing was started for a result.
    val started = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("scan_result", text))
}

/** Adds a network with the capabilities that a platform VPN has: VPN transport, without NOT_VPN. */
fun bringUpVpn(): Network {
    val connectivity = connectivity()
    val vpn = ShadowNetwork.newInstance(77)
    shadowOf(connectivity).addNetwork(vpn, null)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
    // A VPN network lacks NOT_VPN; INTERNET and NOT_VCN_MANAGED are set as a usable network has
    // them.
    shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
    shadowOf(connectivity).setNetworkCapabilities(vpn, capabilities)
    return vpn
}

/** Takes every capability from that network, so it stops matching as when the tunnel goes down. */
fun dropVpn(vpn: Network) {
    shadowOf(connectivity()).setNetworkCapabilities(vpn, ShadowNetworkCapabilities.newInstance())
}

private fun connectivity() =
    RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
