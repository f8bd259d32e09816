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
import java.net.URLConnection

object MediaStoreUtils {
    private const val TIMEOUT_MS = 15000

    /**
     * Downloads url and inserts its bytes into the system gallery. Blocking: call it off the main
     * thread. Network and gallery failures are thrown to the caller as IOException.
     */
    fun saveFile(context: Context, url: String, mimeType: String) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        val name = Uri.parse(url).lastPathSegment ?: "image_${System.currentTimeMillis()}"
        val bytes: ByteArray
        val servedType: String?
        try {
            bytes = connection.inputStream.use { it.readBytes() }
            servedType = connection.contentType
        } finally {
            connection.disconnect()
        }
        // MediaStore refuses a wildcard such as image/*: the served type, or the name's, stands in.
        val type = if (!mimeType.endsWith("/*")) mimeType else
            (servedType ?: URLConnection.guessContentTypeFromName(name))?.substringBefore(';') ?: mimeType

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, type)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("MediaStore refused $url")
        resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: throw IOException("Cannot write $uri")
    }
}
