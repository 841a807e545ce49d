package unnamed

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Serves the regular files of one folder over plain HTTP on the loopback address. GET /files
 * lists the names, one a line; GET /files/<name> sends one file. Every request must carry the
 * share key in X-Share-Key. The token handed to guests is "<address>:<port>:<key>", so it alone
 * leads a guest to the host.
 */
class LanFileHost(private val folder: File) {
    val running = AtomicBoolean(false)
    var serverSocket: ServerSocket? = null
    var token: String = ""
        private set
    private val key = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /** Opens the server socket and the accept thread; each client runs in DispatchRunnable case 7. */
    fun start() {
        val socket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        serverSocket = socket
        token = "${socket.inetAddress.hostAddress}:${socket.localPort}:$key"
        running.set(true)
        val acceptor = Thread({
            while (running.get()) {
                val client = try { socket.accept() } catch (e: IOException) { break }
                Thread(DispatchRunnable(7, this, client), "lan-file-client").start()
            }
        }, "lan-file-host")
        acceptor.isDaemon = true
        acceptor.start()
    }

    /** Answers one HTTP request on the client socket, then closes it. */
    fun handleClient(client: Socket) {
        client.use { s ->
            s.soTimeout = 15000
            val input = BufferedInputStream(s.getInputStream())
            val request = readLine(input) ?: return
            var sentKey: String? = null
            while (true) {
                val line = readLine(input) ?: break
                if (line.isEmpty()) break
                val colon = line.indexOf(':')
                if (colon > 0 && line.substring(0, colon).trim().equals(KEY_HEADER, ignoreCase = true)) {
                    sentKey = line.substring(colon + 1).trim()
                }
            }
            val out = BufferedOutputStream(s.getOutputStream())
            val path = request.split(" ").getOrElse(1) { "" }.substringBefore('?')
            if (sentKey != key) {
                respond(out, 403, "Forbidden", "Wrong share key\n".toByteArray())
            } else if (path == "/files") {
                val names = folder.listFiles()?.filter { it.isFile }?.map { it.name }?.sorted() ?: emptyList()
                respond(out, 200, "OK", names.joinToString("") { it + "\n" }.toByteArray())
            } else {
                val file = File(folder, URLDecoder.decode(path.removePrefix("/files/"), "UTF-8"))
                if (!path.startsWith("/files/") || file.parentFile != folder || !file.isFile) {
                    respond(out, 404, "Not Found", "No such file\n".toByteArray())
                } else {
                    writeHead(out, 200, "OK", file.length())
                    file.inputStream().use { it.copyTo(out) }
                }
            }
            out.flush()
        }
    }

    private fun respond(out: OutputStream, code: Int, reason: String, body: ByteArray) {
        writeHead(out, code, reason, body.size.toLong())
        out.write(body)
    }

    private fun writeHead(out: OutputStream, code: Int, reason: String, length: Long) {
        out.write("HTTP/1.1 $code $reason\r\nContent-Length: $length\r\nConnection: close\r\n\r\n".toByteArray())
    }

    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return if (line.isEmpty()) null else line.toString()
            if (b == '\n'.code) return line.toString().trimEnd('\r')
            line.append(b.toChar())
        }
    }

    companion object {
        private const val KEY_HEADER = "X-Share-Key"

        /** Splits a token into the host's base URL and the share key. */
        private fun parse(token: String): Pair<String, String> {
            val parts = token.trim().split(":")
            if (parts.size != 3 || parts[1].toIntOrNull() == null) throw IOException("Invalid file share token")
            return "http://${parts[0]}:${parts[1]}" to parts[2]
        }

        private fun open(token: String, url: String): HttpURLConnection {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 15000
            conn.setRequestProperty(KEY_HEADER, parse(token).second)
            return conn
        }

        @JvmStatic
        fun fileUrl(token: String, name: String): String =
            parse(token).first + "/files/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20")

        /** The names the host behind the token shares (blocking: call it off the main thread). */
        @JvmStatic
        fun fetchList(token: String): List<String> {
            val conn = open(token, parse(token).first + "/files")
            try {
                if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode} ${conn.responseMessage}")
                return conn.inputStream.bufferedReader().readLines().filter { it.isNotEmpty() }
            } finally {
                conn.disconnect()
            }
        }

        /**
         * Saves one shared file as target; false when the host refuses it. Written beside the
         * target first, so a guest saving into the folder it also hosts does not cut the source.
         */
        @JvmStatic
        fun download(token: String, name: String, target: File): Boolean {
            val conn = open(token, fileUrl(token, name))
            try {
                if (conn.responseCode != 200) return false
                target.parentFile?.mkdirs()
                val part = File(target.path + ".part")
                conn.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
                return part.renameTo(target)
            } finally {
                conn.disconnect()
            }
        }
    }
}
