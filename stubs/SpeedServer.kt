/*
 * Stand-in for the speed-summary server: it stores every summary upload and answers
 * "ok": true; with refuse set it answers 503.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.util.Collections

class SpeedServer {
    val uploads: MutableList<String> = Collections.synchronizedList(ArrayList())
    @Volatile
    var refuse = false

    fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (refuse) {
            LocalHttps.reply(exchange, 503, "{\"ok\": false}".toByteArray())
            return
        }
        uploads.add(body)
        LocalHttps.reply(exchange, 200, "{\"ok\": true}".toByteArray())
    }
}
