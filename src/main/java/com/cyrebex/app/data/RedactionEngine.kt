/*
 * Finds the parts of a bitmap that hold QR codes or lines of text, using ML Kit's barcode scanner
 * and its Chinese-script text recognizer, and paints blur, mosaic or solid fills over chosen
 * regions. detect runs both recognizers on one image at the same time, pads and merges their
 * boxes, and drops duplicates and text that sits inside a QR code. It then numbers the remaining
 * regions from startId. render draws over a list of regions, including MANUAL ones, on a mutable
 * copy, so the caller's bitmap is left unchanged. The two ML Kit clients are created on first use
 * and kept in fields; close releases them and clears the fields, so a later detect builds new
 * ones.
 */
package com.cyrebex.app.data

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.tasks.await

class RedactionEngine {

    /**
     * Cached recognizer client, built by recognizer() on first use and set back to null by close.
     */
    private var textRecognizer: TextRecognizer? = null

    /**
     * Cached QR-only scanner, built by scanner() on first use and set back to null by close.
     */
    private var barcodeScanner: BarcodeScanner? = null

    /**
     * Returns the cached scanner, or builds one limited to QR codes and stores it, so repeated
     * detect calls reuse one client.
     */
    private fun scanner(): BarcodeScanner = barcodeScanner ?: run {
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
        BarcodeScanning.getClient(options).also { barcodeScanner = it }
    }

    /**
     * Returns the cached text recognizer, or builds one with the Chinese-script options and stores
     * it in the field.
     */
    private fun recognizer(): TextRecognizer = textRecognizer ?: run {
        val options = ChineseTextRecognizerOptions.Builder().build()
        TextRecognition.getClient(options).also { textRecognizer = it }
    }

