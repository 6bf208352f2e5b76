/*
 * Sends a Wake-on-LAN magic packet over UDP from a coroutine. sendMagicPacket checks the MAC, then
 * hands the blocking work to one shared single-thread executor and resumes with its Result. The
 * blocking path builds the packet bytes and holds an optional Wi-Fi multicast lock. For three
 * rounds it sends to every address in a target set, then to each active interface's broadcast
 * addresses from a socket bound to that interface's IPv4 address. Interface discovery feeds both
 * sending paths, and each successful send adds to one counter; the call fails only if that counter
 * stays zero.
 */
package com.lanvovia.player.util

import android.content.Context
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketAddress
import java.net.SocketException
import java.util.Enumeration
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.io.use

object WakeOnLanHelper {

    private const val TAG = ""
    private const val DEFAULT_PORT = 9
    private val MAC_PATTERN = Regex("")
    /**
     * One thread runs every blocking send, so concurrent calls queue rather than overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun isValidMac(mac: String): Boolean = MAC_PATTERN.matches(mac.trim())

    fun normalizeMac(mac: String): String {
        val parts = mac.trim().split(*charArrayOf())
        require(parts.size == 6) { "MAC inválida" }
        // Each part is parsed as hexadecimal, so a non-hex part throws NumberFormatException in
        // addition to the part-count check.
        return parts.joinToString(":") { "".format(Locale.US, it.toInt(16)) }
    }

    /**
     * An invalid MAC resumes at once with a failure and never reaches the executor. Otherwise
     * runCatching turns any exception from the blocking send, including the zero-sends case, into
     * a failed Result instead of throwing.
     */
    suspend fun sendMagicPacket(macAddress: String, port: Int = DEFAULT_PORT, context: Context? = null): Result<Unit> =
        suspendCoroutine { cont ->
            if (!isValidMac(macAddress)) {
                cont.resume(Result.failure(IllegalArgumentException("MAC inválida")))
                return@suspendCoroutine
            }
            executor.execute {
                cont.resume(runCatching { sendMagicPacketBlocking(macAddress, port, context) })
            }
        }

    private fun sendMagicPacketBlocking(macAddress: String, port: Int, context: Context?) {
        val macBytes = macToBytes(macAddress)
        // 6 header bytes plus 16 copies of the 6-byte MAC gives 102 bytes.
        val packetBytes = ByteArray(6 + 16 * 6)

        // Header: 6 bytes de 0xFF
        for (i in 0 until 6) packetBytes[i] = 0xFF.toByte()

        // 16 repeticiones de la MAC
        for (i in 0 until 16) {
            // Copy i starts at 6 + 6i, so the last copy (i = 15) occupies bytes 96 to 101, the
            // final index.
            macBytes.copyInto(packetBytes, destinationOffset = 6 + i * 6)
        }

        // This is null without a context or WifiManager; the finally releases it however sending
        // ends.
        val multicastLock = acquireMulticastLock(context)
        try {
            // Construir lista de destinos: global + broadcasts detectados
            val targets = LinkedHashSet<Pair<String, Int>>()
            fun add(addr: String, port: Int) { targets.add(addr to port) }

            add("", port)

            discoverBroadcastAddresses().forEach { inet ->
                inet.hostAddress?.let { add(it, port) }
            }

            // Puertos a probar: con el 9 también el 7 (echo), si no solo el especificado
            val ports = if (port == 9) intArrayOf(9, 7) else intArrayOf(port)

            // This is a count rather than a flag, since both send helpers return numbers that are
            // summed.
            var sentAny = 0

            // Enviar varias veces a todos los targets y puertos
            for (repeat in 0 until 3) {
                // With port 9 each round tries ports 9 and 7, so the round makes twice as many
                // global sends as there are targets.
                for (p in ports) {
                    for ((addr, _) in targets) {
                        sentAny += sendGlobalBroadcast(packetBytes, addr, p, repeat)
                    }
                }

                // Enviar por cada interfaz con su dirección de broadcast
                sentAny += sendPerInterface(packetBytes, ports, repeat)

                // Separar un poco los intentos
                if (repeat < 2) {
                    // The sleep only follows rounds 0 and 1, giving two 120 ms pauses and none
                    // after the last round.
                    Thread.sleep(120)
                }
            }

            if (sentAny == 0) {
                throw IllegalStateException("No se pudo enviar el paquete WOL")
            }
        } finally {
            releaseMulticastLock(multicastLock)
        }
    }

