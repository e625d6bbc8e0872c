package com.ellato.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.print.PrintHelper
import java.io.File
import java.io.FileOutputStream

// Hands a prepared copy-out file in a sheet of save / print / share
// targets.
object FileOffer {
    const val ACTION_SAVED = "saved"
    const val ACTION_PRINTED = "printed"
    const val ACTION_SHARED = "shared"
    const val ACTION_CANCELLED = "cancelled"

    // Cache subdirectory for copy-out files; each write gets a freshly
    // named directory under it.
    const val CACHE_DIR = "files-out"

    // Largest side, in pixels, of an image decoded for printing.
    const val PRINT_MAX_SIDE = 4096

    // Localized sheet strings; without them the file is shared directly.
    @Volatile
    var labels: Labels? = null

    // A fresh directory under CACHE_DIR, after stale ones are swept.
    fun freshDir(context: Context): File = AppCache.freshDir(context, CACHE_DIR)

    // How many times to halve an image's bounds so it fits PRINT_MAX_SIDE.
    fun printSample(width: Int, height: Int): Int {
        var sample = 1
        // Integer division, doubling until both sides fit. For 10000×3000, a sample of 2 leaves
        // 5000, still too big, so the result is 4 (2500×750). Sides of 0 or less give 1.
        while (width / sample > PRINT_MAX_SIDE || height / sample > PRINT_MAX_SIDE) sample *= 2
        return sample
    }

    /**
     * The match is exact, so other image types or a type with parameters are not offered for
     * printing and are saved to Download.
     */
    fun isImage(mime: String): Boolean = mime == "image/png" || mime == "image/jpeg"

    // What the sheet offers, in order. Share is always last.
    fun actionsFor(mime: String, canSave: Boolean): List<String> = buildList {
        if (canSave) add(ACTION_SAVED)
        if (isImage(mime) || mime == "application/pdf") add(ACTION_PRINTED)
        add(ACTION_SHARED)
    }

    // Localized words for the sheet's rows and its confirmations.
    data class Labels(
        val save: String,
        val print: String,
        val share: String,
        val savedPhotos: String,
        val savedDownloads: String,
        val failed: String,
    )

