/*
 * Shows a fixed snackbar for denied storage permission and suspends until it is dismissed.
 */
package com.cyrebex.app.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showStoragePermissionDeniedSnackbar(
    snackbarHostState: SnackbarHostState
) {
    snackbarHostState.showSnackbar("未获得存储权限，无法保存到相册")
}
