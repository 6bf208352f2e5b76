/*
 * Adapts a callback-driven WebSocket client to coroutines. connect suspends until the handshake
 * succeeds or fails. Each non-blank incoming text is queued in an unbounded channel, and
 * receiveText polls that channel until a deadline. A close from either side also closes the
 * channel, so pending reads return null.
 */
package com.lanvovia.player.util

import java.net.URI
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel

import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake

/**
 * WebSocket (RFC6455) vía java-websocket; la URL se construye con [java.net.URI].
 */
class LgWebOsSocketTransport private constructor(
    private val client: WebSocketClient,
    private val inbox: Channel<String>
) {

    val isOpen: Boolean get() = client.isOpen

    fun send(text: String) {
        DiagnosticLog.i("lgwebos", "send ${text.take(120)}")
        client.send(text)
    }

    /**
     * deadlineMs is an absolute wall-clock time, not a duration: a deadline 1000 ms away gives
     * about five polls 200 ms apart before null. Messages already buffered are still returned
     * after the channel closes.
     */
    suspend fun receiveText(deadlineMs: Long): String? {
        while (System.currentTimeMillis() < deadlineMs) {
            val r = inbox.tryReceive()
            if (r.isSuccess) return r.getOrNull()
            if (r.isClosed) return null
            delay(200)
        }
        return null
    }

    fun close() {
        runCatching { client.close() }
        inbox.close()
    }

    companion object {
        suspend fun connect(url: String): LgWebOsSocketTransport {
            val inbox = Channel<String>(Channel.UNLIMITED)
            val opened = CompletableDeferred<Unit>()
            val connectError = AtomicReference<Exception?>(null)
            val uri = URI(url)
            val client = object : WebSocketClient(uri) {
                override fun onOpen(handshakedata: ServerHandshake) {
                    DiagnosticLog.i("lgwebos", "socket open $url")
                    opened.complete(Unit)
                }

                override fun onMessage(message: String?) {
                    // Blank frames are dropped here, so receiveText never hands back a blank
                    // string.
                    if (message.isNullOrBlank()) return
                    DiagnosticLog.i("lgwebos", "raw ${message.take(200)}")
                    inbox.trySend(message)
                }

                override fun onClose(code: Int, reason: String?, remote: Boolean) {
                    DiagnosticLog.i("lgwebos", "socket close code=$code reason=$reason")
                    inbox.close()
                    // A close that arrives before onOpen fails the pending connect with the
                    // server's reason, or with the close code when that reason is blank.
                    if (!opened.isCompleted) {
                        val cause =
                            reason?.takeIf { it.isNotBlank() } ?: "WebSocket cerrado ($code)"
                        opened.completeExceptionally(IllegalStateException(cause))
                    }
                }

                override fun onError(ex: Exception?) {
                    DiagnosticLog.w("lgwebos", "socket error", ex)
                    connectError.set(ex)
                    if (!opened.isCompleted) {
                        opened.completeExceptionally(ex ?: IllegalStateException("WebSocket error"))
                    }
                }
            }
            // Zero turns off the library's lost-connection ping checks, so the client does not
            // drop an idle socket on its own.
            client.connectionLostTimeout = 0
            client.connect()
            try {
                // connect() returns at once; this suspension is what waits for onOpen, onClose or
                // onError.
                opened.await()
            } catch (e: Exception) {
                client.close()
                inbox.close()
                // An exception recorded by onError is rethrown in preference to the one the
                // deferred was failed with.
                throw connectError.get() ?: e
            }
            return LgWebOsSocketTransport(client, inbox)
        }
    }
}
