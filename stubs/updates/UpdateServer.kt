// Stand-in for the update server behind https://updates.example/ (no such server can be reached here):
// a small HTTPS server on this machine that serves the files of one folder, with its own certificate
// for updates.example (update-server.p12 beside this file). A JVM setting, not the app's code, points
// that host at 127.0.0.1 and trusts the certificate (update-trust.p12): see the README.
package updates

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class UpdateServer(root: File, port: Int = 443) : AutoCloseable {
    /** How many requests the server has been asked. */
    val requests = AtomicInteger()
    private val folder = root.canonicalFile
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext())
        createContext("/") { exchange ->
            requests.incrementAndGet()
            val file = File(folder, exchange.requestURI.path).canonicalFile
            val body = file.takeIf { it.isFile && it.path.startsWith(folder.path) }?.readBytes()
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }

    override fun close() = server.stop(0)

    private fun sslContext(): SSLContext {
        val password = "mandaza".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/updates/update-server.p12").inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }
}
