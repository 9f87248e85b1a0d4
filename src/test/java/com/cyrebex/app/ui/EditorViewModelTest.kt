/*
 * Exercises EditorViewModel directly inside a Robolectric application. Each test writes a file
 * into the cache, calls open, then pumps the main looper with idleUntil until the state flags
 * report that the work is done. The cases cover a full load, detect, apply and save ending in one
 * MediaStore insert, a manual box drawn mid-detection keeping its own id, and a non-image file
 * ending in a fatal error.
 */
package com.cyrebex.app.ui

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyrebex.app.TestPhoto
import com.cyrebex.app.data.RegionBox
import com.cyrebex.app.data.RegionKind
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class EditorViewModelTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val model = EditorViewModel(app)

    /** Runs the main looper until [done] holds; the model's work hops between IO, Default and Main. */
    private fun idleUntil(done: () -> Boolean) {
        // After 60 s the check throws, with the current state in its message.
        val deadline = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out; state ${model.state}" }
            // idle runs only queued main-thread tasks; the sleep gives the IO and Default threads
            // time to post their results.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Writes the file through the callback, then returns its file URI; a reused name overwrites
     * the earlier file.
     */
    private fun file(name: String, write: (File) -> Unit): Uri =
        Uri.fromFile(File(app.cacheDir, name).also(write))

    private fun png(bitmap: Bitmap): Uri =
        file("photo.png") { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }

    @Test
    fun openLoadsTheImageAndDetectsThenApplyAndSavePutOneImageInTheGallery() {
        val photo = TestPhoto().bitmap
        val uri = png(photo)

        model.open(uri)
        // loadingImage is already set when open returns, before any looper idling.
        assertTrue(model.state.toString(), model.state.loadingImage)
        idleUntil { !model.state.isBusy }
        val bitmap = checkNotNull(model.state.bitmap) { model.state.fatalError.toString() }
        // sameAs compares pixels, which the lossless PNG round trip keeps equal.
        assertTrue(photo.sameAs(bitmap))
        assertEquals(Bitmap.Config.ARGB_8888, bitmap.config)
        assertNull(model.state.fatalError)
        assertEquals(listOf(RegionKind.QR_CODE, RegionKind.TEXT_LINE), model.state.regions.map { it.kind })

        model.applyRedaction()
        idleUntil { model.state.isApplied }
        model.save()
        idleUntil { !model.state.saving }

        // The shadow resolver records every insert, so exactly one entry means save wrote one
        // image.
        val inserts = shadowOf(app.contentResolver).insertStatements
        assertEquals(1, inserts.size)
        assertEquals(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), inserts[0].uri)
        assertEquals("Pictures/DAMA-A", inserts[0].contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        // Two events are read, and the save message is expected second.
        val events = runBlocking { List(2) { model.events.first() } }
        assertEquals(EditorEvent.Message("已保存到相册 Pictures/DAMA-A"), events[1])
    }

    @Test
    fun aBoxDrawnWhileDetectionRunsIsKeptWithAnIdOfItsOwn() {
        model.open(png(TestPhoto().bitmap))
        idleUntil { model.state.bitmap != null }
        // The bitmap is shown while detection still runs, so the manual box below arrives
        // mid-detection.
        assertTrue(model.state.detecting)
        model.toggleManualMode()
        model.addManualRegion(RegionBox(600f, 40f, 760f, 200f))
        idleUntil { !model.state.isBusy }

        val regions = model.state.regions
        assertEquals(listOf(RegionKind.QR_CODE, RegionKind.TEXT_LINE, RegionKind.MANUAL), regions.map { it.kind })
        // Three distinct ids mean the detected regions did not reuse the manual region's id.
        assertEquals(3, regions.map { it.id }.distinct().size)
    }

    @Test
    fun openOfAFileThatIsNotAnImageEndsInAFatalError() {
        // The .png name does not make the text content decodable.
        val uri = file("notes.png") { it.writeText("not an image") }

        model.open(uri)
        idleUntil { !model.state.isBusy }

        assertNull(model.state.bitmap)
        assertTrue(model.state.fatalError!!.isNotBlank())
    }
}
