/*
 * Stand-in for the licence server: it records each check it gets and always refuses it. It makes
 * no licence and holds no signing key.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.util.Collections

class LicenceServer {
    val checks: MutableList<String> = Collections.synchronizedList(ArrayList())

    fun handle(exchange: HttpExchange) {
        checks.add(exchange.requestURI.rawQuery ?: "")
        LocalHttps.reply(exchange, 403, "{\"status\": \"refused\"}".toByteArray())
    }
}
