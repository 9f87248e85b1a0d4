/*
 * Holds an axis-aligned rectangle by its four edges and computes size, center and area on each
 * access. clampedTo first normalizes so the edges are in order, then clips them to the image and
 * rejects slivers. iou combines intersectionArea and area to score how much two boxes overlap.
 */
package com.cyrebex.app.data

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

data class RegionBox(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top
    /**
     * A negative width or height counts as zero, so an inverted box has area 0 instead of a
     * negative value.
     */
    val area: Float get() = max(0f, width) * max(0f, height)
    val centerX: Float get() = (left + right) / 2f
    val centerY: Float get() = (top + bottom) / 2f

    fun normalized(): RegionBox = RegionBox(
        min(left, right),
        min(top, bottom),
        max(left, right),
        max(top, bottom)
    )

    // Boxes narrower or shorter than one pixel after clamping collapse to EMPTY.
    fun clampedTo(imageWidth: Int, imageHeight: Int): RegionBox {
        if (imageWidth <= 0 || imageHeight <= 0) return EMPTY
        val box = normalized()
        val l = box.left.coerceIn(0f, imageWidth.toFloat())
        val t = box.top.coerceIn(0f, imageHeight.toFloat())
        val r = box.right.coerceIn(0f, imageWidth.toFloat())
        val b = box.bottom.coerceIn(0f, imageHeight.toFloat())
        // Example: on a 100x50 image, a box spanning x -10 to 0.5 clamps to 0..0.5, which is 0.5
        // wide, so EMPTY is returned.
        if (r - l < 1f || b - t < 1f) return EMPTY
        return RegionBox(l, t, r, b)
    }

    fun expandedBy(px: Float): RegionBox =
        RegionBox(left - px, top - px, right + px, bottom + px)

    fun contains(x: Float, y: Float): Boolean =
        x >= left && x <= right && y >= top && y <= bottom

    fun union(other: RegionBox): RegionBox = RegionBox(
        min(left, other.left),
        min(top, other.top),
        max(right, other.right),
        max(bottom, other.bottom)
    )

    fun intersectionArea(other: RegionBox): Float {
        val iw = min(right, other.right) - max(left, other.left)
        val ih = min(bottom, other.bottom) - max(top, other.top)
        // Boxes that only touch or are apart give a zero or negative extent and fall through to 0.
        if (iw > 0f && ih > 0f) return iw * ih
        return 0f
    }

    fun iou(other: RegionBox): Float {
        val inter = intersectionArea(other)
        // Inclusion-exclusion: two 10x10 boxes sharing a 5x10 strip give 50 / 150 ≈ 0.33, and two
        // zero-area boxes hit the guard instead of dividing by zero.
        val uni = area + other.area - inter
        if (uni <= 0f) return 0f
        return inter / uni
    }

    fun sameAs(other: RegionBox, tolerance: Float = 1f): Boolean {
        return abs(left - other.left) <= tolerance && abs(top - other.top) <= tolerance &&
            abs(right - other.right) <= tolerance && abs(bottom - other.bottom) <= tolerance
    }

    companion object {
        val EMPTY = RegionBox(0f, 0f, 0f, 0f)
    }
}
