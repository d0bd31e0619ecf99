/*
 * On boot, reconnects the VPN when stored state says it was wanted and credentials are present.
 * From Android 11 on, it provisions and starts a platform IKEv2 profile that authenticates with
 * the stored access ID and token and checks the server against a bundled CA certificate; on older
 * versions it starts MyVpnService with ACTION_CONNECT. The extension function above chooses the
 * session-start call by API level.
 */
package com.example.phoenixnet.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Ikev2VpnProfile
import android.net.VpnManager
import android.util.Log
import com.example.phoenixnet.storage.SecureStorage
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * Starts the provisioned profile's session: startProvisionedVpnProfileSession exists from API 33,
 * and API 30 to 32 have only startProvisionedVpnProfile.
 */
internal fun VpnManager.startProvisionedVpnSession() {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) startProvisionedVpnProfileSession()
    else @Suppress("DEPRECATION") startProvisionedVpnProfile()
}

class VpnBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            Log.d("VpnBootReceiver", "Aparelho iniciado, verificando estado persistido da VPN...")
            val secureStorage = SecureStorage(context)
            val wasConnected = secureStorage.getVpnDesiredState()
            val accessId = secureStorage.getAccessId()
            val token = secureStorage.getToken()

            // All three conditions must hold: the desired state is true, and both the access ID
            // and the token are non-null and non-empty; otherwise nothing starts.
            if (wasConnected && !accessId.isNullOrEmpty() && !token.isNullOrEmpty()) {
                Log.d("VpnBootReceiver", "VPN desejada como conectada. Iniciando auto-conexão...")
                
                // Conectar como VPN nativa caso suporte, senão como foreground service
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    val vpnManager = context.getSystemService(Context.VPN_MANAGEMENT_SERVICE) as VpnManager
                    try {
                        // The IKEv2 session uses this asset certificate to verify the server.
                        val inputStream = context.assets.open("ca-cert.pem")
                        val cf = CertificateFactory.getInstance("X.509")
                        val caCert = cf.generateCertificate(inputStream) as X509Certificate
                        inputStream.close()

                        // The server address and the expected remote identity are both
                        // vpn.example.
                        val ikev2Profile = Ikev2VpnProfile.Builder("vpn.example", "vpn.example")
                            .setAuthUsernamePassword(accessId, token, caCert)
                            .build()

                        // provisionVpnProfile returns an Intent when the user has not yet
                        // consented; that Intent is not used here, and in that case the start call
                        // throws SecurityException, which the catch below logs.
                        vpnManager.provisionVpnProfile(ikev2Profile)
                        vpnManager.startProvisionedVpnSession()
                        Log.d("VpnBootReceiver", "Conexão VPN nativa iniciada com sucesso em segundo plano!")
                    } catch (e: Exception) {
                        Log.e("VpnBootReceiver", "Falha ao iniciar VPN nativa no boot", e)
                    }
                } else {
                    val vpnIntent = Intent(context, MyVpnService::class.java)
                    vpnIntent.action = MyVpnService.ACTION_CONNECT
                    // MyVpnService treats ACTION_CONNECT like any non-disconnect action and calls
                    // startForeground, which startForegroundService requires.
                    context.startForegroundService(vpnIntent)
                }
            } else {
                Log.d("VpnBootReceiver", "VPN não estava ativa ou credenciais não encontradas. Nada a fazer.")
            }
        }
    }
}
