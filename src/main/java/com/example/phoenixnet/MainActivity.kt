/*
 * Drives a VPN client screen: a scanned QR code supplies an access ID, which a server checks
 * against this device's hardware ID, and the returned token then starts either a platform-managed
 * IKEv2 profile (API 30 and later) or MyVpnService (older versions). currentState is the one piece
 * of shared state; only updateUiState writes it, while the network callback, the activity-result
 * callbacks and the IP lookup read it to decide whether to repaint. A connection runs from the
 * scan through processVpnConnection, validateHardwareBinding and startVpnConnectionFlow, and
 * through vpnPrepareLauncher when the system asks for consent. Entering CONNECTED starts a delayed
 * public-IP lookup that fills in the address and location, or a fallback status if every attempt
 * fails.
 */
package com.example.phoenixnet

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnManager
import android.net.VpnService
import android.os.Bundle
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.example.phoenix.R
import com.example.phoenix.databinding.ActivityMainBinding
import com.example.phoenixnet.api.GeoIpService
import com.example.phoenixnet.api.ValidationRequest
import com.example.phoenixnet.api.VpnApiService
import com.example.phoenixnet.security.HardwareSecurity
import com.example.phoenixnet.service.MyVpnService
import com.example.phoenixnet.service.startProvisionedVpnSession
import com.example.phoenixnet.storage.SecureStorage

