// Stand-in for the analysis server (UploadApi, POST cases), which can't be had here. It listens on
// 127.0.0.1, reads the posted multipart parts and the WAV file, and answers a
// MeasurementResponseModel computed from them. Its classifier is a plain stand-in: the result is
// the recording's RMS level relative to full scale (0 silent .. 1 loudest), to three decimals as the
// app's colour ranges expect.
package standin

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger

class AnalysisServer : Closeable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val ids = AtomicInteger()

    /** The base URL to give the app (the laeneco.upload.url setting). */
    val url: String get() = "http://127.0.0.1:${server.address.port}/api/"

    /** While false, every request is refused (503), as by a server that is down. */
    @Volatile var on = true

    /** The text parts of each accepted case, in order. */
    val cases = mutableListOf<Map<String, String>>()

    init {
        server.createContext("/api/cases") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        if (!on) return reply(exchange, 503, "server off")
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        if (exchange.requestMethod != "POST" || boundary.isNullOrEmpty()) return reply(exchange, 400, "expected multipart POST")
        val parts = parseMultipart(exchange.requestBody.readBytes(), boundary)
        val fields = listOf("name", "gender", "birthDate", "weight", "height", "GUID")
        val file = parts["file"]
        if (fields.any { parts[it] == null } || file == null) return reply(exchange, 400, "missing part")
        val samples = readWav(file.second) ?: return reply(exchange, 422, "not a 16-bit PCM WAV")
        val text = fields.associateWith { String(parts.getValue(it).second) }
        synchronized(cases) { cases.add(text) }
        val rms = Math.sqrt(samples.map { it.toDouble() * it }.average().takeIf { !it.isNaN() } ?: 0.0) / Short.MAX_VALUE
        val response = mapOf("case_id" to text["GUID"], "_id" to "case-${ids.incrementAndGet()}",
                "filename" to file.first, "result" to "%.3f".format(java.util.Locale.ROOT, rms.coerceAtMost(1.0)))
        reply(exchange, 200, Gson().toJson(response))
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", if (status == 200) "application/json" else "text/plain")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Part name to (file name or "", content). */
    private fun parseMultipart(body: ByteArray, boundary: String): Map<String, Pair<String, ByteArray>> {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { part ->
            val headerEnd = part.indexOf("\r\n\r\n")
            if (headerEnd < 0) return@mapNotNull null
            val headers = part.substring(0, headerEnd)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@mapNotNull null
            val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: ""
            name to (fileName to part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }.toMap()
    }

    private fun readWav(bytes: ByteArray): List<Short>? {
        if (bytes.size < 44 || String(bytes, 0, 4) != "RIFF" || String(bytes, 8, 4) != "WAVE") return null
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var offset = 12
        while (offset + 8 <= bytes.size) {
            val id = String(bytes, offset, 4)
            val size = buffer.getInt(offset + 4)
            if (id == "fmt " && (buffer.getShort(offset + 8).toInt() != 1 || buffer.getShort(offset + 22).toInt() != 16)) return null
            if (id == "data") {
                val end = minOf(offset + 8 + size, bytes.size)
                return (offset + 8 until end - 1 step 2).map { buffer.getShort(it) }
            }
            offset += 8 + size
        }
        return null
    }

    override fun close() = server.stop(0)
}
