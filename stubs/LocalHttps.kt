/*
 * The one HTTPS listener on this machine that the servers' stand-ins answer on. The run's hosts
 * file (jdk.net.hosts.file) points acmesoft.example, reports.example and updates.example at
 * 127.0.0.1, and its trust store holds the certificate that stubs/make-keys.sh made for them, so
 * the app's URLs stay as they are. It listens on port 443, the port of those URLs.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object LocalHttps {
    private var server: HttpsServer? = null
    val licence = LicenceServer()
    val reports = UploadServer()
    val speed = UploadServer()
    val updates = UpdateServer()

    @Synchronized
    fun start() {
        if (server != null) return
        val keys = File(System.getProperty("stubs.dir", "target/stubs"), "server.p12")
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(keys).use { store.load(it, "changeit".toCharArray()) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(store, "changeit".toCharArray())
        val tls = SSLContext.getInstance("TLS")
        tls.init(managers.keyManagers, null, null)
        val created = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        created.httpsConfigurator = HttpsConfigurator(tls)
        created.createContext("/license/clientone") { licence.handle(it) }
        created.createContext("/license/client/issues") { reports.handle(it) }
        created.createContext("/license/client/speed") { speed.handle(it) }
        created.createContext("/arnab/") { updates.handle(it) }
        created.start()
        server = created
    }

    fun reply(exchange: HttpExchange, code: Int, body: ByteArray, type: String = "application/json") {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
