/*
 * Hosts the Compose UI in a single activity. It turns on edge-to-edge drawing, drops the forced
 * navigation bar contrast where the platform supports it, and hands one activity-scoped view model
 * to DamaApp.
 */
package com.cyrebex.app

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.cyrebex.app.ui.EditorViewModel

class MainActivity : ComponentActivity() {

    /**
     * viewModels() ties the instance to this activity, so it outlives configuration changes such
     * as rotation.
     */
    private val editorViewModel: EditorViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Keep the navigation bar scrim transparent (API 29+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        setContent { DamaApp(editorViewModel) }
    }
}
