/*
 * Finds a TV's MAC address from its IP on the local network. It first tries a brand-specific
 * client call, then falls back to the kernel's neighbour table. discoverMac moves the blocking
 * work onto the IO dispatcher. discoverMacBlocking normalizes the host, asks the Samsung or LG
 * client, then reads the ARP cache, sending TCP connects and then a reachability ping to provoke
 * an entry when none is cached. ARP lookups read /proc/net/arp and fall back to running ip neigh,
 * and both parsers pass their token through one MAC normalizer. A host that cannot be resolved
 * returns Result.failure with a Spanish message.
 */
package com.lanvovia.player.util

import android.content.Context
import com.lanvovia.player.data.TvBrand
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LanMacDiscovery {

    suspend fun discoverMac(
        ip: String,
        brand: TvBrand,
        context: Context? = null,
        lgClientKey: String? = null,
    ): Result<String> = withContext(Dispatchers.IO) {
        discoverMacBlocking(ip, brand, context, lgClientKey)
    }

    private suspend fun discoverMacBlocking(
        ip: String,
        brand: TvBrand,
        context: Context?,
        lgClientKey: String?,
    ): Result<String> {
        // An unparseable IP fails at once, before any network traffic is sent.
        val host = TvIpUtil.normalizeHost(ip)
            ?: return Result.failure(IllegalArgumentException("IP inválida: $ip"))
        when (brand) {
            TvBrand.SAMSUNG -> SamsungTvClient.fetchMacAddress(host)?.let { mac ->
                DiagnosticLog.i("macdisc", "Samsung HTTP wifiMac=$mac ip=$host")
                return Result.success(mac)
            }
            // The LG lookup needs a Context, so without one the code skips straight to the ARP
            // path.
            TvBrand.LG -> if (context != null) {
                LgWebOsClient.fetchMacAddress(context, host, lgClientKey)?.let { mac ->
                    DiagnosticLog.i("macdisc", "LG SSAP getinfo mac=$mac ip=$host")
                    return Result.success(mac)
                }
            }
            else -> Unit
        }
        // These ports are used only by the TCP probe, where a refused or timed-out connect still
        // produces the traffic that fills the ARP cache.
        val ports = when (brand) {
            TvBrand.SAMSUNG -> intArrayOf(8001, 8002)
            TvBrand.LG -> intArrayOf(9761, 3000, 3001, 8080)
            else -> intArrayOf(8001, 3000)
        }
        readArpMac(host)?.let { mac ->
            DiagnosticLog.i("macdisc", "ARP cache hit mac=$mac ip=$host")
            return Result.success(mac)
        }
        // Generate traffic to the host so the kernel populates its ARP cache.
        tcpProbe(host, ports)
        // The pause gives the kernel time to record the neighbour reply before the table is
        // reread, and it blocks the IO thread for that time.
        Thread.sleep(350)
        readArpMac(host)?.let { mac ->
            DiagnosticLog.i("macdisc", "ARP after TCP probe mac=$mac ip=$host")
            return Result.success(mac)
        }
        pingProbe(host)
        Thread.sleep(350)
        readArpMac(host)?.let { mac ->
            DiagnosticLog.i("macdisc", "ARP after ping mac=$mac ip=$host")
            return Result.success(mac)
        }
        val message = when (brand) {
            TvBrand.LG ->
                "No se encontró la MAC LG. Enciende la TV, empareja (LG Connect Apps) o comprueba la IP."
            else -> "No se encontró la MAC. Comprueba IP y que la TV esté en la misma red (encendida ayuda)."
        }
        return Result.failure(IllegalStateException(message))
    }

    private fun tcpProbe(host: String, ports: IntArray) {
        for (port in ports) {
            runCatching {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(host, port), 1500)
                }
            }
        }
    }

    private fun pingProbe(host: String) {
        runCatching {
            // The reachability result is ignored because only the packets it sends matter.
            InetAddress.getByName(host).isReachable(2000)
        }
    }

    private fun readArpMac(ip: String): String? {
        return readArpFromProc(ip) ?: readArpFromIpNeigh(ip)
    }

    private fun readArpFromProc(ip: String): String? {
        return runCatching {
            // The header row is dropped, and the columns are IP, HW type, flags and HW address, so
            // index 3 holds the MAC.
            File("/proc/net/arp")
                .readLines()
                .asSequence()
                .drop(1)
                .mapNotNull { line -> parseArpLine(line, ip) }
                .firstOrNull()
        }.getOrNull()
    }

    private fun readArpFromIpNeigh(ip: String): String? {
        return runCatching {
            val process = ProcessBuilder("ip", "neigh", "show", ip)
                .redirectErrorStream(true)
                .start()
            // The command gets at most two seconds, and a hung process is killed so the lookup
            // returns null instead of blocking.
            if (!process.waitFor(2, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return null
            }
            BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                reader.lineSequence().mapNotNull { line -> parseIpNeighLine(line, ip) }.firstOrNull()
            }
        }.getOrNull()
    }

    private fun parseArpLine(line: String, ip: String): String? {
        val parts = line.trim().split(Regex("\\s+"))
        if (parts.size < 4) return null
        if (parts[0] != ip) return null
        return normalizeDiscoveredMac(parts[3])
    }

    private fun parseIpNeighLine(line: String, ip: String): String? {
        if (!line.trim().startsWith("$ip ")) return null
        val parts = line.trim().split(Regex("\\s+"))
        val macToken = parts.getOrNull(4) ?: return null
        return normalizeDiscoveredMac(macToken)
    }

    private fun normalizeDiscoveredMac(raw: String): String? {
        val candidate = raw.trim().uppercase(Locale.US)
        // Entries for neighbours the kernel has not resolved are rejected here, so the caller
        // keeps probing.
        if (candidate == "00:00:00:00:00:00" || candidate == "<INCOMPLETE>") return null
        if (!WakeOnLanHelper.isValidMac(candidate)) return null
        // Any exception from normalizeMac becomes null rather than escaping.
        return runCatching { WakeOnLanHelper.normalizeMac(candidate) }.getOrNull()
    }
}
