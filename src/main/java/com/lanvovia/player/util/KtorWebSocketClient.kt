/*
 * Builds one lazily created, OkHttp-backed Ktor client with WebSockets. Its TLS uses a trust
 * manager and a hostname check that treat local addresses differently. The trust manager wraps the
 * platform default one and skips its server check only when a socket's peer is loopback,
 * site-local or link-local. The hostname check passes such peers before falling back to OkHttp's
 * standard verifier.
 */
package com.lanvovia.player.util

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.WebSockets
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager
import okhttp3.internal.tls.OkHostnameVerifier

/**
 * The app's one HTTP and WebSocket client: backend Realtime and the Samsung TV remote.
 * A TV serves its own self-signed certificate, so a peer at a LAN or loopback IP address is
 * accepted as it is; every other host is checked as usual.
 */
object KtorWebSocketClient {
    val http: HttpClient by lazy {
        // The same LanTrust instance goes to both the SSL context and OkHttp's socket factory
        // setting.
        val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf(LanTrust), null) }
        HttpClient(OkHttp) {
            install(WebSockets)
            engine {
                config {
                    sslSocketFactory(tls.socketFactory, LanTrust)
                    // Passes when normalizeHost gives an address that is loopback, site-local or
                    // link-local; a null result or any other address goes to OkHostnameVerifier.
                    hostnameVerifier { host, session ->
                        (TvIpUtil.normalizeHost(host)?.let { isLan(InetAddress.getByName(it)) } ?: false) ||
                            OkHostnameVerifier.verify(host, session)
                    }
                }
            }
        }
    }

    private fun isLan(address: InetAddress?): Boolean =
        address != null && (address.isLoopbackAddress || address.isSiteLocalAddress || address.isLinkLocalAddress)

    private object LanTrust : X509ExtendedTrustManager() {
        // Built from the platform default trust store; the first extended X509 manager found
        // handles all delegation.
        private val system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
            .trustManagers.filterIsInstance<X509ExtendedTrustManager>().first()

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket?) {
            // Only this socket variant skips the check for local peers; the engine and plain
            // variants always delegate.
            if (!isLan(socket?.inetAddress)) system.checkServerTrusted(chain, authType, socket)
        }

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine?) =
            system.checkServerTrusted(chain, authType, engine)

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) =
            system.checkServerTrusted(chain, authType)

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, socket: Socket?) =
            system.checkClientTrusted(chain, authType, socket)

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String, engine: SSLEngine?) =
            system.checkClientTrusted(chain, authType, engine)

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
            system.checkClientTrusted(chain, authType)

        override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers
    }
}
