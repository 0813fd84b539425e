/*
 * Follows the launcher path without a device. The splash activity is built from the package's
 * launch intent, and the activity it starts is read from its shadow and built in turn. That
 * screen's visible texts are printed before its decor view is drawn into a PNG.
 */
package com.jalsavan.incomingcalllock

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.jalsavan.incomingcalllock.activities.SplashActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import java.io.File

/**
 * Starts the app the way the launcher does (README: mvn test -Pstart), prints the screen it
 * reaches and writes a screenshot of it to target/screen.png (a 360 x 640 dp phone at xxhdpi).
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // If the splash started nothing, the empty intent has no component, the lookup below
        // throws, and the run fails.
        val next = shadowOf(splash).nextStartedActivity ?: Intent()
        @Suppress("UNCHECKED_CAST")
        val screenClass = Class.forName(next.component!!.className) as Class<android.app.Activity>
        val screen = Robolectric.buildActivity(screenClass, next).setup().visible().get()
        val root = screen.window.decorView
        println("Screen reached: " + screen.javaClass.simpleName)
        printTexts(root)
        // 1080 x 1920 px is the 360 x 640 dp qualifier at xxhdpi's factor of 3. Measure and layout
        // must run before draw, or every view has zero size.
        root.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        )
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        // Quality 100 is ignored for PNG, which is lossless.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + file.absolutePath)
    }

    private fun printTexts(view: View) {
        // Depth-first walk. A parent that is not VISIBLE skips its whole subtree, so only texts in
        // visible branches are printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  [" + view.javaClass.simpleName + "] " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
