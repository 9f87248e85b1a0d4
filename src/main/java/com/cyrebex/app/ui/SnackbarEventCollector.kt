/*
 * Shows each editor event's text as a snackbar, treating messages and failures alike; emit
 * suspends while the snackbar shows, so later events wait.
 */
package com.cyrebex.app.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarEventCollector(
    private val snackbarHostState: SnackbarHostState
) : FlowCollector<EditorEvent> {
    override suspend fun emit(event: EditorEvent) {
        val text = when (event) {
            is EditorEvent.Message -> event.text
            is EditorEvent.Failure -> event.text
        }
        snackbarHostState.showSnackbar(text)
    }
}