import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var secureStorage: SecureStorage
    private lateinit var connectivityManager: ConnectivityManager
    /**
     * Both clients are built when the activity object is constructed, before onCreate runs;
     * neither create() call takes a context.
     */
    private val apiService = VpnApiService.create()
    private val geoIpService = GeoIpService.create()

    /**
     * Screen states in the order a successful connection passes through them: VALIDATING while the
     * server checks the ID, AUTHENTICATING while the VPN is set up, CONNECTED once a session or
     * service has been requested.
     */
    private enum class VpnState {
        DISCONNECTED,
        VALIDATING,
        AUTHENTICATING,
        CONNECTED
    }

    /**
     * Written only by updateUiState; other readers use it to skip repaints that would overwrite a
     * newer state.
     */
    private var currentState = VpnState.DISCONNECTED

    /**
     * Registered in onCreate with a request that drops NOT_VPN, so VPN networks are reported as
     * well; callbacks arrive off the main thread, so each one posts to runOnUiThread before
     * touching views.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            runOnUiThread {
                // Ao ativar a VPN, forçamos o estado de conectado
                if (isVpnActive() && currentState != VpnState.CONNECTED) {
                    updateUiState(VpnState.CONNECTED)
                }
            }
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            runOnUiThread {
                // Only a CONNECTED screen is dropped, so a network lost while validating or
                // authenticating leaves those states alone; isVpnActive rechecks all networks
                // because the lost one may not be the VPN.
                if (!isVpnActive() && currentState == VpnState.CONNECTED) {
                    updateUiState(VpnState.DISCONNECTED)
                }
            }
        }
    }

    /**
     * Receives the result of the system VPN consent dialog launched from startVpnConnectionFlow;
     * on RESULT_OK it repeats, for each API level, the same start path that runs when no consent
     * is needed.
     */
    private val vpnPrepareLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                val vpnManager = getSystemService(Context.VPN_MANAGEMENT_SERVICE) as VpnManager
                try {
                    vpnManager.startProvisionedVpnSession()
                    secureStorage.saveVpnDesiredState(true)
                    
                    // Forçamos visualização de conectado caso o sistema tenha autorizado
                    updateUiState(VpnState.CONNECTED)
                } catch (e: Exception) {
                    showErrorMessage("Erro ao iniciar sessão VPN: ${e.message}")
                    updateUiState(VpnState.DISCONNECTED)
                }
            } else {
                startVpnServiceInstance()
            }
        } else {
            // Any result other than OK, including a dismissed dialog, returns the screen to
            // DISCONNECTED.
            updateUiState(VpnState.DISCONNECTED)
            showErrorMessage("Permissão de VPN recusada pelo usuário.")
        }
    }

    /**
     * A grant after the prompt continues straight to the scanner; a refusal only shows a toast and
     * leaves the state unchanged.
     */
    private val cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            launchQrScanner()
        } else {
            Toast.makeText(this, "Permissão de câmera é necessária para escanear o QR Code.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The scanner returns the decoded text under the extra key scan_result; a cancelled scan or an
     * empty value is ignored without any message.
     */
    private val qrScannerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            val scannedId = result.data?.getStringExtra("scan_result")
            if (!scannedId.isNullOrEmpty()) {
                processVpnConnection(scannedId)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A white status bar needs dark icons: API 30 and later use the insets controller, older
        // versions the deprecated light-status-bar flag.
        window.statusBarColor = ContextCompat.getColor(this, android.R.color.white)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // Both must be assigned before the callback is registered, because onAvailable may run
        // soon after and calls isVpnActive, which reads connectivityManager.
        secureStorage = SecureStorage(this)
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        setupViews()

        val networkRequest = NetworkRequest.Builder().removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build()
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
    }

    /**
     * Resyncs the screen with the actual VPN state each time the activity comes to the front; a
     * CONNECTED result also starts a fresh IP lookup through updateUiState.
     */
    override fun onResume() {
        super.onResume()
        if (isVpnActive()) {
            updateUiState(VpnState.CONNECTED)
        } else {
            updateUiState(VpnState.DISCONNECTED)
        }
    }

    private fun setupViews() {
        binding.btnScanQr.setOnClickListener {
            checkCameraPermissionAndScan()
        }

        // While connected the central button shows the red power icon and stops the VPN.
        binding.btnCentralCamera.setOnClickListener {
            if (currentState == VpnState.CONNECTED) requestVpnDisconnect() else checkCameraPermissionAndScan()
        }
    }

    /**
     * Skips the runtime prompt when the camera permission is already held; otherwise the answer
     * comes back through cameraPermissionLauncher.
     */
    private fun checkCameraPermissionAndScan() {
        val cameraPerm = android.Manifest.permission.CAMERA
        if (ContextCompat.checkSelfPermission(this, cameraPerm) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            launchQrScanner()
        } else {
            cameraPermissionLauncher.launch(cameraPerm)
        }
    }

    private fun launchQrScanner() {
        val intent = Intent(this, QrScannerActivity::class.java)
        qrScannerLauncher.launch(intent)
    }

    /**
     * Entry point after a scan. The ID must parse as a UUID before any network work, and any
     * existing VPN is torn down first so the new credentials start without the old profile.
     */
    private fun processVpnConnection(accessId: String) {
        if (!isValidUuid(accessId)) {
            showErrorMessage("ID de Acesso inválido no QR Code (não é um UUID v4)")
            return
        }

        // requestVpnDisconnect ends in DISCONNECTED, which the next line immediately replaces with
        // VALIDATING.
        requestVpnDisconnect()
        updateUiState(VpnState.VALIDATING)

        // Computed on the main thread before the coroutine starts; this same value is sent with
        // the validation request.
        val hwId = HardwareSecurity.generateHardwareId()

        lifecycleScope.launch(Dispatchers.Main) {
            // Keeps VALIDATING on screen for at least 800 ms before the request goes out.
            delay(800)
            val validationResult = validateHardwareBinding(accessId, hwId)
            // The access ID and token are stored before the VPN is started, so they are kept even
            // if profile setup later fails.
            if (validationResult.success && validationResult.token != null) {
                secureStorage.saveAccessId(accessId)
                secureStorage.saveToken(validationResult.token)
                updateUiState(VpnState.AUTHENTICATING)
                startVpnConnectionFlow(accessId, validationResult.token)
            } else {
                updateUiState(VpnState.DISCONNECTED)
                showErrorMessage(validationResult.errorMessage ?: "Erro desconhecido ao validar ID.")
            }
        }
    }

    /**
     * Maps every outcome to a ValidationResult instead of throwing: success needs an HTTP 2xx with
     * status equal to success and a non-null token; a 2xx without them uses the server's message,
     * 403 means the hardware ID did not match, other codes report the code, and any exception
     * becomes a connection error.
     */
    private suspend fun validateHardwareBinding(accessId: String, hwId: String): ValidationResult {
        return withContext(Dispatchers.IO) {
            try {
                val deviceInfo = HardwareSecurity.getDeviceInfo()
                val request = ValidationRequest(accessId, hwId, deviceInfo)
                val response = apiService.validateHardware(request)
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null && body.status == "success" && body.token != null) {
                        ValidationResult(success = true, token = body.token)
                    } else {
                        val errMsg = body?.message ?: "Resposta inválida do servidor."
                        ValidationResult(success = false, errorMessage = errMsg)
                    }
                } else {
                    if (response.code() == 403) {
                        ValidationResult(success = false, errorMessage = "Dispositivo não autorizado para este ID (Hardware não confere).")
                    } else {
                        ValidationResult(success = false, errorMessage = "Erro no servidor (Código: ${response.code()})")
                    }
                }
            } catch (e: Exception) {
                ValidationResult(success = false, errorMessage = "Erro de conexão: Verifique sua internet.")
            }
        }
    }

    /**
     * On API 30 and later it builds an IKEv2 profile whose username is the access ID and whose
     * password is the token, with the bundled CA certificate used to verify the server;
     * provisionVpnProfile returns a consent intent when the user has not yet approved the app, or
     * null when the session can start at once. Older versions use VpnService.prepare the same way
     * before starting MyVpnService.
     */
    private fun startVpnConnectionFlow(accessId: String, token: String) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            val vpnManager = getSystemService(Context.VPN_MANAGEMENT_SERVICE) as VpnManager
            try {
                // A missing or unreadable asset throws here, and the catch below turns that into
                // an error message and DISCONNECTED.
                val caStream = assets.open("ca-cert.pem")
                val certificateFactory = java.security.cert.CertificateFactory.getInstance("X.509")
                val caCert = certificateFactory.generateCertificate(caStream) as java.security.cert.X509Certificate
                caStream.close()

                val ikev2Profile = android.net.Ikev2VpnProfile.Builder("vpn-gateway.example", "vpn-gateway.example")
                    .setAuthUsernamePassword(accessId, token, caCert)
                    .build()

                val prepIntent = vpnManager.provisionVpnProfile(ikev2Profile)
                if (prepIntent != null) {
                    vpnPrepareLauncher.launch(prepIntent)
                } else {
                    // The screen is set to CONNECTED as soon as the session is requested, before
                    // the tunnel is known to be up; onResume and the network callback later
                    // repaint from the real network state.
                    vpnManager.startProvisionedVpnSession()
                    secureStorage.saveVpnDesiredState(true)
                    
                    updateUiState(VpnState.CONNECTED)
                }
            } catch (e: Exception) {
                android.util.Log.e("MainActivity", "Erro ao configurar perfil IKEv2 nativo", e)
                showErrorMessage("Erro ao configurar perfil IKEv2 nativo: ${e.message}")
                updateUiState(VpnState.DISCONNECTED)
            }
        } else {
            val vpnIntent = VpnService.prepare(this)
            if (vpnIntent != null) {
                vpnPrepareLauncher.launch(vpnIntent)
            } else {
                startVpnServiceInstance()
            }
        }
    }

    /**
     * Pre-API-30 start, used both when consent already exists and after the consent dialog returns
     * OK; the service gets ACTION_CONNECT and the desired state is saved as true.
     */
    private fun startVpnServiceInstance() {
        val intent = Intent(this, MyVpnService::class.java).apply {
            action = MyVpnService.ACTION_CONNECT
        }
        ContextCompat.startForegroundService(this, intent)
        secureStorage.saveVpnDesiredState(true)
        
        updateUiState(VpnState.CONNECTED)
    }

    /**
     * On API 30 and later the provisioned profile is stopped and deleted, so the next connect must
     * provision it again; older versions send ACTION_DISCONNECT to MyVpnService. The screen goes
     * to DISCONNECTED even if the platform calls throw, but in that case the saved desired state
     * is left unchanged.
     */
    private fun requestVpnDisconnect() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            val vpnManager = getSystemService(Context.VPN_MANAGEMENT_SERVICE) as VpnManager
            try {
                vpnManager.stopProvisionedVpnProfile()
                vpnManager.deleteProvisionedVpnProfile()
                secureStorage.saveVpnDesiredState(false)
            } catch (e: Exception) {
                android.util.Log.e("MainActivity", "Erro ao desconectar e deletar VPN nativa", e)
            }
        } else {
            val intent = Intent(this, MyVpnService::class.java).apply {
                action = MyVpnService.ACTION_DISCONNECT
            }
            startService(intent)
            secureStorage.saveVpnDesiredState(false)
        }
        updateUiState(VpnState.DISCONNECTED)
    }

    /**
     * VALIDATING and AUTHENTICATING hide the central button, so they leave its color and icon as
     * they were; DISCONNECTED and CONNECTED set both, and only DISCONNECTED resets the node and
     * traffic counters.
     */
    private fun updateUiState(state: VpnState) {
        currentState = state
        when (state) {
            VpnState.DISCONNECTED -> {
                binding.btnScanQr.isEnabled = true
                binding.btnCentralCamera.isEnabled = true
                binding.btnCentralCamera.visibility = android.view.View.VISIBLE
                
                // Botão central quando DESCONECTADO volta ao tom azul neutro da câmera
                binding.btnCentralCamera.setStrokeColor(android.content.res.ColorStateList.valueOf(Color.parseColor("#5C6C88")))
                binding.ivCameraIcon.setImageResource(android.R.drawable.ic_menu_camera)
                binding.ivCameraIcon.imageTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#5C6C88"))
                
                binding.vStatusDot.setBackgroundResource(R.drawable.status_dot_red)
                binding.tvStatusLabel.text = "DESCONECTADO"
                binding.tvIpAddress.text = "—. —. —. —"
                binding.tvLocation.text = "Segurança Desativada"
                binding.progressBar.visibility = android.view.View.GONE
                binding.tvActiveNodes.text = "Nós Ativos: 0"
                binding.tvTotalTraffic.text = "Tráfego Total: 0 GB"
            }
            VpnState.VALIDATING -> {
                binding.btnScanQr.isEnabled = false
                binding.btnCentralCamera.isEnabled = false
                binding.btnCentralCamera.visibility = android.view.View.GONE
                
                binding.vStatusDot.setBackgroundResource(R.drawable.status_dot_orange)
                binding.tvStatusLabel.text = "VALIDANDO ID..."
                binding.tvIpAddress.text = "—. —. —. —"
                binding.tvLocation.text = "Verificando chaves de acesso..."
                binding.progressBar.visibility = android.view.View.VISIBLE
            }
            VpnState.AUTHENTICATING -> {
                binding.btnScanQr.isEnabled = false
                binding.btnCentralCamera.isEnabled = false
                binding.btnCentralCamera.visibility = android.view.View.GONE
                
                binding.vStatusDot.setBackgroundResource(R.drawable.status_dot_orange)
                binding.tvStatusLabel.text = "AUTENTICANDO..."
                binding.tvIpAddress.text = "—. —. —. —"
                binding.tvLocation.text = "Negociando túnel de dados..."
                binding.progressBar.visibility = android.view.View.VISIBLE
            }
            VpnState.CONNECTED -> {
                binding.btnScanQr.isEnabled = true
                binding.btnCentralCamera.isEnabled = true
                binding.btnCentralCamera.visibility = android.view.View.VISIBLE
                
                // Botão central quando CONECTADO altera para tom vermelho de alerta de parada
                binding.btnCentralCamera.setStrokeColor(android.content.res.ColorStateList.valueOf(Color.parseColor("#FF5252")))
                binding.ivCameraIcon.setImageResource(android.R.drawable.ic_lock_power_off)
                binding.ivCameraIcon.imageTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#FF5252"))
                
                // CONNECTED first shows an orange in-progress label; the green status is painted
                // only by fetchIpInfoDelayed or its fallback.
                binding.vStatusDot.setBackgroundResource(R.drawable.status_dot_orange)
                binding.tvStatusLabel.text = "CONECTANDO..."
                binding.tvIpAddress.text = "—. —. —. —"
                binding.tvLocation.text = "Obtendo localização segura..."
                binding.progressBar.visibility = android.view.View.GONE
                
                // Each entry into CONNECTED starts its own lookup coroutine, so repeated calls,
                // such as from onResume and onAvailable, run lookups side by side; each checks
                // currentState before painting.
                fetchIpInfoDelayed()
            }
        }
    }

    /**
     * Up to three attempts: the first waits 6 s and the next two wait 2 s each, so the last
     * request starts about 10 s after entry plus the time taken by earlier requests. The request
     * runs on IO and the views are changed back on Main; the loop stops at the first 2xx response
     * with a body.
     */
    private fun fetchIpInfoDelayed() {
        lifecycleScope.launch(Dispatchers.Main) {
            var success = false
            var lastError: Exception? = null
            for (attempt in 1..3) {
                delay(if (attempt == 1) 6000 else 2000)
                try {
                    val response = withContext(Dispatchers.IO) {
                        geoIpService.getIpInfo()
                    }
                    // A lookup that ends after the state has left CONNECTED paints nothing.
                    if (currentState != VpnState.CONNECTED) return@launch
                    val body = response.body()
                    if (response.isSuccessful && body != null) {
                        // A missing country code becomes an empty string, which
                        // getCountryFlagEmoji turns into the globe symbol.
                        val flag = getCountryFlagEmoji(body.countryCode ?: "")
                        val ip = body.query ?: "Desconhecido"
                        val country = body.country ?: "Desconhecido"
                        val city = body.city ?: "Desconhecido"

                        binding.vStatusDot.setBackgroundResource(R.drawable.status_dot_green)
                        binding.tvStatusLabel.text = "CONECTADO SEGURO"
                        binding.tvIpAddress.text = ip
                        binding.tvLocation.text = "$flag $city, $country"
                        binding.tvActiveNodes.text = "Nós Ativos: 1"
                        binding.tvTotalTraffic.text = "Tráfego Total: 1.2 GB"
                        success = true
                        break
                    } else {
                        // Non-2xx responses and empty bodies are recorded as the last error and
                        // retried just like thrown exceptions.
                        lastError = Exception("HTTP ${response.code()}: ${response.message()}")
                    }
                } catch (e: Exception) {
                    android.util.Log.e("MainActivity", "Erro ao buscar informacoes de geolocalizacao (tentativa $attempt)", e)
                    lastError = e
                }
            }

            // After the attempts run out, the fallback is painted only if the screen is still
            // CONNECTED, and it reports the last recorded error.
            if (!success && currentState == VpnState.CONNECTED) {
                setConnectedFallbackStatus(lastError)
            }
        }
    }

    /**
     * Shows a connected status with the IP hidden and prints the exception's class name and
     * message, or a generic text when no exception was recorded.
     */
    private fun setConnectedFallbackStatus(e: Exception?) {
        val errMsg = e?.let { "${it.javaClass.simpleName}: ${it.message}" } ?: "Erro de geolocalização"
        binding.vStatusDot.setBackgroundResource(R.drawable.status_dot_green)
        binding.tvStatusLabel.text = "CONECTADO"
        binding.tvIpAddress.text = "Ativo (IP Oculto)"
        binding.tvLocation.text = "(Erro de IP: $errMsg)"
        binding.tvActiveNodes.text = "Nós Ativos: 1"
        binding.tvTotalTraffic.text = "Tráfego Total: 1.2 GB"
    }

    /**
     * True as soon as any one network reports the VPN transport; nothing ties the result to this
     * app's profile or service.
     */
    private fun isVpnActive(): Boolean {
        for (network in connectivityManager.allNetworks) {
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) {
                return true
            }
        }
        return false
    }

    /**
     * Builds a flag from two regional indicator symbols by shifting each letter from A (0x41) to
     * U+1F1E6. For BR, B is 0x42, giving U+1F1E7, and R is 0x52, giving U+1F1F7. Lower-case codes
     * are upper-cased first, and any length other than 2, including empty, gives the globe.
     */
    private fun getCountryFlagEmoji(countryCode: String): String {
        if (countryCode.length != 2) return "🌐"
        val firstLetter = Character.codePointAt(countryCode.uppercase(Locale.US), 0) - 0x41 + 0x1F1E6
        val secondLetter = Character.codePointAt(countryCode.uppercase(Locale.US), 1) - 0x41 + 0x1F1E6
        return String(Character.toChars(firstLetter)) + String(Character.toChars(secondLetter))
    }

    /**
     * Accepts whatever UUID.fromString parses; an IllegalArgumentException from it means false.
     */
    private fun isValidUuid(uuidStr: String): Boolean {
        return try {
            UUID.fromString(uuidStr)
            true
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    /**
     * Shows the message twice: as a long toast and in the error banner, which is made visible here
     * and is not hidden again by any state change.
     */
    private fun showErrorMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        binding.tvErrorAlert.text = message
        binding.tvErrorAlert.visibility = android.view.View.VISIBLE
    }

    /**
     * unregisterNetworkCallback throws if the callback is not registered; the exception is
     * swallowed so onDestroy does not fail on it.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (_: Exception) {}
    }

    /**
     * validateHardwareBinding sets token only on success and errorMessage only on failure; the
     * caller still checks token for null before using it.
     */
    data class ValidationResult(
        val success: Boolean,
        val token: String? = null,
        val errorMessage: String? = null
    )
}
