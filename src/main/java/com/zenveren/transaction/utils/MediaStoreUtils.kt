package com.zenveren.transaction.utils

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object MediaStoreUtils {
    private const val TIMEOUT_MS = 15000

    /**
     * Downloads url and inserts its bytes into the system gallery. Blocking: call it off the main
     * thread. Network failures are thrown to the caller (UnknownHostException, SocketTimeoutException).
     */
    fun saveFile(context: Context, url: String, mimeType: String) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        val bytes = try {
            connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(url).lastPathSegment ?: "image_${System.currentTimeMillis()}")
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            if (Build.VERSION.SDK_INT >= 29) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("MediaStore refused $url")
        resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: throw IOException("Cannot write $uri")
    }
}
