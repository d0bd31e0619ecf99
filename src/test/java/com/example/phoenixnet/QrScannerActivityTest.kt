/*
 * Runs the scanner screen against ProcessCameraProvider's lens, which shows the image file named
 * by CAMERA_IMAGE_PROPERTY. One test draws a QR code into a PNG and expects its text back; the
 * other presses back with no image set. The @After clears the property so later tests get no
 * frames.
 */
package com.example.phoenixnet

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.Button
import androidx.camera.lifecycle.ProcessCameraProvider
import com.example.phoenix.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrScannerActivityTest {
    @After
    fun coverLens() {
        System.clearProperty(ProcessCameraProvider.CAMERA_IMAGE_PROPERTY)
    }

    @Test
    fun firstQrCodeInViewEndsTheScreenWithItsText() {
        val code = "a7d94e10-25c3-4f8b-b6a1-90e2c3d45f17"
        // The writer adds a white quiet zone by default, which the reader needs around the code.
        val matrix = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240)
        val picture = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            picture.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
        val image = File.createTempFile("lens", ".png")
        image.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Set before the activity is built, because the lens reads the file when it opens on
        // ON_START.
        System.setProperty(ProcessCameraProvider.CAMERA_IMAGE_PROPERTY, image.path)

        val activity = Robolectric.buildActivity(QrScannerActivity::class.java).setup().get()
        // Frames come on real threads about every 100 ms, so idleUntil sleeps and lets the looper
        // run the posted finish.
        idleUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(code, shadowOf(activity).resultIntent.getStringExtra("scan_result"))
    }

    @Test
    fun backLeavesWithNoResult() {
        val activity = Robolectric.buildActivity(QrScannerActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btnBack).performClick()
        assertEquals(true, activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertNull(shadowOf(activity).resultIntent)
    }
}