    /**
     * startId lets new region ids follow on from regions the caller already holds: with startId 5
     * and three kept regions the ids are 5, 6 and 7. coroutineScope ties both recognizer tasks to
     * this call, so cancelling the caller cancels them too.
     */
    suspend fun detect(bitmap: Bitmap, startId: Long = 1): DetectionResult = coroutineScope {
        // Rotation 0 means the bitmap is read as already upright; all boxes returned below are in
        // the bitmap's own pixel coordinates.
        val image = InputImage.fromBitmap(bitmap, 0)
        val scanner = scanner()
        val recognizer = recognizer()
        // Run both recognizers concurrently. Each call is wrapped in runCatching
        // so that one failing recognizer keeps the other's result; detection
        // only fails when both sides fail.
        val barcodeTask = async(Dispatchers.Default) {
            runCatching { scanner.process(image).await() }
        }
        val textTask = async(Dispatchers.Default) {
            runCatching { recognizer.process(image).await() }
        }
        val barcodeResult = barcodeTask.await()
        val textResult = textTask.await()

        // When both sides fail, the barcode error is thrown in preference to the text error.
        if (barcodeResult.isFailure && textResult.isFailure) {
            // Both paths failed -- nothing useful to return; surface a single error.
            throw barcodeResult.exceptionOrNull()
                ?: textResult.exceptionOrNull()
                ?: IllegalStateException("识别失败")
        }

        val width = bitmap.width
        val height = bitmap.height
        val minDim = minOf(width, height).toFloat()
        // Padding grows with the shorter side and has a floor: a 1000x2000 image gives qrPad 12
        // and textPad 6, while a 400-pixel side gives 6 and 4. QR boxes get more margin than text.
        val qrPad = maxOf(6f, minDim * 0.012f)
        val textPad = maxOf(4f, minDim * 0.006f)

        // Collect all raw candidates with kind + padded bounds
        data class Candidate(val box: RegionBox, val kind: RegionKind)

        val candidates = mutableListOf<Candidate>()

        barcodeResult.getOrNull()?.forEach { barcode ->
            barcode.boundingBox?.let { bb ->
                val box = RegionBox(
                    left = bb.left.toFloat(),
                    top = bb.top.toFloat(),
                    right = bb.right.toFloat(),
                    bottom = bb.bottom.toFloat(),
                ).expandedBy(qrPad)
                // QR boxes are padded before clamping, so the padding may reach past the image
                // edge until clampedTo runs in the keep loop.
                candidates += Candidate(box, RegionKind.QR_CODE)
            } ?: run {
                // Fallback for a barcode with no bounding box: the box is built from the min and
                // max of its corner points.
                barcode.cornerPoints?.takeIf { it.isNotEmpty() }?.let { corners ->
                    val xs = corners.map { it.x.toFloat() }
                    val ys = corners.map { it.y.toFloat() }
                    val box = RegionBox(xs.min(), ys.min(), xs.max(), ys.max()).expandedBy(qrPad)
                    candidates += Candidate(box, RegionKind.QR_CODE)
                }
            }
        }

        textResult.getOrNull()?.textBlocks?.forEach { block ->
            data class LineEntry(val box: RegionBox, val text: String, val origH: Float)
            val lines = mutableListOf<LineEntry>()
            for (line in block.lines) {
                val lb = line.boundingBox ?: continue
                val text = line.text.trim()
                if (text.isEmpty()) continue
                // Lines narrower than 20 px or shorter than 12 px are dropped as noise, and so is
                // a single character narrower than 24 px.
                if (lb.width() < 20 || lb.height() < 12) continue
                if (text.length == 1 && lb.width() < 24) continue
                lines += LineEntry(
                    box = RegionBox(
                        left = lb.left.toFloat(),
                        top = lb.top.toFloat(),
                        right = lb.right.toFloat(),
                        bottom = lb.bottom.toFloat(),
                    ),
                    text = text,
                    origH = lb.height().toFloat(),
                )
            }
            if (lines.isEmpty()) return@forEach
            // Sorting by top lets the merge below walk down the block and compare each line only
            // with the group directly above it.
            if (lines.size > 1) lines.sortBy { it.box.top }

            // Merge vertically close, horizontally overlapping lines into groups
            val merged = mutableListOf<RegionBox>()
            var cur = lines[0].box
            var curH = lines[0].origH
            for (i in 1 until lines.size) {
                val next = lines[i]
                // A line joins the current group when its gap below the group is under 1.5 times
                // the group's line height and its horizontal overlap is over 30% of the narrower
                // width. Example: curH 20 gives maxGap 30; a 200-wide group and a 100-wide line
                // sharing 80 px give hOv 0.8, so a 10 px gap merges them.
                val vGap = next.box.top - cur.bottom
                val maxGap = 1.5f * curH
                val lo = maxOf(cur.left, next.box.left)
                val ro = minOf(cur.right, next.box.right)
                val overlap = maxOf(0f, ro - lo)
                val minW = minOf(cur.width, next.box.width)
                // A zero-width box gives hOv 0, so it never merges.
                val hOv = if (minW > 0f) overlap / minW else 0f
                if (vGap < maxGap && hOv > 0.3f) {
                    cur = cur.union(next.box)
                    // The group height is a running average, so later lines weigh more than early
                    // ones, and the gap limit follows typical line height instead of the growing
                    // union.
                    curH = (curH + next.origH) / 2f
                } else {
                    merged += cur
                    cur = next.box
                    curH = next.origH
                }
            }
            // The last open group is flushed here because the loop only flushes a group when a new
            // one starts.
            merged += cur

            merged.forEach { regionBox ->
                candidates += Candidate(
                    box = regionBox.expandedBy(textPad),
                    kind = RegionKind.TEXT_LINE,
                )
            }
        }

        // Sort: QR/barcode first, then text
        candidates.sortWith(
            compareBy<Candidate> { if (it.kind == RegionKind.QR_CODE) 0 else 1 }
                .thenBy { it.box.top }
                .thenBy { it.box.left }
        )

        // Built from every QR candidate before the duplicate check, so text is tested against QR
        // boxes that were themselves dropped as duplicates too.
        val qrBoxes = candidates.filter { it.kind == RegionKind.QR_CODE }.map { it.box }

        val kept = mutableListOf<Pair<RegionBox, RegionKind>>()
        var textCount = 0

        // Candidates arrive QR first and then top-to-bottom, so every QR box is handled before any
        // text, and the text cap keeps the topmost lines.
        for ((rawBox, kind) in candidates) {
            val box = rawBox.clampedTo(width, height)
            if (box == RegionBox.EMPTY) continue

            if (kind == RegionKind.QR_CODE) {
                // A QR box is dropped when its intersection-over-union with a QR box already kept
                // exceeds 0.65.
                val dup = kept.any { (kb, k) -> k == RegionKind.QR_CODE && kb.iou(box) > 0.65f }
                if (dup) continue
                kept += box to kind
                continue
            }

            // Once MAX_TEXT_LINES text regions are kept, later text candidates are skipped, while
            // QR candidates still reach their branch above.
            if (textCount >= MAX_TEXT_LINES) continue

            // Text is dropped when more than 55% of its own area lies inside any one clamped QR
            // box, so labels printed over a code are not redacted twice.
            val overlapsQr = qrBoxes.any { it.clampedTo(width, height).intersectionArea(box) / box.area > 0.55f }
            if (overlapsQr) continue

            // The text threshold of 0.82 is stricter than the QR threshold, so only near-identical
            // text boxes count as duplicates.
            val dup = kept.any { (kb, k) -> k == RegionKind.TEXT_LINE && kb.iou(box) > 0.82f }
            if (dup) continue

            kept += box to kind
            textCount++
        }

        // Re-sorts on the clamped boxes, so ids are given in QR-first, top-to-bottom,
        // left-to-right order of the final boxes.
        val sorted = kept.sortedWith(
            compareBy<Pair<RegionBox, RegionKind>> { if (it.second == RegionKind.QR_CODE) 0 else 1 }
                .thenBy { it.first.top }
                .thenBy { it.first.left }
        )

        var id = startId
        val regions = sorted.map { (box, kind) -> RedactionRegion(id = id++, box = box, kind = kind) }

        // Build a user-facing message describing which half (if any) of the
        // dual recognition pipeline failed but the other path succeeded.
        val message = when {
            // The barcode side is checked first; the case where both sides failed never gets here
            // because it threw above.
            barcodeResult.isFailure -> "二维码识别不可用，已尝试识别文字"
            textResult.isFailure -> "文字识别不可用，已尝试识别二维码"
            else -> null
        }
        DetectionResult(regions = regions, warning = message)
    }

