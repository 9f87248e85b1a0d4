// Stand-in for Google ML Kit's InputImage (ML Kit's recognizers are native Android libraries that need
// Play services and can't load on the JVM host here). It only carries the bitmap to the stand-in
// recognizers in this folder.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(internal val bitmap: Bitmap) {
    companion object {
        /** Only rotation 0 is supported: the recognizers here read the bitmap as it is. */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            require(rotationDegrees == 0) { "只支持 0 度旋转" }
            return InputImage(bitmap)
        }
    }
}
