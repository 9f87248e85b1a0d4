// Stand-in for Google ML Kit's text recognizer. ML Kit's recognizers are native Android libraries that
// need Play services' start-up and can't load on the JVM host here, so this one hands the work to
// Debian's tesseract (packages tesseract-ocr and tesseract-ocr-chi-sim).
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.IOException

class TextRecognizer internal constructor(private val languages: String) {

    fun process(image: InputImage): Task<Text> = try {
        Tasks.forResult(recognize(image.bitmap))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /** Nothing to release: every call runs its own tesseract process. */
    fun close() {}

    private fun recognize(bitmap: Bitmap): Text {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { out ->
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw IOException("无法写出待识别图片")
            }
            val process = ProcessBuilder("tesseract", png.path, "stdout", "-l", languages, "tsv").start()
            val errors = StringBuilder()
            val errorReader = Thread { errors.append(process.errorStream.bufferedReader().readText()) }.apply { start() }
            val tsv = process.inputStream.bufferedReader().readLines()
            errorReader.join()
            if (process.waitFor() != 0) throw IOException("tesseract 失败：${errors.toString().trim()}")
            return parse(tsv)
        } finally {
            png.delete()
        }
    }

    /**
     * Columns: level, page_num, block_num, par_num, line_num, word_num, left, top, width, height, conf,
     * text. Words (level 5) are grouped by block, paragraph and line; a line's box is the union of its
     * words' boxes.
     */
    private fun parse(tsv: List<String>): Text {
        val blocks = LinkedHashMap<String, LinkedHashMap<String, Pair<Rect, MutableList<String>>>>()
        for (row in tsv.drop(1)) {
            val cols = row.split('\t')
            if (cols.size < 12 || cols[0] != "5" || cols[11].isBlank()) continue
            val (left, top, width, height) = cols.subList(6, 10).map { it.toInt() }
            val word = Rect(left, top, left + width, top + height)
            val lines = blocks.getOrPut(cols[2]) { LinkedHashMap() }
            val line = lines.getOrPut("${cols[3]}/${cols[4]}") { Rect(word) to mutableListOf() }
            line.first.union(word)
            line.second += cols[11].trim()
        }
        return Text(blocks.values.map { lines ->
            Text.TextBlock(lines.values.map { (box, words) -> Text.Line(words.joinToString(" "), box) })
        })
    }
}
