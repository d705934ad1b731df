/*
 * Runs the launch as a device would and saves each screen as a PNG, drawing the window's decor
 * view into a bitmap with native graphics.
 */
package com.daldatro.ooxx

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a device would and saves a picture of each screen under target/screens/. Not part
 * of the suite: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val dir = File("target/screens").apply { mkdirs() }

    private fun save(activity: Activity, name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value of 100 has no effect.
        File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${File(dir, "$name.png").absolutePath}")
    }

    @Test
    fun start() {
        val host = Host()
        var launcher: Activity? = null
        Robolectric.buildActivity(AgilityLoadScreen::class.java).setup().get().let {
            launcher = it
            save(it, "1-AgilityLoadScreen")
        }
        // Waits until the load screen has started its next activity.
        host.idleUntil { shadowOf(launcher!!).peekNextStartedActivity() != null }
        val main = host.follow(launcher!!, MainActivity::class.java).get()
        // MainActivity counts as drawn once the profiles fragment exists or the connect label has
        // text.
        host.idleUntil { ProfilesFragment.instance != null || main.conText.text.isNotEmpty() }
        save(main, "2-MainActivity")
    }
}