    /**
     * Renders redactions onto [source] according to [mode] and [intensity]:
     * - BLUR: fast box-blur approximation (3 passes) with radius scaled by intensity.
     * - MOSAIC: downscale-then-enlarge pixelation with block size scaled by intensity.
     * - SOLID: rect fill with the given [solidColor].
     * QR code and manual regions receive a stronger effect.
     */
    fun render(
        source: Bitmap,
        regions: List<RedactionRegion>,
        mode: RedactMode,
        intensity: Float = 0.5f,
        solidColor: Int = Color.rgb(16, 16, 16),
    ): Bitmap {
        // Always works on a mutable ARGB_8888 copy, even when regions is empty, so the result can
        // be drawn on without touching source.
        val output = source.copy(Bitmap.Config.ARGB_8888, true) ?: error("无法创建图片副本")
        if (regions.isEmpty()) return output

        val canvas = Canvas(output)
        val minDim = minOf(source.width, source.height).toFloat()
        // Intensity is clamped to 0..1 and mapped to a strength of 0.35..2.0; intensity 0.5 gives
        // 1.175. On a 1050-pixel short side baseBlock is max(9, 10) * 1.175 = 11.75 px.
        val strong = lerp(0.35f, 2.0f, intensity.coerceIn(0f, 1f))
        val baseBlock = maxOf(9f, minDim / 105f) * strong

        // QR regions go last, so their effect is drawn on top of any text region they overlap.
        regions
            .sortedBy { if (it.kind == RegionKind.QR_CODE) 1 else 0 }
            .forEach { region ->
                val box = region.box
                    .expandedBy(2f)
                    .clampedTo(source.width, source.height)
                // Each region is widened by 2 px and then clamped; a box with nothing left inside
                // the image is skipped.
                if (box == RegionBox.EMPTY) return@forEach

                val isQrOrManual = region.kind == RegionKind.QR_CODE || region.kind == RegionKind.MANUAL
                // Left and top are floored and right and bottom are rounded, with right and bottom
                // at least one pixel past left and top, so the rect always covers the box.
                val left = floor(box.left).toInt().coerceIn(0, source.width - 1)
                val top = floor(box.top).toInt().coerceIn(0, source.height - 1)
                val right = box.right.roundToInt().coerceIn(left + 1, source.width)
                val bottom = box.bottom.roundToInt().coerceIn(top + 1, source.height)
                val w = right - left
                val h = bottom - top
                if (w <= 0 || h <= 0) return@forEach

                val rect = Rect(left, top, right, bottom)

                when (mode) {
                    RedactMode.MOSAIC -> {
                        // Pixels are read from source, not output, so where regions overlap, each
                        // one samples the original image and the later draw replaces the earlier
                        // one.
                        val sub = Bitmap.createBitmap(source, left, top, w, h)
                        try {
                            // QR and manual regions use a block of at least a sixth of their
                            // shorter side. Example: a 120x60 text region with block 11.75 is
                            // reduced to 10x5 pixels.
                            val block = if (isQrOrManual) maxOf(baseBlock, minOf(w, h) / 6f) else baseBlock
                            val scaledW = maxOf(1, (w / block).roundToInt())
                            val scaledH = maxOf(1, (h / block).roundToInt())
                            val small = Bitmap.createScaledBitmap(sub, scaledW, scaledH, false)
                            // With filtering and anti-aliasing off, the small bitmap is enlarged
                            // into hard square blocks, not a smooth gradient.
                            val paint = Paint().apply { isFilterBitmap = false; isAntiAlias = false }
                            canvas.drawBitmap(small, null, rect, paint)
                            // The identity checks stop recycle from freeing a bitmap that is still
                            // in use when a platform call hands back its input.
                            if (small !== sub && small !== source) small.recycle()
                        } finally {
                            if (sub !== source) sub.recycle()
                        }
                    }

                    RedactMode.BLUR -> {
                        val sub = Bitmap.createBitmap(source, left, top, w, h)
                        try {
                            // The radius runs from 4 to 50 with intensity; QR and manual regions
                            // get 1.6 times that, capped at 80. Intensity 0.5 gives 27, or 43 for
                            // a QR code.
                            var radius = lerp(4f, 50f, intensity.coerceIn(0f, 1f)).roundToInt()
                            if (isQrOrManual) radius = (radius * 1.6f).roundToInt().coerceIn(radius, 80)
                            radius = radius.coerceAtLeast(2)

                            // Downsample for large regions to keep the blur pass fast.
                            val targetMax = 320
                            // Regions larger than 320 px on a side are scaled down first and the
                            // radius is scaled to match. An 800x400 region with radius 43 becomes
                            // 320x160 with radius 17.
                            val scaleFactor = if (w <= targetMax && h <= targetMax) 1f
                            else targetMax.toFloat() / maxOf(w, h)
                            val sw = maxOf(1, (w * scaleFactor).roundToInt())
                            val sh = maxOf(1, (h * scaleFactor).roundToInt())
                            val blurRadius = maxOf(2, (radius * scaleFactor).roundToInt())

                            val small = if (scaleFactor < 1f) Bitmap.createScaledBitmap(sub, sw, sh, true) else sub
                            val blurred = gaussianBlur(small, blurRadius)
                            // The filter flag smooths the upscale of a downsampled blur back to
                            // full region size.
                            canvas.drawBitmap(blurred, null, rect, Paint(Paint.FILTER_BITMAP_FLAG))
                            if (blurred !== small) blurred.recycle()
                            if (small !== sub) small.recycle()
                        } finally {
                            if (sub !== source) sub.recycle()
                        }
                    }

                    RedactMode.SOLID -> {
                        val paint = Paint().apply { color = solidColor }
                        canvas.drawRect(rect, paint)
                    }
                }
            }

        return output
    }

