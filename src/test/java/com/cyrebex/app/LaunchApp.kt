package com.cyrebex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Starts the app in Robolectric (its host here) and writes what the screen shows to
 * target/home-screen.png. Not part of the test suite: run it with `mvn -B test -Dtest=LaunchApp`.
 */
@RunWith(AndroidJUnit4::class)
class LaunchApp {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        compose.waitUntil { compose.onAllNodes(hasText("选择图片开始脱敏")).fetchSemanticsNodes().isNotEmpty() }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/home-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Home screen written to ${file.absolutePath}")
    }
}
