/*
 * Binds the back camera's preview and an analysis stream once the provider future completes, then
 * decodes each frame's luminance with ZXing on one background thread. The first decode claims
 * codeFound and posts the result and finish to the UI thread; later frames may still decode but
 * deliver nothing. cameraExecutor lives from onCreate to onDestroy.
 */
package com.example.phoenixnet

import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat

import com.example.phoenix.databinding.ActivityQrScannerBinding
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shows the camera preview and decodes its frames until a QR code is found. The first code ends
 * the screen with RESULT_OK and its text in "scan_result"; btnBack ends it with no result.
 */
class QrScannerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityQrScannerBinding
    private lateinit var cameraExecutor: ExecutorService

    // Frames keep coming until the screen closes, so only the first decoded code is delivered.
    private val codeFound = AtomicBoolean(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityQrScannerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A single thread runs every analyzer call, so frames are decoded one at a time in the
        // order they were handed over.
        cameraExecutor = Executors.newSingleThreadExecutor()

        binding.btnBack.setOnClickListener {
            // No data intent goes back, which is how the caller tells a back press from a scan.
            setResult(RESULT_CANCELED)
            finish()
        }

        startCamera()
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor once the future is complete, so get() does not
        // block and the views can be touched here.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()

            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(binding.previewView.surfaceProvider)

            val imageAnalysis = ImageAnalysis.Builder().build()
            imageAnalysis.setAnalyzer(cameraExecutor) { image -> analyzeFrame(image) }

            try {
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis)
            } catch (e: Exception) {
                Log.e("QrScannerActivity", "Erro ao iniciar a câmera", e)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Runs on cameraExecutor. Plane 0 is the frame's luminance, which is all that QR decoding
     * needs. A frame with no readable code is skipped.
     */
    private fun analyzeFrame(image: ImageProxy) {
        try {
            val plane = image.planes[0]
            // Copies all remaining bytes of the plane. rowStride, not width, is passed as the data
            // width so that padded rows are stepped over: a 640x480 frame with rowStride 640 gives
            // 307200 bytes, and the crop covers all of them.
            val data = ByteArray(plane.buffer.remaining())
            plane.buffer.get(data)
            val source = PlanarYUVLuminanceSource(
                data, plane.rowStride, image.height, 0, 0, image.width, image.height, false
            )
            val result = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)))
            // Several frames can decode before finish takes effect, so the flag lets only the
            // first result reach setResult.
            if (codeFound.compareAndSet(false, true)) {
                runOnUiThread {
                    setResult(RESULT_OK, Intent().putExtra("scan_result", result.text))
                    finish()
                }
            }
        } catch (e: ReaderException) {
            // Nenhum QR Code legível neste quadro
        } finally {
            // Closing hands the frame back; an unclosed frame keeps the analyzer from receiving
            // any more.
            image.close()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
    }
}
