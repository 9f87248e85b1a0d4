// Stand-in for Google ML Kit's Text result (ML Kit can't load on the JVM host here; see TextRecognizer.kt).
package com.google.mlkit.vision.text

import android.graphics.Rect

/** Recognized text: blocks of lines, each line with its box in image pixels. */
class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)

    class Line(val text: String, val boundingBox: Rect?)
}
