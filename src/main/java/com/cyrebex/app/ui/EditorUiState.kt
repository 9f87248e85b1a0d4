package com.cyrebex.app.ui

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import com.cyrebex.app.data.RedactMode
import com.cyrebex.app.data.RedactionRegion
import com.cyrebex.app.data.RegionKind

/**
 * The whole UI state of the editor: the original image, the detected
 * regions, the current redaction output (as a bitmap) and some control
 * flags.
 */
data class EditorUiState(
    val bitmap: Bitmap? = null,
    val regions: List<RedactionRegion> = emptyList(),
    val loadingImage: Boolean = false,
    val detecting: Boolean = false,
    val applying: Boolean = false,
    /** The redacted result; null while nothing has been applied. */
    val appliedBitmap: Bitmap? = null,
    val mode: RedactMode = RedactMode.MOSAIC,
    val manualMode: Boolean = false,
    val saving: Boolean = false,
    val fatalError: String? = null,
    val warning: String? = null,
    val intensity: Float = 0.5f,
    val solidColor: Color = Color(0xFF111110),
) {
    /** The bitmap the user sees: after apply the output, otherwise the original. */
    val displayBitmap: Bitmap? get() = appliedBitmap ?: bitmap

    val isApplied: Boolean get() = appliedBitmap != null

    /**
     * Recomputed from regions on every read, so it never drifts from the list.
     */
    val selectedRegions: List<RedactionRegion> get() = regions.filter { it.selected }
    val selectedCount: Int get() = regions.count { it.selected }
    val qrCount: Int get() = regions.count { it.kind == RegionKind.QR_CODE }
    val textCount: Int get() = regions.count { it.kind == RegionKind.TEXT_LINE }
    val manualCount: Int get() = regions.count { it.kind == RegionKind.MANUAL }
    /**
     * Counts every region, selected or not.
     */
    val totalCount: Int get() = regions.size

    /**
     * True while any of the four operations runs.
     */
    val isBusy: Boolean get() = loadingImage || detecting || applying || saving
    /**
     * Apply is offered only with at least one selected region, nothing in progress and no output
     * yet, so it stays off until appliedBitmap is null again.
     */
    val canApply: Boolean get() = selectedCount > 0 && !isBusy && !isApplied
}
