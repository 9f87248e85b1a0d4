/*
 * Lists three region kinds: QR code, text line and manual.
 */
package com.cyrebex.app.data

enum class RegionKind {
    QR_CODE,
    TEXT_LINE,
    MANUAL
}
