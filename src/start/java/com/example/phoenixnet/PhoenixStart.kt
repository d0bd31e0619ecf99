/*
 * Starts both loopback servers, points the app's API and geo-IP URLs at them through system
 * properties, and opens whatever activity the manifest marks as launcher, through create, start
 * and resume. It then prints every non-empty text in the shown view tree, draws the window into
 * target/phoenix-start.png and stops the servers. The properties are set first because
 * GeoIpService.create reads its property when the client is built.
 */
package com.example.phoenixnet

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.phoenixnet.host.GeoIpServer
import com.example.phoenixnet.host.VpnApiServer
import java.io.File
import java.nio.file.Path
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on its host: the stand-in servers come up on loopback, then the launcher
 * activity opens as the platform opens it, and its visible texts and a picture of its window are
 * written out. Run by the README's start command; not a test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoenixStart {
    @Test
    fun start() {
        val api = VpnApiServer.start(0, Path.of("stubs/access-ids.txt"))
        val geoIp = GeoIpServer.start(0, Path.of("stubs/geoip-ranges.csv"))
        System.setProperty("phoenixnet.api.url", api.url())
        System.setProperty("phoenixnet.geoip.url", geoIp.url())
        println("VPN API stand-in: ${api.url()}  geo-IP stand-in: ${geoIp.url()}")

        val context = RuntimeEnvironment.getApplication()
        // The !! fails the run when the manifest declares no launcher activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, Intent(launch)).setup().get()

        val root = activity.window.decorView
        println("${launcher.simpleName} is showing:")
        printTexts(root)

        // The decor view has been laid out by setup(), so its size is known; createBitmap throws
        // on a zero width or height.
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val png = File("target/phoenix-start.png").absoluteFile
        png.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen picture: $png")
        api.stop()
        geoIp.stop()
    }

    private fun printTexts(view: View) {
        // isShown is false when this view or any ancestor is hidden, so a hidden branch is skipped
        // whole.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
