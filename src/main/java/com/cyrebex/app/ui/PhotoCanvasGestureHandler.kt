/*
 * Turns a drag on the photo canvas into a manually added region. The two shared states hold the
 * drag's start point and current point. They are set on start, the end point moves on each drag
 * event, and both are cleared on end or cancel. On end, the points go through toImageBox and the
 * result is kept only if it is at least 8 wide and 8 tall.
 */
package com.cyrebex.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.cyrebex.app.data.RegionBox

internal class PhotoCanvasGestureHandler(
    private val dragStart: MutableState<Offset?>,
    private val dragEnd: MutableState<Offset?>,
    private val bitmap: Bitmap,
    private val haptic: HapticFeedback,
    private val onAddManualRegion: (RegionBox) -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { offset ->
                dragStart.value = offset
                dragEnd.value = offset
            },
            onDragEnd = {
                val start = dragStart.value
                val end = dragEnd.value
                dragStart.value = null
                dragEnd.value = null
                if (start != null && end != null) {
                    // The pointer area's size in pixels, passed with the bitmap to toImageBox.
                    val canvasSize = Size(size.width.toFloat(), size.height.toFloat())
                    val imageBox = toImageBox(start, end, canvasSize, bitmap)
                    // Smaller drags are dropped silently, with no haptic and no callback.
                    if (imageBox.width >= 8f && imageBox.height >= 8f) {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onAddManualRegion(imageBox)
                    }
                }
            },
            onDragCancel = {
                dragStart.value = null
                dragEnd.value = null
            },
            onDrag = { change, _ ->
                change.consume()
                dragEnd.value = change.position
            }
        )
    }
}
