// Stand-in for Google ML Kit's TextRecognition (ML Kit can't load on the JVM host here; see
// TextRecognizer.kt).
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions

object TextRecognition {
    @JvmStatic
    fun getClient(options: ChineseTextRecognizerOptions): TextRecognizer = TextRecognizer(options.tesseractLanguages)
}
