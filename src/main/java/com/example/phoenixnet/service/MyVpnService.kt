/*
 * Runs a foreground VpnService that builds a TUN interface routing all IPv4 and IPv6 traffic on a
 * worker thread and tears it down on request or on destruction. onStartCommand dispatches the
 * work: a disconnect action goes to disconnectVpn, and anything else posts the foreground
 * notification and starts a thread that builds and stores the interface. The interface reference
 * is shared between that thread and disconnectVpn, and both guard it with the service instance's
 * monitor. A failed setup calls stopSelf, which leads to onDestroy and so to disconnectVpn.
 */
package com.example.phoenixnet.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import com.example.phoenixnet.MainActivity
import java.io.IOException

class MyVpnService : VpnService() {
    /**
     * Only written while holding the service's lock, either by the worker block or by
     * disconnectVpn.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    private var vpnThread: Thread? = null
    private val vpnServerHost = "vpn.example"

    companion object {
        const val ACTION_CONNECT = "com.example.phoenixnet.CONNECT"
        const val ACTION_DISCONNECT = "com.example.phoenixnet.DISCONNECT"
        private const val TAG = "MyVpnService"
        private const val CHANNEL_ID = "vpn_service_channel"
        private const val NOTIFICATION_ID = 9001
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // A null intent, as on a sticky restart, or ACTION_CONNECT, or any other action falls
        // through to tunnel setup.
        if (action == ACTION_DISCONNECT) {
            disconnectVpn()
            return START_NOT_STICKY
        }

        establishVpnTunnel()
        // START_STICKY has the system recreate a killed service with a null intent, which reaches
        // establishVpnTunnel again.
        return START_STICKY
    }

    private fun establishVpnTunnel() {
        // Inicia como serviço em primeiro plano
        startForeground(NOTIFICATION_ID, createNotification())

        // The interface is built off the calling thread, and the foreground notification above is
        // posted before that thread starts; each call creates a fresh thread and replaces the
        // stored reference.
        vpnThread = Thread({
            try {
                val builder = Builder()
                    .setSession("PhoenixSecureIKEv2")
                    .setConfigureIntent(getConfigureIntent())
                    .setBlocking(true)

                // Rotas de todo o tráfego (IPv4/IPv6)
                builder.addRoute("0.0.0.0", 0)
                // A prefix length of 0 for each address family sends every destination through the
                // tunnel.
                builder.addRoute("::", 0)

                // Servidores DNS
                builder.addDnsServer("1.1.1.1")
                builder.addDnsServer("8.8.8.8")

                // Configuração IPv4 para a interface túnel local
                builder.addAddress("10.0.0.2", 24)
                builder.setMtu(1400)

                // Inside the lambda, this is the service, so the lock is the service instance, as
                // for disconnectVpn. establish() returns null when the app has not been prepared
                // as the VPN, which ends in the catch. A disconnect that came meanwhile has
                // interrupted this thread, so the new interface is closed again.
                synchronized(this) {
                    vpnInterface?.close()
                    vpnInterface = builder.establish() ?: throw IllegalStateException("App não preparada como VPN")
                    if (Thread.currentThread().isInterrupted) {
                        vpnInterface?.close()
                        vpnInterface = null
                        return@Thread
                    }
                }
                Log.i(TAG, "Interface TUN VPN criada com sucesso para $vpnServerHost")
            } catch (e: Exception) {
                Log.e(TAG, "Erro fatal ao estabelecer interface TUN", e)
                // stopSelf leads to onDestroy, which runs disconnectVpn and removes the
                // notification.
                stopSelf()
            }
        }, "PhoenixVpnThread")
        vpnThread?.start()
    }

    /**
     * Takes the same lock as the worker's block, so closing cannot interleave with establishing;
     * because each reference is nulled, a second call, such as onDestroy after ACTION_DISCONNECT,
     * finds nothing left to close.
     */
    @Synchronized
    private fun disconnectVpn() {
        Log.i(TAG, "Desconectando VPN...")
        try {
            vpnInterface?.close()
            vpnInterface = null
        } catch (e: IOException) {
            Log.e(TAG, "Erro ao fechar vpnInterface", e)
        }

        // A worker still waiting for the lock sees this flag once it enters and closes the
        // interface it just created.
        vpnThread?.interrupt()
        vpnThread = null

        // STOP_FOREGROUND_REMOVE also dismisses the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun createNotification(): Notification {
        // Notification channels exist only from Android 8.0; creating a channel that already
        // exists has no effect, so running this on every call is harmless.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Canal de Serviço VPN Phoenix",
                NotificationManager.IMPORTANCE_LOW
            )
            val mgr = getSystemService(NotificationManager::class.java)
            mgr?.createNotificationChannel(channel)
        }

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Phoenix VPN Ativa")
            .setContentText("Conectado com segurança ao servidor $vpnServerHost")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(getConfigureIntent())
            .setOngoing(true)
            .build()
    }

    private fun getConfigureIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
        // Traz a Activity para a frente caso já esteja aberta
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT

        // Android 12 and later require a mutability flag; FLAG_UPDATE_CURRENT reuses the
        // PendingIntent for request code 0 and replaces its extras.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        return PendingIntent.getActivity(this, 0, intent, flags)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Also runs when the system destroys the service, so the interface is closed on that path
        // too.
        disconnectVpn()
    }
}
