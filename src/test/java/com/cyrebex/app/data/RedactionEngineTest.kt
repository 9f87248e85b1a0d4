package com.cyrebex.app.data

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyrebex.app.TestPhoto
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RedactionEngineTest {

    private val engine = RedactionEngine()

    private fun RegionBox.covers(rect: Rect, slack: Float = 2f) =
        left <= rect.left + slack && top <= rect.top + slack && right >= rect.right - slack && bottom >= rect.bottom - slack

    @Test
    fun detectFindsTheWholeQrCodeAndTheTextLineWithIdsFromStartId() = runBlocking {
        val photo = TestPhoto()
        val qr = photo.qr
        val text = photo.text

        val result = engine.detect(photo.bitmap, startId = 5)

        assertEquals(listOf(RegionKind.QR_CODE, RegionKind.TEXT_LINE), result.regions.map { it.kind })
        assertEquals(listOf(5L, 6L), result.regions.map { it.id })
        assertTrue(result.regions.all { it.selected })
        val qrBox = result.regions[0].box
        assertTrue("$qrBox should cover $qr", qrBox.covers(qr))
        assertTrue("$qrBox should hug $qr", qrBox.width < qr.width() + 30 && qrBox.height < qr.height() + 30)
        val textBox = result.regions[1].box
        assertTrue("$textBox should cover $text", textBox.covers(text, slack = 4f))
        assertTrue("$textBox should stay on the text", textBox.left > qr.right && textBox.height < 100)
        assertEquals(null, result.warning)
    }

    /** Grey noise, so that both averaging (blur) and sampling (mosaic) change most pixels. */
    private fun noise(): Bitmap {
        val bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)
        for (y in 0 until 120) for (x in 0 until 120) {
            val v = (x * 73 + y * 151 + x * y * 7) % 256
            bitmap.setPixel(x, y, Color.rgb(v, v, v))
        }
        return bitmap
    }

    @Test
    fun renderChangesPixelsInsideSelectedRegionsOnlyInEveryMode() {
        val source = noise()
        val region = RedactionRegion(1, RegionBox(30f, 30f, 90f, 90f), RegionKind.TEXT_LINE)
        for (mode in RedactMode.values()) {
            val out = engine.render(source, listOf(region), mode, intensity = 0.5f, solidColor = Color.RED)
            assertNotSame(source, out)
            val inside = (40 until 80).count { out.getPixel(it, 60) != source.getPixel(it, 60) }
            assertTrue("$mode changes the inside", inside > 20)
            // The box is widened by 2 px before drawing; beyond that nothing moves.
            for (y in 0 until 120) for (x in 0 until 120) {
                if (x < 27 || x > 92 || y < 27 || y > 92) {
                    assertEquals("$mode at $x,$y", source.getPixel(x, y), out.getPixel(x, y))
                }
            }
            if (mode == RedactMode.SOLID) assertEquals(Color.RED, out.getPixel(60, 60))
        }
        assertNotSame(source, engine.render(source, emptyList(), RedactMode.MOSAIC))
    }
}
