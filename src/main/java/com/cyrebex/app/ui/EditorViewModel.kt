/*
 * Drives a Compose photo-redaction editor: it loads an image, runs automatic region detection,
 * lets the user select, add and style regions, renders a redacted copy and saves it to the
 * gallery. The whole screen state lives in one immutable snapshot that each action replaces with a
 * modified copy, while one-shot messages and failures go out through a buffered event channel.
 * Loading, detection, rendering and saving each run in a tracked coroutine job, so a newer action
 * can cancel an older one. After suspending, the detection and render paths check by reference
 * that the source bitmap is still current before writing their results.
 */
package com.cyrebex.app.ui

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cyrebex.app.data.ImageLoader
import com.cyrebex.app.data.ImageSaver
import com.cyrebex.app.data.RedactMode
import com.cyrebex.app.data.RedactionEngine
import com.cyrebex.app.data.RedactionRegion
import com.cyrebex.app.data.RegionBox
import com.cyrebex.app.data.RegionKind
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditorViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Compose observes this single snapshot. Only this class replaces it, and it always does so
     * through copy, so readers never see a half-updated state.
     */
    var state by mutableStateOf(EditorUiState())
        private set

    private val engine = RedactionEngine()

    /**
     * Id for the next region. It starts at 1 after open or reset, is taken with post-increment for
     * manual boxes, and is raised past detected ids so ids stay unique.
     */
    private var nextId: Long = 1L
    /**
     * Handles to the running jobs, kept so a repeated or superseding action can cancel the stale
     * one.
     */
    private var loadJob: Job? = null
    private var applyJob: Job? = null
    private var saveJob: Job? = null

    /**
     * With a buffered channel, send does not suspend until the buffer is full. receiveAsFlow hands
     * each event to only one collector.
     */
    private val _events = Channel<EditorEvent>(Channel.BUFFERED)
    val events: Flow<EditorEvent> = _events.receiveAsFlow()

    /** 选图（或更换原图）时调用：相同 Uri 反复选中会重置为干净状态，再次触发检测。 */
    fun open(uri: Uri) {
        // Cancels all three jobs so a stale load, render or save cannot write into the fresh state
        // set just below.
        loadJob?.cancel()
        applyJob?.cancel()
        saveJob?.cancel()
        nextId = 1L
        state = EditorUiState(loadingImage = true)
        loadJob = viewModelScope.launch {
            try {
                val bitmap = withContext(Dispatchers.IO) {
                    ImageLoader.load(getApplication(), uri)
                }
                // If open or reset ran while the file was decoding, this throws before the
                // outdated bitmap is stored.
                ensureActive()
                state = state.copy(bitmap = bitmap, loadingImage = false, detecting = true)
                runDetection(bitmap)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                state = state.copy(
                    loadingImage = false,
                    detecting = false,
                    fatalError = e.message?.ifBlank { "图片加载失败" } ?: "图片加载失败",
                )
            }
        }
    }

    /** 清空已打码预览与提示，重新跑一次检测。 */
    fun retryDetection() {
        val bitmap = state.bitmap ?: return
        // Prevents a second detection from overlapping a running detection or render.
        if (state.detecting || state.applying) return
        applyJob?.cancel()
        state = state.copy(
            appliedBitmap = null,
            detecting = true,
            manualMode = false,
            warning = null,
        )
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                runDetection(bitmap)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // A detection failure only sets a warning. The bitmap stays loaded, so the user
                // can still draw manual boxes.
                state = state.copy(
                    detecting = false,
                    warning = "自动识别失败，可在图片上手动框选",
                )
            }
        }
    }

    private suspend fun runDetection(bitmap: Bitmap) {
        // Captured before the suspend, because manual boxes drawn during detection advance nextId
        // in the meantime.
        val startId = nextId
        val result = withContext(Dispatchers.Default) {
            engine.detect(bitmap, startId = startId)
        }
        if (state.bitmap !== bitmap) return // 期间换了图，丢弃过期结果
        // 保留用户已画的手动框选（含检测期间新画的），只替换自动检测区域。
        val manualKept = state.regions.filter { it.kind == RegionKind.MANUAL }
        // 检测期间新画的框已占用 startId 起的编号，检测结果顺延在其后。
        val shift = nextId - startId
        val regions = result.regions.map { it.copy(id = it.id + shift) } + manualKept
        // When there are no regions at all, the fallback nextId - 1 leaves nextId unchanged on the
        // next line.
        val maxId = regions.maxOfOrNull { it.id } ?: (nextId - 1)
        nextId = maxOf(nextId, maxId + 1)
        val warning = if (manualKept.isEmpty()) {
            result.warning
        } else {
            listOfNotNull(result.warning, "手动框选已保留").joinToString("；")
        }
        state = state.copy(
            detecting = false,
            regions = regions,
            warning = warning,
        )
    }

    fun toggleRegion(id: Long) {
        // Selection is frozen while a render result exists, is being produced, or detection is
        // running. undoRedaction unlocks it.
        if (state.isApplied || state.applying || state.detecting) return
        val regions = state.regions.map {
            if (it.id == id) it.copy(selected = !it.selected) else it
        }
        state = state.copy(regions = regions)
    }

    fun selectAll() {
        if (state.isApplied || state.applying || state.detecting) return
        state = state.copy(regions = state.regions.map { it.copy(selected = true) })
    }

    fun deselectAll() {
        if (state.isApplied || state.applying || state.detecting) return
        state = state.copy(regions = state.regions.map { it.copy(selected = false) })
    }

    fun selectByKind(kind: RegionKind) {
        if (state.isApplied || state.applying || state.detecting) return
        val targets = state.regions.filter { it.kind == kind }
        if (targets.isEmpty()) return
        // This acts as a toggle. If every region of the kind is already selected, they are all
        // deselected; otherwise all are selected. For example, with one of two faces selected,
        // both become selected.
        val allSelected = targets.all { it.selected }
        val regions = state.regions.map {
            if (it.kind == kind) it.copy(selected = !allSelected) else it
        }
        state = state.copy(regions = regions)
    }

    fun toggleManualMode() {
        // Leaving manual mode keeps the rendered result, while entering it discards that result.
        if (state.bitmap == null || state.applying || state.saving) return
        val turningOn = !state.manualMode
        state = state.copy(
            manualMode = turningOn,
            // 进入手动框选会作废已打码结果，需重新确认。
            appliedBitmap = if (turningOn) null else state.appliedBitmap,
        )
    }

    /** 手动加框：[box] 为原图坐标；过小（<8px）或与已有手动区域高度重叠（IoU>0.9）的忽略。 */
    fun addManualRegion(box: RegionBox) {
        val bitmap = state.bitmap ?: return
        // 加框会改变区域集合，作废已打码结果。
        if (state.isApplied) state = state.copy(appliedBitmap = null)
        // Clamping comes before the size test, so a box hanging off the edge can shrink under 8 px
        // and be ignored.
        val clamped = box.clampedTo(bitmap.width, bitmap.height)
        if (clamped.width < 8f || clamped.height < 8f) return
        // Only manual boxes are compared, so a box drawn over a detected region is still added.
        val duplicated = state.regions.any {
            it.kind == RegionKind.MANUAL && it.box.iou(clamped) > 0.9f
        }
        if (duplicated) return
        val region = RedactionRegion(
            id = nextId++,
            box = clamped,
            kind = RegionKind.MANUAL,
            selected = true,
        )
        state = state.copy(regions = state.regions + region)
    }

    /** 切换模式会作废已打码结果；退出手动框选模式，回到浏览状态。 */
    fun setMode(mode: RedactMode) {
        // Choosing the mode that is already active does nothing, so the current render survives.
        if (state.mode == mode || state.applying) return
        state = state.copy(mode = mode, appliedBitmap = null, manualMode = false)
    }

    fun setIntensity(value: Float) {
        // For example, 1.4 becomes 1.0. An unchanged value returns early and keeps the rendered
        // result.
        val clamped = value.coerceIn(0f, 1f)
        if (state.intensity == clamped || state.applying) return
        state = state.copy(intensity = clamped, appliedBitmap = null)
    }

    fun setSolidColor(color: Color) {
        if (state.solidColor == color || state.applying) return
        state = state.copy(solidColor = color, appliedBitmap = null)
    }

    fun applyRedaction() {
        // The render uses this snapshot's mode, intensity and colour, not values read after the
        // suspend.
        val current = state
        val bitmap = current.bitmap ?: return
        val selected = current.selectedRegions
        // Nothing happens when no region is selected or when isBusy reports work in progress.
        if (selected.isEmpty() || current.isBusy) return
        applyJob?.cancel()
        state = current.copy(applying = true, manualMode = false)
        applyJob = viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.Default) {
                    engine.render(
                        source = bitmap,
                        regions = selected,
                        mode = current.mode,
                        intensity = current.intensity,
                        solidColor = current.solidColor.toArgb(),
                    )
                }
                // A cancelled render stops here instead of committing its bitmap.
                ensureActive()
                // 提交前按身份校验原图，期间换了图则丢弃结果。
                if (state.bitmap !== bitmap) return@launch
                state = state.copy(appliedBitmap = result, applying = false)
                // Success is reported as a one-shot event, with the count of regions that were
                // rendered.
                _events.send(EditorEvent.Message("已打码 ${selected.size} 处"))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                state = state.copy(applying = false)
                _events.send(EditorEvent.Failure("打码失败，请重试"))
            }
        }
    }

    fun undoRedaction() {
        if (state.applying) return
        state = state.copy(appliedBitmap = null)
    }

    fun save() {
        // Saving needs a rendered result, and a second tap while a save is running is ignored.
        val result = state.appliedBitmap ?: return
        if (state.saving) return
        state = state.copy(saving = true)
        saveJob?.cancel()
        saveJob = viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    ImageSaver.saveToGallery(getApplication(), result)
                }
                state = state.copy(saving = false)
                _events.send(EditorEvent.Message("已保存到相册 Pictures/DAMA-A"))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                state = state.copy(saving = false)
                // A missing storage permission gets its own message; otherwise the exception text
                // is used, falling back to a default when it is null or blank.
                val message = when (e) {
                    is SecurityException -> "未获得存储权限，无法保存到相册"
                    else -> e.message?.ifBlank { "保存失败" } ?: "保存失败"
                }
                _events.send(EditorEvent.Failure(message))
            }
        }
    }

    /** 丢弃当前图片与区域，回到初始状态。 */
    fun reset() {
        // Jobs are cancelled before the state is cleared so that none of them can write into the
        // empty state afterwards.
        loadJob?.cancel()
        applyJob?.cancel()
        saveJob?.cancel()
        state = EditorUiState()
        nextId = 1L
    }

    /**
     * Cancels the jobs and then releases the engine, which is created once per view model.
     */
    override fun onCleared() {
        loadJob?.cancel()
        applyJob?.cancel()
        saveJob?.cancel()
        engine.close()
    }

    /**
     * Lists the UI offers: redaction modes paired with their labels in display order, and preset
     * solid colours given as ARGB literals.
     */
    companion object {
        /** 打码模式及其显示名称。 */
        val REDACTION_MODES: List<Pair<RedactMode, String>> = listOf(
            RedactMode.MOSAIC to "马赛克",
            RedactMode.BLUR to "模糊",
            RedactMode.SOLID to "色块",
        )

        /** 纯色块打码的可选颜色（ARGB）。 */
        val SOLID_COLOR_PRESETS = listOf(
            Color(0xFF111110),
            Color(0xFF1A1A2E),
            Color(0xFF2D2D30),
            Color(0xFF4A4A4A),
            Color(0xFFFFFFFF),
            Color(0xFFFF4D24),
            Color(0xFF0066CC),
            Color(0xFF00AA55),
            Color(0xFFFFBB00),
            Color(0xFF8B00FF),
        )
    }
}
