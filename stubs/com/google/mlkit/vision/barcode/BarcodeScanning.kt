// Stand-in for Google ML Kit's BarcodeScanning (ML Kit can't load on the JVM host here; see
// BarcodeScanner.kt).
package com.google.mlkit.vision.barcode

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner(options)
}
