// Stand-in for Google ML Kit's BarcodeScannerOptions (ML Kit can't load on the JVM host here; see
// BarcodeScanner.kt).
package com.google.mlkit.vision.barcode

class BarcodeScannerOptions private constructor(internal val formats: Set<Int>) {
    class Builder {
        private var formats = emptySet<Int>()

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder = apply {
            formats = setOf(format) + moreFormats.toSet()
        }

        fun build(): BarcodeScannerOptions = BarcodeScannerOptions(formats)
    }
}
