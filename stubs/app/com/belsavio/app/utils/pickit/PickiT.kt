// Stand-in for the PickiT library: turns a picked uri into a local file path, copying "content"
// uris into the app's cache dir.
package com.belsavio.app.utils.pickit

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Works synchronously on the calling thread, so the callbacks run before getPath returns.
 */
class PickiT(private val context: Context?, private val listener: PickiTCallbacks) {

    /** [apiLevel] is accepted but not used. */
    fun getPath(uri: Uri?, apiLevel: Int) {
        if (uri == null) {
            fail("No uri was picked")
            return
        }
        when (uri.scheme?.lowercase()) {
            "file" -> {
                val path = uri.path
                if (path != null) listener.PickiTonCompleteListener(path, false, false, true, null)
                else fail("The file uri has no path")
            }
            "content" -> copyToCache(uri)
            else -> fail("Unsupported uri: $uri")
        }
    }

    private fun copyToCache(uri: Uri) {
        val context = this.context
        if (context == null) {
            fail("No context to read the uri with")
            return
        }
        listener.PickiTonStartListener()
        val (name, size) = nameAndSize(context, uri)
        val copy = File(context.cacheDir, name)
        val reason = try {
            copy(context, uri, copy, size)
            null
        } catch (e: Exception) {
            copy.delete()
            e.message ?: "Could not read $uri"
        }
        if (reason == null) {
            listener.PickiTonProgressUpdate(100)
            listener.PickiTonCompleteListener(copy.absolutePath, false, false, true, null)
        } else {
            fail(reason)
        }
    }

    private fun copy(context: Context, uri: Uri, target: File, size: Long) {
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IOException("Could not open $uri")
        input.use { source ->
            FileOutputStream(target).use { out ->
                val buffer = ByteArray(8192)
                var copied = 0L
                var lastProgress = 0
                while (true) {
                    val read = source.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    copied += read
                    // 100 is reported only once the copy is complete.
                    if (size > 0) {
                        val progress = (copied * 100 / size).toInt().coerceAtMost(99)
                        if (progress > lastProgress) {
                            lastProgress = progress
                            listener.PickiTonProgressUpdate(progress)
                        }
                    }
                }
            }
        }
    }

    /**
     * The display name (else the uri's last path segment) as a plain file name, and the size in
     * bytes or -1 when unknown.
     */
    private fun nameAndSize(context: Context, uri: Uri): Pair<String, Long> {
        var name: String? = null
        var size = -1L
        try {
            context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null,
                null,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                        name = cursor.getString(nameIndex)
                    }
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        size = cursor.getLong(sizeIndex)
                    }
                }
            }
        } catch (e: Exception) {
            // A provider that cannot be queried still may be readable; the fallbacks are used.
        }
        var fileName = (name ?: uri.lastPathSegment ?: "").substringAfterLast('/')
        if (fileName.isBlank() || fileName == "." || fileName == "..") fileName = "picked_file"
        return Pair(fileName, size)
    }

    private fun fail(reason: String) {
        listener.PickiTonCompleteListener(null, false, false, false, reason)
    }
}
