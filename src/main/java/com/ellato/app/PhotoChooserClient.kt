package com.ellato.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebChromeClient
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.concurrent.thread

/**
 * WebChromeClient that adds native camera capture to image file choosers.
 *
 * Choosers that may take images get a "take photo" entry whose EXTRA_OUTPUT is one of our
 * FileProvider files; every other chooser goes to Capacitor's default handling.
 *
 * - cancel always calls `onReceiveValue(null)`;
 * - camera files are fresh per chooser call, so a camera photo is recognised by its file
 *   having content;
 * - picked items are copied into app-owned storage before delivery.
 */
class PhotoChooserClient(private val bridge: Bridge) : BridgeWebChromeClient(bridge) {
    /// The WebView's pending callback, kept until a result arrives. null when nothing is pending.
    private var pending: ValueCallback<Array<Uri>>? = null
    private var cameraFile: File? = null
    private var cameraUri: Uri? = null

    private val launcher: ActivityResultLauncher<Intent> =
        bridge.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            deliver(result.resultCode, result.data)
        }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams,
    ): Boolean {
        if (!offersCamera(fileChooserParams.acceptTypes, fileChooserParams.isCaptureEnabled)) {
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
        }
        pending?.onReceiveValue(null) // never strand the previous field
        pending = filePathCallback
        val fileIntent = fileChooserParams.createIntent()
        if (fileChooserParams.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            fileIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        val chooser = Intent.createChooser(fileIntent, null)
        cameraIntent()?.let {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(it))
        }
        try {
            launcher.launch(chooser)
        } catch (e: ActivityNotFoundException) {
            deliver(Activity.RESULT_CANCELED, null)
        }
        return true
    }

    /// A camera intent for ONE photo, if a file can be handed over. null → plain picker.
    private fun cameraIntent(): Intent? {
        val activity = bridge.activity
        return try {
            val dir = AppCache.freshDir(activity, CAMERA_DIR)
            val file = File(dir, "photo.jpg")
            file.createNewFile()
            val uri = FileProvider.getUriForFile(
                activity,
                activity.packageName + ".fileprovider",
                file,
            )
            cameraFile = file
            cameraUri = uri
            Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } catch (e: Exception) {
            Log.w(LOG_TAG, "no camera file: ${e.javaClass.simpleName}")
            cameraFile = null
            cameraUri = null
            null
        }
    }

    /// Resolves the pending callback exactly once. The camera photo counts only when this
    /// call's camera file is non-empty. Picked items are copied into app-owned storage on a
    /// worker thread and re-exposed from there.
    private fun deliver(resultCode: Int, data: Intent?) {
        val callback = pending ?: return
        pending = null
        val cameraFile = this.cameraFile
        val hasCameraPhoto = cameraFile != null && cameraFile.length() > 0
        val result = chosenUris(resultCode, data, cameraUri.takeIf { hasCameraPhoto })
        this.cameraFile = null
        cameraUri = null
        if (result == null || hasCameraPhoto) {
            callback.onReceiveValue(result)
            return
        }
        val activity = bridge.activity
        thread(name = "ellato-pick-copy") {
            val dir = try {
                AppCache.freshDir(activity, PICKED_DIR)
            } catch (e: Exception) {
                null
            }
            val delivered = if (dir == null) {
                result
            } else {
                Array(result.size) { i -> copyIn(activity, dir, i, result[i]) ?: result[i] }
            }
            activity.runOnUiThread { callback.onReceiveValue(delivered) }
        }
    }

    /// Copies one picked item into the picked folder and returns its own FileProvider URI,
    /// or null when copying fails or the item exceeds the cap (caller falls back to the
    /// original URI).
    private fun copyIn(activity: Activity, dir: File, index: Int, source: Uri): Uri? {
        return try {
            val resolver = activity.contentResolver
            val mime = resolver.getType(source)
            val shownName = resolver.query(source, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            val extension = mime?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
            val file = File(dir, copyName(index, shownName, extension))
            val copied = resolver.openInputStream(source)?.use { input ->
                file.outputStream().use { out -> copyAtMost(input, out, MAX_COPY_BYTES) }
            } ?: false
            if (!copied) {
                file.delete()
                return null
            }
            FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
        } catch (e: Exception) {
            Log.w(LOG_TAG, "could not copy a picked item: ${e.javaClass.simpleName}")
            null
        }
    }

    companion object {
        private const val CAMERA_DIR = "camera"
        /// Picked-items copy target.
        private const val PICKED_DIR = "picked"
        private const val LOG_TAG = "EllatoPhotoChooser"

        /// Copy cap. Over-cap picks are delivered as-is.
        const val MAX_COPY_BYTES = 64L * 1024 * 1024

        /// Our copy's file name: the index, a stem derived from the picker's display name
        /// (or "photo"), and the extension from the MIME type or the display name.
        fun copyName(index: Int, shownName: String?, extension: String?): String {
            val base = (shownName ?: "").substringAfterLast('/')
            val stem = base.substringBeforeLast('.')
                .replace(Regex("[^A-Za-z0-9_-]"), "-")
                .trim('-')
                .take(60)
                .ifEmpty { "photo" }
            val ext = (extension ?: base.substringAfterLast('.', ""))
                .lowercase().takeIf { it.matches(Regex("[a-z0-9]{1,8}")) }
            return if (ext == null) "$index-$stem" else "$index-$stem.$ext"
        }

        /// Streams `input` into `output`, refusing beyond `limit` bytes. false = over the
        /// cap (the partial output is discarded by the caller).
        @Throws(IOException::class)
        fun copyAtMost(input: InputStream, output: OutputStream, limit: Long): Boolean {
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) return true
                total += read
                if (total > limit) return false
                output.write(buffer, 0, read)
            }
        }

        /// Whether the camera entry is offered: not for host-requested capture, always for
        /// unfiltered choosers, otherwise only when some accepted type is an image type.
        fun offersCamera(acceptTypes: Array<String>?, captureEnabled: Boolean): Boolean {
            if (captureEnabled) return false
            val types = acceptTypes.orEmpty().map { it.trim().lowercase() }.filter { it.isNotEmpty() }
            if (types.isEmpty()) return true
            return types.any { it.startsWith("image/") }
        }

        /// Parses the picker result, synthesizing the camera item when the capture tile
        /// produced a photo.
        fun chosenUris(resultCode: Int, data: Intent?, cameraPhoto: Uri?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK) return null
            cameraPhoto?.let { return arrayOf(it) }
            val clip = data?.clipData
            if (clip != null && clip.itemCount > 0) {
                return Array(clip.itemCount) { clip.getItemAt(it).uri }
            }
            return data?.data?.let { arrayOf(it) }
        }
    }
}
