/*
 * Downloads a release APK into the "updates" folder of the app's cache, the folder that
 * xml/file_paths shares through the FileProvider for the installer. The body is streamed to disk
 * with progress reports, and when a SHA-256 is given the file's digest must match it.
 */
package app.valbefen.music.update

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object AppUpdater {
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Streams [url] into cache/updates and returns the file. onProgress gets the bytes read so far
     * and the body's length (0 when the server does not say). A non-2xx answer or a digest that
     * differs from [sha256] (compared without case; blank means no check) throws an IOException,
     * and the partial file is deleted.
     */
    suspend fun downloadApk(
        context: Context,
        url: String,
        sha256: String?,
        onProgress: (bytesRead: Long, totalBytes: Long) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        val file = File(dir, "valbefen-update.apk")
        val digest = MessageDigest.getInstance("SHA-256")
        try {
            client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Ошибка загрузки: HTTP ${response.code}")
                val body = response.body ?: throw IOException("Пустой ответ сервера")
                val total = body.contentLength().coerceAtLeast(0L)
                var read = 0L
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            ensureActive()
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            digest.update(buffer, 0, n)
                            read += n
                            onProgress(read, total)
                        }
                    }
                }
            }
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (!sha256.isNullOrBlank() && !actual.equals(sha256.trim(), ignoreCase = true)) {
                throw IOException("Контрольная сумма обновления не совпадает")
            }
            file
        } catch (t: Throwable) {
            file.delete()
            throw t
        }
    }
}