    /**
     * Returns 1 or 0 so callers can sum the results; a failure to resolve, open or send is logged
     * and swallowed.
     */
    private fun sendGlobalBroadcast(packetBytes: ByteArray, address: String, targetPort: Int, attempt: Int): Int =
        runCatching {
            DatagramSocket().use { socket ->
                socket.broadcast = true
                socket.reuseAddress = true
                val inet = InetAddress.getByName(address)
                val packet = DatagramPacket(packetBytes, packetBytes.size, inet, targetPort)
                socket.send(packet)
                DiagnosticLog.i(TAG, "magic packet → $address:$targetPort" + "" + (attempt + 1) + ")")
            }
            1
        }.getOrElse {
            DiagnosticLog.w(TAG, "send failed $address:$targetPort", it)
            0
        }

    private fun sendPerInterface(packetBytes: ByteArray, ports: IntArray, attempt: Int): Int {
        var sentAny = 0
        // An interface with no non-loopback address containing a dot (IPv4 form) is skipped.
        discoverActiveInterfaces().forEach { iface ->
            val hostIp = iface.interfaceAddresses
                .mapNotNull { it.address?.hostAddress }
                .firstOrNull { it.contains('.') && !it.startsWith("127.") }
                ?: return@forEach

            iface.interfaceAddresses.forEach { ia ->
                val bcast = ia.broadcast?.hostAddress ?: return@forEach
                ports.forEach { p ->
                    runCatching {
                        // The socket is created unbound so reuseAddress can be set before bind.
                        // Port 0 picks an ephemeral port on the interface's own address.
                        DatagramSocket(null as SocketAddress?).use { socket ->
                            socket.reuseAddress = true
                            socket.bind(InetSocketAddress(hostIp, 0))
                            socket.broadcast = true
                            val packet = DatagramPacket(packetBytes, packetBytes.size, InetAddress.getByName(bcast), p)
                            socket.send(packet)
                            DiagnosticLog.i(
                                TAG,
                                "magic packet via " + hostIp + "" + bcast + ":" + p + "" + (attempt + 1) + ")"
                            )
                        }
                        // This counts only after send returned without an exception.
                        sentAny++
                    }.onFailure {
                        DiagnosticLog.w(TAG, "iface send failed " + hostIp + "" + bcast + ":" + p, it)
                    }
                }
            }
        }
        return sentAny
    }

    private fun acquireMulticastLock(context: Context?): WifiManager.MulticastLock? {
        if (context == null) return null
        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return null
        return runCatching {
            wifiManager.createMulticastLock(TAG).apply {
                // Because the lock is not reference-counted, one release undoes the acquire.
                setReferenceCounted(false)
                acquire()
            }
        }.getOrNull()
    }

    private fun releaseMulticastLock(lock: WifiManager.MulticastLock?) {
        // A null lock does nothing, and errors from release are ignored.
        runCatching { lock?.release() }
    }

    private fun macToBytes(macStr: String): ByteArray {
        val hex = macStr.trim().split(*charArrayOf())
        require(hex.size == 6) { "MAC inválida" }
        // Values above 127 wrap into negative bytes, e.g. "FF" gives 255, which becomes -1,
        // keeping the same bit pattern.
        return ByteArray(6) { idx -> hex[idx].toInt(16).toByte() }
    }

    private fun discoverBroadcastAddresses(): List<InetAddress> = try {
        discoverActiveInterfaces()
            .asSequence()
            .flatMap { iface ->
                iface.interfaceAddresses.asSequence()
            }
            .mapNotNull { address -> address.broadcast }
            .distinctBy { address -> address.hostAddress }
            .toList()
    } catch (e: SocketException) {
        // If enumeration fails, only the fixed target remains.
        emptyList()
    }

    private fun discoverActiveInterfaces(): List<NetworkInterface> =
        try {
            NetworkInterface.getNetworkInterfaces()
                .toList()
                .filter { iface -> iface.isUp && !iface.isLoopback }
        } catch (e: SocketException) {
            emptyList()
        }

    /**
     * This drains the enumeration once; it cannot be iterated again afterwards.
     */
    private fun <T> Enumeration<T>.toList(): List<T> {
        val result = mutableListOf<T>()
        while (hasMoreElements()) {
            result.add(nextElement())
        }
        return result
    }

}
