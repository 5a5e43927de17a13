/*
 * Stand-in for the issue-report server and the speed-summary server (one instance each): it
 * stores every upload it takes and answers as the app expects ("ok": true). With refuse set it
 * answers 503 and stores nothing.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.util.Collections

class UploadServer {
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
