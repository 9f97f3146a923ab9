/*
 * Launches MainActivity against the local backend under Robolectric, with native graphics and a
 * fixed phone-sized screen, feeds one GPS fix, draws the window into a bitmap and writes it to a
 * PNG, so the app can be started and looked at without a device. main runs this class through
 * JUnitCore and turns the result into the process exit code.
 */
package com.quavelia.maps

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * "Start the app": the backend stand-in and MainActivity under Robolectric, fed one GPS fix; the screen is
 * saved as a PNG. Surefire skips it (its name); the README's start command runs its main.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp : AppTestBase() {
    @Test
    fun start() {
        fix(32.7767, -96.797)
        rule.waitForIdle()
        val decor = rule.activity.window.decorView
        // Native graphics mode lets drawing the decor view into this ARGB_8888 bitmap produce real
        // pixels.
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        // The output path comes from the screenshot system property and defaults to
        // target/screen.png; missing parent directories are created.
        val out = File(System.getProperty("screenshot", "target/screen.png")).absoluteFile
        out.parentFile?.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MainActivity is up (phase ${state.phase}); screen saved to $out")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Defaults are set only when absent, so values given with -D on the command line win.
            if (System.getProperty("robolectric.usePreinstrumentedJars") == null) System.setProperty("robolectric.usePreinstrumentedJars", "false")
            // Same default address as TestBackend.base, so the backend starts where the app
            // connects.
            if (System.getProperty("quavelia.base") == null) System.setProperty("quavelia.base", "http://127.0.0.1:18765")
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            // Prints each failure's trace and exits with 0 on success, 1 otherwise.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
