package com.cyrebex.app.data

/**
 * One region to hide, in bitmap pixel coordinates. Detected regions start selected, so a single
 * apply hides everything found.
 */
data class RedactionRegion(
    val id: Long,
    val box: RegionBox,
    val kind: RegionKind,
    val selected: Boolean = true
)
