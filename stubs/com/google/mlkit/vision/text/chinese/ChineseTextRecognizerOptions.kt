// Stand-in for Google ML Kit's ChineseTextRecognizerOptions (ML Kit can't load on the JVM host here; see
// TextRecognizer.kt). Chinese recognition here means tesseract's chi_sim model, with eng beside it.
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor(internal val tesseractLanguages: String) {
    class Builder {
        fun build(): ChineseTextRecognizerOptions = ChineseTextRecognizerOptions("chi_sim+eng")
    }
}
