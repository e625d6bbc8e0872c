package com.ellato.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class AppCacheTest : ShellTest() {
    @Test
    fun aFreshFolderSweepsStaleEntries() {
        val now = System.currentTimeMillis()
        val area = File(app.cacheDir, FileOffer.CACHE_DIR)
        val old = File(area, "old").apply { mkdirs(); setLastModified(now - AppCache.KEEP_MS - 60_000) }
        val recent = File(area, "recent").apply { mkdirs(); setLastModified(now - AppCache.KEEP_MS + 60_000) }

        val fresh = FileOffer.freshDir(app)
        assertFalse(old.exists())
        assertTrue(recent.exists())
        assertTrue(fresh.isDirectory)
        assertEquals(area, fresh.parentFile)

        assertFalse(AppCache.isStale(0, AppCache.KEEP_MS))
        assertTrue(AppCache.isStale(0, AppCache.KEEP_MS + 1))
    }
}