    /**
     * Close errors are swallowed so both clients are always released, and the fields are cleared
     * so the next detect builds new clients.
     */
    fun close() {
        barcodeScanner?.let { runCatching { it.close() } }
        textRecognizer?.let { runCatching { it.close() } }
        barcodeScanner = null
        textRecognizer = null
    }

    /**
     * Fast Gaussian blur approximation via 3-pass box blur; the cost per pixel
     * does not depend on the radius.
     */
    private fun gaussianBlur(src: Bitmap, radius: Int): Bitmap {
        val w = src.width
        val h = src.height
        // Pixels are held row-major with stride w. Each pass blurs horizontally into temp and then
        // vertically back into pixels, so after three passes the result is in pixels.
        val pixels = IntArray(w * h)
        src.getPixels(pixels, 0, w, 0, 0, w, h)
        val temp = IntArray(w * h)
        repeat(3) {
            boxBlurH(pixels, temp, w, h, radius)
            boxBlurV(temp, pixels, w, h, radius)
        }
        // Uses ARGB_8888 when the source reports no config.
        val out = Bitmap.createBitmap(w, h, src.config ?: Bitmap.Config.ARGB_8888)
        out.setPixels(pixels, 0, w, 0, 0, w, h)
        return out
    }

    /**
     * Sliding-window mean along each row. Indexes past either end are clamped, so edge pixels are
     * repeated. The window sum is updated by adding the pixel entering on the right and removing
     * the one leaving on the left. Output alpha is forced to opaque.
     */
    private fun boxBlurH(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int) {
        // Window width: radius 2 averages 5 pixels.
        val div = r * 2 + 1
        for (y in 0 until h) {
            var ri = 0; var gi = 0; var bi = 0
            val yw = y * w
            for (x in -r..r) {
                val p = src[yw + x.coerceIn(0, w - 1)]
                ri += (p shr 16) and 0xFF; gi += (p shr 8) and 0xFF; bi += p and 0xFF
            }
            for (x in 0 until w) {
                dst[yw + x] = (0xFF shl 24) or ((ri / div) shl 16) or ((gi / div) shl 8) or (bi / div)
                val pIn = src[yw + (x + r + 1).coerceIn(0, w - 1)]
                val pOut = src[yw + (x - r).coerceIn(0, w - 1)]
                ri += ((pIn shr 16) and 0xFF) - ((pOut shr 16) and 0xFF)
                gi += ((pIn shr 8) and 0xFF) - ((pOut shr 8) and 0xFF)
                bi += (pIn and 0xFF) - (pOut and 0xFF)
            }
        }
    }

