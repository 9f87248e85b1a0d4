package com.cyrebex.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import java.io.IOException

object ImageLoader {

    /**
     * Decodes the picked image upright (ImageDecoder applies the EXIF orientation) into a software
     * bitmap, because the engine reads its pixels and a HARDWARE bitmap can't be read. Runs on IO.
     */
    fun load(context: Context, uri: Uri): Bitmap {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        return try {
            ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } catch (e: IOException) {
            throw IOException("无法读取这张图片，请换一张试试", e)
        }
    }
}
