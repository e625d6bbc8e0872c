package com.ellato.app

import android.util.Base64
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File

// Takes a web-generated file (PDF / CSV / ICS …), writes it to a fresh
// cache directory and hands it to the native file offer (FileOffer).
@CapacitorPlugin(name = "ShellFile")
class ShellFilePlugin : Plugin() {

    // Localized indicator/action labels, handed here so no translated
    // string lives in static plugin code. A missing key rejects.
    @PluginMethod
    fun setLabels(call: PluginCall) {
        // Trimming runs before the 80-char cap, so a label of only spaces becomes empty and is
        // rejected below.
        val picked = LABEL_KEYS.map { call.getString(it)?.trim()?.take(MAX_LABEL) }
        // All or nothing: one blank key rejects before FileOffer sees any label. The picked
        // indices follow LABEL_KEYS order.
        if (picked.any { it.isNullOrEmpty() }) {
            call.reject("missing labels")
            return
        }
        FileOffer.labels =
            FileOffer.Labels(
                save = picked[0]!!, print = picked[1]!!, share = picked[2]!!,
                savedPhotos = picked[3]!!, savedDownloads = picked[4]!!, failed = picked[5]!!,
            )
        call.resolve()
    }

    // {mimeType, filename, data} -> show(). `data` is `<base64>` or
    // `data:<mime>;base64,<base64>`. Every bound is re-enforced here
    // against a forged bridge call. Replies `{action}` or rejects.
    @PluginMethod
    fun saveFile(call: PluginCall) {
        // "Text/CSV; charset=utf-8" reduces to "text/csv", so parameters and case never miss the
        // FILE_TYPES lookup.
        val mime = call.getString("mimeType").orEmpty().substringBefore(';').trim().lowercase()
        val extension = FILE_TYPES[mime]
        if (extension == null) { call.reject("unsupported type"); return }
        val name = safeFileName(call.getString("filename"), extension)
        if (name == null) { call.reject("bad file name"); return }
        val encoded = base64Payload(call.getString("data"))
        if (encoded == null) { call.reject("bad data"); return }
        // undecodable input earns a reject
        val bytes = try {
            Base64.decode(encoded, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            call.reject("bad data")
            return
        }
        // Checked again after decoding, because base64Payload only estimates the size from the
        // text length. An empty decode is rejected too.
        if (bytes.isEmpty() || bytes.size > MAX_BYTES) { call.reject("bad data"); return }

        // Any failure from freshDir or the write rejects the call instead of escaping it.
        val file = try {
            val dir = FileOffer.freshDir(context)
            File(dir, name).apply { writeBytes(bytes) }
        } catch (e: Exception) {
            call.reject("could not keep the file")
            return
        }
        // The call stays open until FileOffer reports back. A null action rejects it.
        activity.runOnUiThread {
            FileOffer.show(activity, file, mime, name) { action ->
                if (action == null) call.reject("failed")
                else call.resolve(JSObject().put("action", action))
            }
        }
    }

    companion object {
        // base64 ~ 4/3 of binary, so this is ~8 MB written to cache.
        const val MAX_BYTES = 8 * 1024 * 1024

        val FILE_TYPES = mapOf(
            "image/png" to "png",
            "image/jpeg" to "jpg",
            "application/pdf" to "pdf",
            "text/csv" to "csv",
            "text/calendar" to "ics",
            "text/plain" to "txt",
            "application/zip" to "zip",
        )

        private const val MAX_LABEL = 80

        // order matches the Labels fields.
        val LABEL_KEYS = listOf(
            "save", "print", "share", "savedPhotos", "savedDownloads", "failed",
        )

        // Reduces the caller's name to [A-Za-z0-9_-] only — any other
        // character (path separators included) collapses, so no directory
        // component can survive. null on an unusable name.
        fun safeFileName(raw: String?, extension: String): String? {
            // Example: "../Report v2.final.csv" with extension "pdf" becomes
            // "Report-v2-final.pdf". The caller's own extension is always dropped.
            val base = (raw.orEmpty())
                .substringAfterLast('/')
                .substringAfterLast('\\')
                .substringBeforeLast('.')
                .replace(Regex("[^A-Za-z0-9_-]"), "-")
                .trim('-')
                .take(MAX_LABEL)
            // Names like ".." or "***" reduce to nothing here.
            if (base.isEmpty()) return null
            return "$base.$extension"
        }

        // strips an optional data: prefix and bounds the payload before
        // any Base64 work: valid input is 4 chars per 3 bytes, so longer
        // can never decode within MAX_BYTES and is dropped untouched.
        fun base64Payload(data: String?): String? {
            if (data.isNullOrEmpty()) return null
            // Without a "base64," marker, substringAfter returns the whole string, so bare base64
            // passes through.
            val encoded = data.substringAfter("base64,", data)
            // Long math avoids Int overflow on huge strings. Example: 12,000,000 chars * 3 / 4 =
            // 9,000,000 bytes, which exceeds MAX_BYTES and is dropped.
            if (encoded.isEmpty() || encoded.length.toLong() * 3 / 4 > MAX_BYTES) return null
            return encoded
        }
    }
}
