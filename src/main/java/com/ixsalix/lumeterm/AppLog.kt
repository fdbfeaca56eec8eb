/*
 * Keeps an append-only text log in app.log in the app's files directory. init sets the file and
 * the switch; i and e turn a message into a timestamped line with a level and tag, and pass it to
 * write. The settings screens use read, clear and the size labels. Nothing is written before init,
 * or while enabled is false.
 */
package com.ixsalix.lumeterm

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app log: a file in app storage that is written only while the log is on. Past MAX_BYTES the
 * older half is dropped.
 */
object AppLog {
    private const val MAX_BYTES = 1024 * 1024
    private var file: File? = null

    @Volatile
    var enabled: Boolean = false

    fun init(context: Context, enabled: Boolean) {
        file = File(context.applicationContext.filesDir, "app.log")
        this.enabled = enabled
    }

    fun i(tag: String, message: String) = write("I", tag, message)

    fun e(tag: String, message: String, error: Throwable? = null) =
        write("E", tag, if (error == null) message else "$message: ${Log.getStackTraceString(error)}")

    @Synchronized
    private fun write(level: String, tag: String, message: String) {
        val f = file ?: return
        if (!enabled) return
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        f.appendText("$time $level/$tag: $message\n")
        // Trimming keeps the second half of the text, starting after the first line break past its
        // midpoint, so no partial line is left. If there is no break there, the half is kept as it
        // was cut.
        if (f.length() > MAX_BYTES) {
            val text = f.readText()
            f.writeText(text.substring(text.length / 2).substringAfter('\n'))
        }
    }

    fun read(): String = file?.takeIf { it.exists() }?.readText().orEmpty()

    @Synchronized
    fun clear() {
        file?.delete()
    }

    fun sizeLabel(): String = formatSize(file?.takeIf { it.exists() }?.length() ?: 0L)

    fun maxLabel(): String = formatSize(MAX_BYTES.toLong())

    private fun formatSize(bytes: Long): String = when {
        // Sizes are shown with one decimal place, so 1536 bytes reads as "1.5 KB" and MAX_BYTES as
        // "1.0 MB".
        bytes >= 1024 * 1024 -> String.format(Locale.US, "%.1f MB", bytes / 1048576.0)
        bytes >= 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        else -> "$bytes B"
    }
}
