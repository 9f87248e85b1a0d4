package com.cyrebex.app.data

enum class RedactMode {
    MOSAIC,
    BLUR,
    SOLID
}
