package com.ellato.app

import android.content.Context
import com.getcapacitor.CapConfig
import java.io.File
import org.json.JSONObject

/**
 * Builds the Capacitor config from the bundled `capacitor.config.json`, with the server
 * url and start path normalized, and loads it from a copy in no-backup storage.
 */
object ShellConfig {
    fun load(context: Context): CapConfig {
        val config = context.assets.open("capacitor.config.json").bufferedReader().use { it.readText() }
        val json = JSONObject(config)
        val server = json.optJSONObject("server")
        server?.optString("url")?.takeIf { it.isNotEmpty() }?.let {
            server.put("url", bareOrigin(it))
        }
        server?.optString("appStartPath")?.takeIf { it.isNotEmpty() }?.let {
            server.put("appStartPath", startPath(it))
        }
        // The rewritten config is written to a directory Capacitor loads it from.
        val file = File(context.noBackupFilesDir, "shell-config")
        file.mkdirs()
        File(file, "capacitor.config.json").writeText(json.toString())
        return CapConfig.loadFromFile(context, file.path)
    }

    fun bareOrigin(url: String): String = url.trimEnd('/')

    /// Ensures the start path begins with a slash.
    fun startPath(path: String): String =
        if (path.startsWith("/")) path else "/$path"
}
