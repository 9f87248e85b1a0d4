// Stand-in for Google ML Kit's Barcode (ML Kit can't load on the JVM host here; see BarcodeScanner.kt).
package com.google.mlkit.vision.barcode.common

import android.graphics.Point
import android.graphics.Rect

/** One QR code found in the image: its four outer corners (clockwise from top-left) and the box around them. */
class Barcode(
    val boundingBox: Rect?,
    val cornerPoints: Array<Point>?,
) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
