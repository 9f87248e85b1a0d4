/*
 * Drives MainActivity under Robolectric on a fixed 411×891 dp screen, with the editor's labels and
 * content descriptions as the only handles on the UI. The first test picks a synthetic photo
 * through the activity shadow's picker result. It then walks the editor from detection through tap
 * deselection, a manual drag, apply and undo, and back to the home screen. The second test checks
 * toImageBox's letterboxed mapping against hand-worked numbers.
 */
package com.cyrebex.app.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyrebex.app.MainActivity
import com.cyrebex.app.TestPhoto
import com.cyrebex.app.data.RegionBox
import java.io.File
import kotlin.math.min
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class EditorScreenTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Detection and redaction finish off the main thread, so this polls the semantics tree for up
     * to 60 s until any node shows the text.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(60_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Picks the test photo on the home screen, the picker's result delivered through the activity's shadow. */
    private fun pickPhoto(photo: TestPhoto) {
        // Lossless PNG keeps the pixels the recognizers see identical to the test photo.
        val file = File(compose.activity.cacheDir, "picked.png")
        file.outputStream().use { photo.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.onNodeWithText("选择图片开始脱敏").performScrollTo().performClick()
        val activity = shadowOf(compose.activity)
        // Clicking the button only records the launched intent, and the action check confirms it
        // was the system photo picker.
        val picker = activity.nextStartedActivityForResult
        assertEquals("android.provider.action.PICK_IMAGES", picker.intent.action)
        // Answering RESULT_OK with the cached file's URI stands in for the user choosing that
        // photo.
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Maps a point of the photo to the photo canvas, fitted and centred as the editor draws it. */
    private fun canvasPoint(canvas: Size, x: Float, y: Float): Offset {
        // Assumes an 800×500 photo. For a 1000×1000 canvas the scale is min(1.25, 2) = 1.25, the
        // image is 1000×625 with bars of 187.5 above and below, and photo point (400, 250) lands
        // at (500, 437.5).
        val scale = min(canvas.width / 800f, canvas.height / 500f)
        return Offset((canvas.width - 800 * scale) / 2 + x * scale, (canvas.height - 500 * scale) / 2 + y * scale)
    }

    @Test
    fun pickSelectDrawApplyUndoAndBack() {
        val photo = TestPhoto()
        pickPhoto(photo)
        // Counts of one QR code, one text line and no manual regions mean detection has finished,
        // and all found regions start selected.
        waitForText("二维码 1 · 文字 1 · 手动 0")
        compose.onNodeWithText("已选 2 / 2").assertExists()

        // A tap on the QR code deselects it.
        val canvas = compose.onNodeWithContentDescription("待打码图片")
        canvas.performTouchInput {
            click(canvasPoint(Size(width.toFloat(), height.toFloat()), photo.qr.exactCenterX(), photo.qr.exactCenterY()))
        }
        waitForText("已选 1 / 2")

        // In manual mode a drag adds a manual region.
        compose.onNodeWithText("手动框选").performScrollTo().performClick()
        canvas.performTouchInput {
            val size = Size(width.toFloat(), height.toFloat())
            // A 400 ms swipe between two photo points, mapped through canvasPoint, draws the
            // manual box.
            swipe(canvasPoint(size, 400f, 40f), canvasPoint(size, 700f, 200f), durationMillis = 400)
        }
        waitForText("二维码 1 · 文字 1 · 手动 1")
        compose.onNodeWithText("已选 2 / 3").assertExists()

        // The button label carries the number of selected regions.
        compose.onNodeWithText("应用打码（2 处）").performClick()
        waitForText("撤销")
        compose.onNodeWithText("保存到相册").assertExists()
        // Once applied, undo and save replace the apply button, and undo brings the apply button
        // back.
        compose.onNodeWithText("撤销").performClick()
        waitForText("应用打码（2 处）")

        compose.onNodeWithContentDescription("返回").performClick()
        waitForText("选择图片开始脱敏")
    }

    @Test
    fun toImageBoxMapsThroughTheLetterboxedFit() {
        val wide = Bitmap.createBitmap(500, 250, Bitmap.Config.ARGB_8888)
        // Scale 2, bars of 250 above and below.
        assertEquals(
            RegionBox(25f, 25f, 50f, 100f),
            toImageBox(Offset(100f, 300f), Offset(50f, 450f), Size(1000f, 1000f), wide),
        )
        val tall = Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888)
        // Scale 0.5, bars of 175 left and right.
        assertEquals(
            RegionBox(10f, 20f, 50f, 380f),
            toImageBox(Offset(200f, 190f), Offset(180f, 10f), Size(400f, 200f), tall),
        )
    }
}
