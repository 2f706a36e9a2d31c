/*
 * Net sends each request over its own HttpURLConnection to the configured server, adding player
 * version, OS and architecture headers and an optional bearer key. Any non-2xx status becomes an
 * HttpError carrying the status code. get and post return the whole response body as text.
 * download streams the body into a .part file while hashing it with SHA-256, and renames the file
 * to dest only when the hex digest matches.
 */
package com.gartetor.player

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

private const val HEX = "0123456789abcdef"

/**
 * Each byte becomes two lowercase hex digits, high nibble first; masking after the shift handles
 * negative bytes, so -1 gives "ff".
 */
fun hex(b: ByteArray): String {
    val out = StringBuilder(b.size * 2)
    for (x in b) {
        val v = x.toInt()
        out.append(HEX[(v shr 4) and 0xf])
        out.append(HEX[v and 0xf])
    }
    return out.toString()
}

/** HTTP-клиент сервера на HttpURLConnection */
class Net(private val server: String, private val version: String) {

    private fun open(path: String, key: String?, method: String = "GET"): HttpURLConnection {
        val c = URL(server.trimEnd('/') + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 15_000
        c.readTimeout = 60_000
        c.setRequestProperty("X-Player-Version", version)
        c.setRequestProperty("X-Player-OS", "android")
        c.setRequestProperty("X-Player-Arch", "any")
        if (key != null) c.setRequestProperty("Authorization", "Bearer $key")
        return c
    }

    private fun check(c: HttpURLConnection) {
        val code = c.responseCode
        if (code !in 200..299) {
            val body = try {
                // Reading the error body is best effort: a failed read yields an empty string, so
                // HttpError is still thrown with the code.
                c.errorStream?.bufferedReader()?.readText()?.trim().orEmpty()
            } catch (e: IOException) {
                ""
            }
            // At most 200 characters of the body go into the message.
            throw HttpError(code, "сервер ответил $code ${body.take(200)}")
        }
    }

    fun get(path: String, key: String? = null): String {
        val c = open(path, key)
        return try {
            check(c)
            c.inputStream.bufferedReader().readText()
        } finally {
            c.disconnect()
        }
    }

    fun post(path: String, key: String?, json: String): String {
        val c = open(path, key, "POST")
        return try {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            // The JSON body must be written before check, because reading responseCode sends the
            // request.
            c.outputStream.use { it.write(json.toByteArray()) }
            check(c)
            c.inputStream.bufferedReader().readText()
        } finally {
            c.disconnect()
        }
    }

    /** Качает файл во временный .part, проверяет sha256 и переименовывает в dest.
     * Частичный файл не оставляем. */
    fun download(path: String, key: String?, dest: File, sha256: String) {
        val tmp = File(dest.path + ".part")
        val c = open(path, key)
        try {
            check(c)
            val digest = MessageDigest.getInstance("SHA-256")
            c.inputStream.use { input ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        digest.update(buf, 0, n)
                        out.write(buf, 0, n)
                    }
                }
            }
            // The comparison ignores case, so an uppercase expected hash also matches.
            if (!hex(digest.digest()).equals(sha256, ignoreCase = true)) {
                tmp.delete()
                throw IOException("файл скачался с ошибкой (не совпала контрольная сумма)")
            }
            if (!tmp.renameTo(dest)) throw IOException("не удалось сохранить файл ${dest.name}")
        } finally {
            c.disconnect()
            // After a successful rename, tmp no longer exists and this delete does nothing; after
            // any exception it removes the partial file.
            tmp.delete() // успешный путь уже переименовал; здесь — чистка после ошибок
        }
    }
}
