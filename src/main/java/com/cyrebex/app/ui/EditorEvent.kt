package com.cyrebex.app.ui

/** One-off messages from the editor, shown as snackbars. */
sealed class EditorEvent {
    data class Message(val text: String) : EditorEvent()
    data class Failure(val text: String) : EditorEvent()
}