    /**
     * Same sliding-window mean as boxBlurH, run down each column with a row stride of w. Rows past
     * the top or bottom are clamped to the edge rows.
     */
    private fun boxBlurV(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int) {
        val div = r * 2 + 1
        for (x in 0 until w) {
            var ri = 0; var gi = 0; var bi = 0
            for (y in -r..r) {
                val p = src[y.coerceIn(0, h - 1) * w + x]
                ri += (p shr 16) and 0xFF; gi += (p shr 8) and 0xFF; bi += p and 0xFF
            }
            for (y in 0 until h) {
                dst[y * w + x] = (0xFF shl 24) or ((ri / div) shl 16) or ((gi / div) shl 8) or (bi / div)
                val pIn = src[(y + r + 1).coerceIn(0, h - 1) * w + x]
                val pOut = src[(y - r).coerceIn(0, h - 1) * w + x]
                ri += ((pIn shr 16) and 0xFF) - ((pOut shr 16) and 0xFF)
                gi += ((pIn shr 8) and 0xFF) - ((pOut shr 8) and 0xFF)
                bi += (pIn and 0xFF) - (pOut and 0xFF)
            }
        }
    }

    /**
     * Linear interpolation: t 0 gives a, t 1 gives b, and t 0.5 gives their midpoint.
     */
    private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    private companion object {
        /** Upper bound on the number of text-line regions kept per detection. */
        const val MAX_TEXT_LINES = 180
    }
}
