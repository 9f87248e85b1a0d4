// Stand-in for Google ML Kit's barcode scanner. ML Kit's recognizers are native Android libraries that
// need Play services' start-up and can't load on the JVM host here, so this one hands the work to ZXing:
// it finds every QR code in the bitmap's pixels.
package com.google.mlkit.vision.barcode

import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ResultPoint
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import com.google.zxing.qrcode.detector.FinderPattern
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.roundToInt

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) {

    fun process(image: InputImage): Task<List<Barcode>> = try {
        Tasks.forResult(scan(image))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /** Nothing to release: ZXing holds no resources between calls. */
    fun close() {}

    private fun scan(image: InputImage): List<Barcode> {
        if (Barcode.FORMAT_QR_CODE !in options.formats) return emptyList()
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val binary = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        val results = try {
            QRCodeMultiReader().decodeMultiple(binary, mapOf(DecodeHintType.TRY_HARDER to true))
        } catch (e: NotFoundException) {
            return emptyList()
        }
        return results.mapNotNull { result -> result.resultPoints?.takeIf { it.size >= 3 }?.let(::toBarcode) }
    }

    /**
     * ZXing gives the centres of the three finder patterns (bottom-left, top-left, top-right). The
     * symbol's outer corners lie half a finder pattern (3.5 modules) further out along both axes.
     */
    private fun toBarcode(points: Array<ResultPoint>): Barcode {
        val (bottomLeft, topLeft, topRight) = points
        val module = points.take(3).map { (it as FinderPattern).estimatedModuleSize }.average().toFloat()
        val half = 3.5f * module
        val ux = topRight.x - topLeft.x
        val uy = topRight.y - topLeft.y
        val vx = bottomLeft.x - topLeft.x
        val vy = bottomLeft.y - topLeft.y
        val uLen = hypot(ux, uy)
        val vLen = hypot(vx, vy)
        // Unit steps of half a finder pattern along the top edge (u) and the left edge (v).
        val hx = ux / uLen * half
        val hy = uy / uLen * half
        val kx = vx / vLen * half
        val ky = vy / vLen * half
        val xs = floatArrayOf(
            topLeft.x - hx - kx, topRight.x + hx - kx,
            topRight.x + vx + hx + kx, bottomLeft.x - hx + kx,
        )
        val ys = floatArrayOf(
            topLeft.y - hy - ky, topRight.y + hy - ky,
            topRight.y + vy + hy + ky, bottomLeft.y - hy + ky,
        )
        val corners = Array(4) { Point(xs[it].roundToInt(), ys[it].roundToInt()) }
        val box = Rect(
            floor(xs.min()).toInt(), floor(ys.min()).toInt(),
            ceil(xs.max()).toInt(), ceil(ys.max()).toInt(),
        )
        return Barcode(box, corners)
    }
}
