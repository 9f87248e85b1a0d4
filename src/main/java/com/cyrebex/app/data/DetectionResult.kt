package com.cyrebex.app.data

/**
 * What one detection found. [warning] tells the user when one of the two recognizers failed and
 * the other's result is all there is.
 */
data class DetectionResult(
    val regions: List<RedactionRegion>,
    val warning: String? = null
)
