// Starts the TV stand-ins (an LG webOS TV, an LG IP-control TV and a Samsung TV) on one loopback
// address, at the ports the player's TV clients use; the player's TV IP setting points at it.
package stubs.tv

import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.util.Timer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.schedule
import org.java_websocket.WebSocket
import org.java_websocket.server.WebSocketServer

/** Usage: [host] [keycode] [--refuse-pairing]; defaults 127.0.0.1 and AB12CD34. */
fun main(args: Array<String>) {
    val host = args.firstOrNull { !it.startsWith("--") } ?: "127.0.0.1"
    val keycode = args.filter { !it.startsWith("--") }.getOrNull(1) ?: "AB12CD34"
    startTvStandIns(host, keycode, "--refuse-pairing" !in args)
    log("Ctrl+C stops them.")
    Thread.currentThread().join()
}

/** Starts the three TVs; the app's launcher starts them the same way. */
fun startTvStandIns(host: String = "127.0.0.1", keycode: String = "AB12CD34", accept: Boolean = true) {
    LgWebOsTv(host, "02:00:00:00:00:01", accept).startAndWait()
    LgIpControlTv(host, keycode, "02:00:00:00:00:02")
    SamsungTv(host, "02:00:00:00:00:03", accept).startAndWait()
    log("TV stand-ins on $host: LG webOS :3000, LG IP control :9761 (keycode $keycode), Samsung :8001/:8002 (standby)")
    log("Pairing prompts are ${if (accept) "accepted" else "refused"} after a second.")
}

internal fun log(message: String) = println("[tv] $message")

private val timer = Timer("tv-stand-ins", true)

internal fun later(delayMs: Long, action: () -> Unit) {
    timer.schedule(delayMs) { action() }
}

/** A WebSocket server whose start waits until it listens, or throws why it cannot. */
abstract class StandInSocketServer(address: InetSocketAddress) : WebSocketServer(address) {
    private val started = CompletableFuture<Unit>()

    init {
        isReuseAddr = true
    }

    open fun startAndWait() {
        start()
        try {
            started.get(10, TimeUnit.SECONDS)
        } catch (e: ExecutionException) {
            throw e.cause!!
        }
    }

    override fun onStart() {
        started.complete(Unit)
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        if (conn == null) started.completeExceptionally(ex) else log("socket error: $ex")
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = Unit
}

private val tlsByHost = ConcurrentHashMap<String, SSLContext>()

/** A TV serves its own self-signed certificate; keytool makes one for the stand-in's address. */
internal fun selfSignedTls(host: String): SSLContext = tlsByHost.getOrPut(host) {
    val store = Files.createTempDirectory("tv-tls").resolve("tv.p12").toFile().apply { deleteOnExit() }
    val pass = "stand-in"
    val keytool = File(System.getProperty("java.home"), "bin/keytool").path
    val process = ProcessBuilder(
        keytool, "-genkeypair", "-alias", "tv", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
        "-dname", "CN=$host", "-storetype", "PKCS12", "-keystore", store.path, "-storepass", pass, "-keypass", pass,
    ).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { "keytool: $output" }
    val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, pass.toCharArray()) } }
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass.toCharArray()) }
    SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
}
