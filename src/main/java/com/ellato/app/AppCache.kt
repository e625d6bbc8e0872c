package com.ellato.app

import android.content.Context
import java.io.File
import java.util.UUID

// Cache areas whose entries are swept once they have gone untouched for
// longer than KEEP_MS.
object AppCache {
    // 24 hours.
    const val KEEP_MS = 24L * 60 * 60 * 1000

    /**
     * Strictly greater, so an entry 86,400,000 ms old is kept and one 86,400,001 ms old is swept.
     */
    fun isStale(modified: Long, now: Long): Boolean = now - modified > KEEP_MS

    // Sweeps `area` (a subdirectory of the cache) of anything untouched
    // for `KEEP_MS`, then returns a fresh unique directory under it to
    // write into.
    fun freshDir(context: Context, area: String, now: Long = System.currentTimeMillis()): File {
        val dir = File(context.cacheDir, area).also {
            // This is null before the area first exists; mkdirs below creates the area along with
            // the new directory.
            it.listFiles()
                ?.filter { file -> isStale(file.lastModified(), now) }
                ?.forEach(File::deleteRecursively)
        }
        return File(dir, UUID.randomUUID().toString()).also { it.mkdirs() }
    }
}
