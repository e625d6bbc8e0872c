package com.ellato.app

import android.webkit.CookieManager
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

// The page's hosts are served by an https server on this machine: src/test/resources/hosts
// (jdk.net.hosts.file, set in the pom) points their names at 127.0.0.1.
class PageDownloadsTest : ShellTest() {
    private val pdf = "%PDF-1.4 report".toByteArray()
    private val seen = mutableListOf<String>() // host, path, cookie and user agent of each request
    private lateinit var server: HttpsServer
    private lateinit var trusted: SSLSocketFactory

    private fun serve() {
        val dir = Files.createTempDirectory("tls").toFile()
        val store = File(dir, "site.p12")
        val keytool = ProcessBuilder(
            "${System.getProperty("java.home")}/bin/keytool", "-genkeypair", "-keystore", store.path,
            "-storepass", "secret", "-keypass", "secret", "-alias", "site", "-keyalg", "RSA",
            "-dname", "CN=app.example", "-ext", "SAN=dns:app.example,dns:files.example,dns:other.example",
        ).redirectErrorStream(true).start()
        assertEquals(0, keytool.waitFor())
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        val tls = SSLContext.getInstance("TLS")
        tls.init(
            KeyManagerFactory.getInstance("SunX509").apply { init(keys, "secret".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers,
            null,
        )
        trusted = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            synchronized(seen) {
                seen += "${exchange.requestHeaders.getFirst("Host")} $path " +
                    "${exchange.requestHeaders.getFirst("Cookie")} ${exchange.requestHeaders.getFirst("User-Agent")}"
            }
            exchange.responseHeaders.add("Content-Type", if (path.endsWith(".exe")) "application/x-msdownload" else "application/pdf")
            exchange.sendResponseHeaders(200, pdf.size.toLong())
            exchange.responseBody.use { it.write(pdf) }
        }
        server.start()
    }

    @After
    fun stop() {
        if (!::server.isInitialized) return
        server.stop(0)
        HttpsURLConnection.setDefaultSSLSocketFactory(trusted)
    }

    @Test
    fun pageDownloadsReachTheSheetWithCookiesOnlyForTheOrigin() {
        serve()
        val activity = start().get()
        FileOffer.labels = FileOffer.Labels("Save", "Print", "Share", "Saved", "Saved", "Failed")
        CookieManager.getInstance().setCookie("https://app.example", "session=s1")
        val listener = shadowOf(activity.webView).downloadListener
        fun download(url: String, disposition: String? = null): String? {
            val before = ShadowAlertDialog.getLatestAlertDialog()
            listener.onDownloadStart(url, "Page/1", disposition, "application/octet-stream", 0)
            repeat(150) { if (ShadowAlertDialog.getLatestAlertDialog() === before) { idle(); Thread.sleep(10) } }
            return ShadowAlertDialog.getLatestAlertDialog().takeIf { it !== before }?.let { shadowOf(it).title.toString() }
        }

        assertEquals("Q3-report.pdf", download("https://app.example/r/1", "attachment; filename=\"Q3 report.pdf\""))
        assertEquals("doc.pdf", download("https://files.example/doc.pdf?signature=abc"))
        assertNull(download("https://app.example/setup.exe"))
        assertNull(download("https://other.example/doc.pdf"))
        assertEquals(
            listOf(
                "app.example /r/1 session=s1 Page/1",
                "files.example /doc.pdf null Page/1",
                "app.example /setup.exe session=s1 Page/1",
            ),
            seen,
        )
        val kept = File(app.cacheDir, FileOffer.CACHE_DIR).walk().filter { it.isFile }.toList()
        assertEquals(listOf("Q3-report.pdf", "doc.pdf"), kept.map { it.name }.sorted())
        kept.forEach { assertArrayEquals(pdf, it.readBytes()) }
    }

    @Test
    fun cookiesAndSignedFilesFollowTheirRules() {
        val origin = "https://app.example"
        assertTrue(PageDownloads.sendsCookies("https://app.example/a", origin))
        assertTrue(PageDownloads.sendsCookies("https://app.example:443/a", origin))
        assertFalse(PageDownloads.sendsCookies("http://app.example/a", origin))
        assertFalse(PageDownloads.sendsCookies("https://app.example:8443/a", origin))
        assertFalse(PageDownloads.sendsCookies("https://app.example.evil/a", origin))
        assertFalse(PageDownloads.sendsCookies("https://files.example/a?signature=s", origin))
        assertFalse(PageDownloads.sendsCookies("not a url", origin))

        assertTrue(PageDownloads.isOurSignedFile("https://files.example/a.pdf?x=1&signature=s"))
        assertFalse(PageDownloads.isOurSignedFile("https://files.example/a.pdf?signature="))
        assertFalse(PageDownloads.isOurSignedFile("https://files.example/a.pdf?xsignature=s"))
        assertFalse(PageDownloads.isOurSignedFile("http://files.example/a.pdf?signature=s"))
        assertFalse(PageDownloads.isOurSignedFile("https://me@files.example/a.pdf?signature=s"))
    }
}