    fun show(activity: Activity, file: File, mime: String, title: String?, done: (String?) -> Unit) {
        val labels = labels
        if (labels == null) {
            // Without labels there is no sheet; the file is shared directly.
            done(if (runStep(activity, ACTION_SHARED, file, mime, null)) ACTION_SHARED else null)
            return
        }
        /**
         * Saving relies on MediaStore RELATIVE_PATH and IS_PENDING, which need Android 10 (Q);
         * older devices get no save row.
         */
        val actions = actionsFor(mime, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        /**
         * Rows keep the order of actions, so the tapped index maps straight back to its action.
         */
        val rows = actions.map { action -> when (action) { ACTION_SAVED -> labels.save; ACTION_PRINTED -> labels.print; else -> labels.share } }
        var answered = false
        fun answer(action: String?) {
            // A tap is followed by a dismiss, and back by a cancel then a dismiss; only the first
            // call reaches done.
            if (answered) return
            answered = true
            done(action)
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            // The answer goes out once the step has run: the action if
            // it succeeded, null if it failed.
            .setItems(rows.toTypedArray()) { _, which ->
                val chosen = actions[which]
                // Answering null here also stops the dismiss that follows from turning a failure
                // into cancelled.
                answer(chosen.takeIf { runStep(activity, it, file, mime, labels) })
            }
            .setOnCancelListener { answer(ACTION_CANCELLED) }
            .create()
        // Any other dismissal answers as cancelled; the guard keeps the
        // answer to one.
        dialog.setOnDismissListener { answer(ACTION_CANCELLED) }
        dialog.show()
    }

    // Runs one action; false if it failed, after logging it and showing
    // the failure note. Running out of memory counts as a failure too.
    private fun runStep(activity: Activity, action: String, file: File, mime: String, words: Labels?): Boolean = try {
        when (action) {
            ACTION_SAVED -> {
                saveToPhone(activity, file, mime)
                note(activity, if (isImage(mime)) words?.savedPhotos else words?.savedDownloads)
                true
            }
            ACTION_PRINTED -> {
                // This is true once the print dialog has started; the job itself runs later.
                print(activity, file, mime)
                true
            }
            else -> { share(activity, file, mime); true }
        }
    } catch (e: Exception) {
        Log.w(LOG_TAG, "$action failed: ${e.javaClass.simpleName}")
        note(activity, words?.failed)
        false
    } catch (e: OutOfMemoryError) {
        Log.w(LOG_TAG, "$action failed: out of memory")
        note(activity, words?.failed)
        false
    }

    // Shows the words briefly, if there are any.
    private fun note(activity: Activity, words: String?) {
        if (!words.isNullOrEmpty()) Toast.makeText(activity, words, Toast.LENGTH_SHORT).show()
    }

    // Copies the file into Pictures/Ellato or Download/Ellato through
    // MediaStore, removing the new row again if the copy fails.
    private fun saveToPhone(context: Context, file: File, mime: String) {
        val resolver = context.contentResolver
        val image = isImage(mime)
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                (if (image) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_DOWNLOADS) + "/Ellato",
            )
            // Keeps the row hidden from other apps until the copy is done; it is cleared below.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val collection =
            if (image) MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            else MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val uri = resolver.insert(collection, values) ?: error("no media row")
        try {
            (resolver.openOutputStream(uri) ?: error("no stream"))
                .use { out -> file.inputStream().use { it.copyTo(out) } }
            resolver.update(
                uri,
                ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                null,
                null,
            )
        } catch (e: Exception) {
            // Removes the pending row so no half-written file is left behind; the rethrow still
            // fails the step.
            resolver.delete(uri, null, null)
            throw e
        }
    }

    private fun print(activity: Activity, file: File, mime: String) {
        if (isImage(mime)) {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Reads only the size and allocates no pixels; an undecodable file leaves a side at
            // -1.
            BitmapFactory.decodeFile(file.path, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) error("not an image")
            val input = BitmapFactory.Options().apply {
                // The sample is a power of two; for example, 4 for a 10000×3000 image decodes it
                // at 2500×750.
                inSampleSize = printSample(bounds.outWidth, bounds.outHeight)
            }
            val bitmap = BitmapFactory.decodeFile(file.path, input) ?: error("not an image")
            PrintHelper(activity).apply {
                scaleMode = PrintHelper.SCALE_MODE_FIT
            }.printBitmap(file.name, bitmap)
        } else {
            // PDFs go to the print framework through an adapter that
            // streams the file.
            val printer = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
            printer.print(file.name, PdfFileAdapter(file), null)
        }
    }

    // Streams a PDF file to the print framework.
    private class PdfFileAdapter(private val file: File) : PrintDocumentAdapter() {

        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes,
            cancellationSignal: CancellationSignal,
            callback: LayoutResultCallback,
            extras: Bundle?,
        ) {
            if (cancellationSignal.isCanceled) {
                callback.onLayoutCancelled()
                return
            }
            val info = PrintDocumentInfo.Builder(file.name)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .build()
            // The first layout has null old attributes, so it always reports a change.
            callback.onLayoutFinished(info, oldAttributes != newAttributes)
        }

        override fun onWrite(
            pages: Array<PageRange>,
            destination: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal,
            callback: WriteResultCallback,
        ) {
            try {
                file.inputStream().use { input ->
                    FileOutputStream(destination.fileDescriptor).use { output -> input.copyTo(output) }
                }
                // The whole file is sent whatever pages were asked for, so all pages are reported
                // as written.
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            } catch (e: Exception) {
                callback.onWriteFailed(e.javaClass.simpleName)
            }
        }
    }

    private fun share(activity: Activity, file: File, mime: String) {
        // The authority must match the FileProvider declared for this app; a file outside its
        // paths throws, which fails the step.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            // The ClipData lets the read grant pass through the chooser to whichever app is
            // picked.
            clipData = ClipData.newRawUri(file.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(Intent.createChooser(send, null))
    }

    private const val LOG_TAG = "EllatoFileOffer"
}
