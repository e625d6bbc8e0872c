package com.ellato.app

import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

class ShellFileTest : ShellTest() {
    // The device's media store: keeps each inserted row and the bytes written to it.
    class Media : ContentProvider() {
        val rows = mutableMapOf<Uri, ContentValues>()
        val files = mutableMapOf<Uri, File>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?) =
            Uri.withAppendedPath(uri, "${rows.size + 1}").also { rows[it] = ContentValues(values) }
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) =
            1.also { rows.getValue(uri).putAll(values) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
            File.createTempFile("media", null).also { files[uri] = it },
            ParcelFileDescriptor.parseMode(mode),
        )
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun getType(uri: Uri): String? = null
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    }

    private val labels = JSONObject().put("save", "Save").put("print", "Print").put("share", "Share")
        .put("savedPhotos", "Saved to Photos").put("savedDownloads", "Saved to Downloads").put("failed", "Failed")

    @Test
    fun thePageOffersItsFiles() {
        val activity = start().get()
        val media = Robolectric.setupContentProvider(Media::class.java, MediaStore.AUTHORITY)
        assertFalse(activity.call("ShellFile", "setLabels", JSONObject(labels.toString()).put("failed", " ")).getBoolean("success"))
        assertTrue(activity.call("ShellFile", "setLabels", labels).getBoolean("success"))

        val bytes = "%PDF-1.4 ellato".toByteArray()
        // Sends saveFile and waits for the sheet that it shows.
        fun offer(mime: String, name: String, data: String = Base64.encodeToString(bytes, Base64.NO_WRAP)): Pair<String, AlertDialog> {
            val before = ShadowAlertDialog.getLatestAlertDialog()
            val id = activity.send("ShellFile", "saveFile", JSONObject().put("mimeType", mime).put("filename", name).put("data", data))
            repeat(300) { if (ShadowAlertDialog.getLatestAlertDialog() === before) { idle(); Thread.sleep(10) } }
            return id to ShadowAlertDialog.getLatestAlertDialog()
        }
        fun rows(dialog: AlertDialog) = shadowOf(dialog).items.map { it.toString() }

        var (id, sheet) = offer("application/pdf", "../Report v2.final.pdf")
        assertEquals(listOf("Save", "Print", "Share"), rows(sheet))
        shadowOf(sheet).clickOnItem(2)
        assertEquals("shared", activity.answer(id).getJSONObject("data").getString("action"))
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val shared = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.ellato.app.fileprovider", shared.authority)
        assertEquals("Report-v2-final.pdf", shared.lastPathSegment)
        assertArrayEquals(bytes, app.contentResolver.openInputStream(shared)!!.readBytes())

        offer("image/png", "chart").let { (_, png) -> assertEquals(listOf("Save", "Print", "Share"), rows(png)) }

        offer("text/csv; charset=utf-8", "rows").let { (csvId, csv) ->
            assertEquals(listOf("Save", "Share"), rows(csv))
            shadowOf(csv).clickOnItem(0)
            assertEquals("saved", activity.answer(csvId).getJSONObject("data").getString("action"))
        }
        val (row, values) = media.rows.entries.single()
        assertEquals("Download/Ellato", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("rows.csv", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals(0, values.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertArrayEquals(bytes, media.files.getValue(row).readBytes())

        for ((mime, name, data) in listOf(
            Triple("application/x-msdownload", "setup", "AAAA"),
            Triple("text/plain", "***", "AAAA"),
            Triple("text/plain", "notes", ""),
            Triple("text/plain", "notes", "A".repeat(12_000_000)),
        )) {
            val answer = activity.call("ShellFile", "saveFile", JSONObject().put("mimeType", mime).put("filename", name).put("data", data))
            assertFalse(answer.toString(), answer.getBoolean("success"))
        }
    }
}
