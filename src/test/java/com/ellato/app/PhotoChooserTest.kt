package com.ellato.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.WebChromeClient.FileChooserParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.File

class PhotoChooserTest : ShellTest() {
    // The picker's side: one photo named "My Photo.JPG".
    class Picker : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/jpeg"
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("My Photo.JPG")) }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun params(accept: String) = object : FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(accept)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(accept)
    }

    @Test
    fun imageInputsGetTheCameraAndOurCopies() {
        val activity = start().get()
        val client = shadowOf(activity.webView).webChromeClient
        val answers = mutableListOf<Array<Uri>?>()
        fun choose(accept: String): Intent {
            client.onShowFileChooser(activity.webView, { answers += it }, params(accept))
            return shadowOf(activity).nextStartedActivityForResult.intent
        }
        fun answer(chooser: Intent, code: Int, data: Intent?) {
            val count = answers.size
            shadowOf(activity).receiveResult(chooser, code, data)
            repeat(300) { if (answers.size == count) { idle(); Thread.sleep(10) } }
        }

        // A picked item comes back as our copy, named from its display name and type.
        Robolectric.setupContentProvider(Picker::class.java, "picker")
        val picked = Uri.parse("content://picker/42")
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        var chooser = choose("image/*")
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.ellato.app.fileprovider", output.authority)
        answer(chooser, Activity.RESULT_OK, Intent().setData(picked))
        val copy = answers.last()!!.single()
        assertTrue(copy.toString().startsWith("content://com.ellato.app.fileprovider/picked/"))
        assertEquals("0-My-Photo.jpg", copy.lastPathSegment)
        assertArrayEquals(byteArrayOf(1, 2, 3), app.contentResolver.openInputStream(copy)!!.readBytes())

        // A camera photo comes back as itself.
        chooser = choose("image/png")
        val photo = (chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent)
            .getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(app.cacheDir, photo.path!!).writeBytes(byteArrayOf(9))
        answer(chooser, Activity.RESULT_OK, null)
        assertEquals(photo, answers.last()!!.single())

        // Cancel gives null.
        answer(choose("image/*"), Activity.RESULT_CANCELED, null)
        assertNull(answers.last())

        // A non-image input goes to Capacitor's own chooser, without the camera.
        val other = choose("application/pdf")
        assertEquals(Intent.ACTION_GET_CONTENT, other.action)
        assertNull(other.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS) as Array<Parcelable>?)
    }

    @Test
    fun copyNamesKeepOnlySafeCharacters() {
        assertEquals("0-My-Photo.jpg", PhotoChooserClient.copyName(0, "My Photo.JPG", null))
        assertEquals("1-scan.png", PhotoChooserClient.copyName(1, "dir/scan.pdf", "png"))
        assertEquals("2-photo", PhotoChooserClient.copyName(2, "***", "not an ext"))
    }
}
