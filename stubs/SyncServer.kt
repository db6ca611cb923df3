// Stand-in for the sync server, at the app's sync_url: keeps the POSTed records by id (a repeated
// import adds none) and answers 200 with how many it holds; anything else gets 400.
package stubs

import com.quavivio.app.R
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import java.net.*
import java.util.concurrent.ConcurrentHashMap

class SyncServer : AutoCloseable {
    val records = ConcurrentHashMap<String, JSONObject>()
    private val url = URL(RuntimeEnvironment.getApplication().getString(R.string.sync_url))
    private val server = HttpServer.create(InetSocketAddress(url.host, url.port), 0).apply {
        createContext(url.path) { exchange ->
            val answer = runCatching {
                require(exchange.requestMethod == "POST")
                val posted = JSONObject(exchange.requestBody.readBytes().decodeToString()).getJSONArray("records")
                for (i in 0 until posted.length()) posted.getJSONObject(i).let { records[it.getString("id")] = it }
                "${records.size}"
            }
            exchange.sendResponseHeaders(if (answer.isSuccess) 200 else 400, 0)
            exchange.responseBody.use { it.write(answer.getOrDefault("bad request").toByteArray()) }
        }
        start()
    }

    override fun close() = server.stop(0)
}
