package com.cyrebex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** A white 800x500 photo with a QR code (no quiet zone) at [qr] and a line of large dark text at [text]. */
class TestPhoto {
    val qr = Rect(60, 60, 300, 300)
    val text = Rect()
    val bitmap: Bitmap = Bitmap.createBitmap(800, 500, Bitmap.Config.ARGB_8888)

    init {
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        val matrix = QRCodeWriter().encode(
            "https://example.com/order/20261216", BarcodeFormat.QR_CODE, qr.width(), qr.height(),
            mapOf(EncodeHintType.MARGIN to 0),
        )
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            if (matrix[x, y]) bitmap.setPixel(qr.left + x, qr.top + y, Color.BLACK)
        }
        val paint = Paint().apply { color = Color.BLACK; textSize = 48f; isAntiAlias = true }
        canvas.drawText(LINE, 380f, 400f, paint)
        paint.getTextBounds(LINE, 0, LINE.length, text)
        text.offset(380, 400)
    }

    private companion object {
        const val LINE = "HELLO 2026"
    }
}
