/*
 * Drives the app's two screens from two saveable values: showEditor chooses home or editor, and
 * pickedUri keeps the chosen image as a string. Picking an image stores its URI, sets the flag and
 * asks the view model to open it. Going back resets the view model and clears the flag. Both
 * values survive process death but the loaded bitmap does not, so a launched effect re-opens the
 * image when the editor is restored without one. The same flag also sets the theme, the background
 * and the system bar icon colors.
 */
package com.cyrebex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.cyrebex.app.ui.EditorScreen
import com.cyrebex.app.ui.EditorViewModel
import com.cyrebex.app.ui.HomeScreen
import com.cyrebex.app.ui.theme.DamaTheme
import com.cyrebex.app.ui.theme.EditorBg
import com.cyrebex.app.ui.theme.Paper

/**
 * Two-screen navigation, state only (no navigation library): home until an image is picked, then the
 * editor. After process death the editor re-opens on the same image.
 */
@Composable
fun DamaApp(viewModel: EditorViewModel) {
    var showEditor by rememberSaveable { mutableStateOf(false) }
    var pickedUri by rememberSaveable { mutableStateOf<String?>(null) }
    val context = LocalContext.current

    // The picker passes null when the user cancels, and then nothing changes.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // Asks to keep read access across restarts so the saved URI can still be read later.
            // Any exception is swallowed, so the image still opens for this session when no
            // lasting grant is possible.
            runCatching {
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            pickedUri = uri.toString()
            showEditor = true
            viewModel.open(uri)
        }
    }

    // After process death (saveable flag restored, uri kept but no bitmap), re-open the picked image.
    LaunchedEffect(showEditor) {
        val uriStr = pickedUri
        // Skips when a bitmap is loaded, a load is running or a fatal error is set, so the effect
        // never adds a second open while any of these holds.
        if (showEditor && uriStr != null && viewModel.state.bitmap == null && !viewModel.state.loadingImage &&
            viewModel.state.fatalError == null
        ) {
            viewModel.open(Uri.parse(uriStr))
        }
    }

    val view = LocalView.current
    val activity = view.context as Activity
    // Runs after every successful composition, so the bar icons follow the flag on each change:
    // dark icons over the light home background, light icons over the dark editor.
    SideEffect {
        WindowCompat.getInsetsController(activity.window, view).apply {
            isAppearanceLightStatusBars = !showEditor
            // Sync the navigation bar icon color with the current screen's nav-bar color.
            isAppearanceLightNavigationBars = !showEditor
        }
    }

    DamaTheme(dark = showEditor) {
        Box(
            modifier = Modifier.fillMaxSize().background(if (showEditor) EditorBg else Paper),
            contentAlignment = Alignment.TopStart,
        ) {
            if (showEditor) {
                EditorScreen(
                    model = viewModel,
                    onBack = {
                        viewModel.reset()
                        showEditor = false
                    },
                )
            } else {
                HomeScreen(onPickImage = { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) })
            }
        }
    }
}
