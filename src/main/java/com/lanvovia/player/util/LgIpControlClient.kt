/*
 * Sends single text commands to a TV over its IP Control protocol on TCP port 9761 and turns the
 * replies into results for callers. Each public call goes through command, which checks host and
 * keycode, derives an AES-128 key from the keycode with PBKDF2, encrypts the message, opens one
 * socket, reads the reply with readResponse and decrypts it. A request frame is a random IV
 * encrypted with AES-ECB, followed by the message encrypted with AES-CBC, and replies are parsed
 * in the same shape. The suspend wrappers move the blocking socket work to Dispatchers.IO and
 * report failures as Result or ConnectResult values instead of throwing.
 */
package com.lanvovia.player.util

import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cliente del protocolo IP Control de LG (puerto TCP 9761).
 * Cifrado PBKDF2 + AES-128-CBC.
 */
object LgIpControlClient {

    private const val TAG = "lgip"
    const val PORT = 9761
    private const val TIMEOUT_MS = 5_000
    /**
     * command derives the key again on every call, so every command pays for this many PBKDF2
     * rounds.
     */
    private const val PBKDF2_ITERATIONS = 16_384
    /**
     * AES block size in bytes. Frames must be whole blocks, and the IV takes the first block.
     */
    private const val BLOCK = 16
    private val CHARSET = Charsets.US_ASCII
    private val KEYCODE_RE = Regex("^[A-Z0-9]{8}$")
    private val SALT = byteArrayOf(
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
    )

    /**
     * Trims and upper-cases before matching, so " gjm4dmi5 " becomes "GJM4DMI5", while "abc" or a
     * nine-character code gives null.
     */
    fun normalizeKeycode(raw: String): String? {
        val k = raw.trim().uppercase()
        return k.takeIf { KEYCODE_RE.matches(it) }
    }

    sealed class ConnectResult {
        data object Ok : ConnectResult()
        data class Failed(val message: String) : ConnectResult()
    }

    /**
     * Returns Ok only when the TV answers "ON", in any case, to the state query. Any other reply,
     * or any exception, becomes Failed, and exceptions are mapped through userMessage.
     */
    suspend fun probe(host: String, keycode: String): ConnectResult = withContext(Dispatchers.IO) {
        try {
            val state = command(host, keycode, "GET_IPCONTROL_STATE")
            if (state.equals("ON", ignoreCase = true)) ConnectResult.Ok
            else ConnectResult.Failed("Respuesta inesperada: $state")
        } catch (e: Throwable) {
            ConnectResult.Failed(userMessage(e))
        }
    }

    suspend fun powerOff(host: String, keycode: String): Result<Unit> =
        sendOk(host, keycode, "POWER off")

    /**
     * Out-of-range levels are clamped, not rejected, so 150 sends "VOLUME_CONTROL 100" and -5
     * sends "VOLUME_CONTROL 0".
     */
    suspend fun setVolume(host: String, keycode: String, volume: Int): Result<Unit> =
        sendOk(host, keycode, "VOLUME_CONTROL ${volume.coerceIn(0, 100)}")

    suspend fun setInput(host: String, keycode: String, inputId: String): Result<Unit> {
        // An unrecognized input fails here, before any connection is opened.
        val code = mapInput(inputId)
            ?: return Result.failure(IllegalArgumentException("Fuente no soportada en IP Control: $inputId"))
        return sendOk(host, keycode, "INPUT_SELECT $code")
    }

    suspend fun getMacAddress(host: String, keycode: String, type: String = "wired"): Result<String> =
        withContext(Dispatchers.IO) { runCatching { command(host, keycode, "GET_MACADDRESS $type").trim() } }

    suspend fun queryStatus(host: String, keycode: String): Result<TvStateReport> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Each command opens its own connection, so a status query makes two round trips.
                val currentApp = command(host, keycode, "CURRENT_APP")
                // Power state is taken from whether the current-app reply holds any non-blank
                // text.
                val powered = currentApp.isNotBlank()
                val appId = parseCurrentApp(currentApp)
                // If the volume query fails or its reply has no "VOL:" number, volume is null and
                // the rest of the report still succeeds.
                val volume = runCatching {
                    val vol = command(host, keycode, "CURRENT_VOL")
                    Regex("VOL:(\\d+)").find(vol)?.groupValues?.getOrNull(1)?.toIntOrNull()
                }.getOrNull()
                // Inputs are a fixed HDMI list and are not read from the TV.
                TvStateReport(
                    powerState = if (powered) "active" else "off",
                    mainApp = appId,
                    foregroundApp = appId,
                    volume = volume,
                    inputs = defaultInputs(),
                )
            }
        }

    /**
     * Any reply other than "OK", ignoring case, throws, so the caller gets Result.failure with the
     * raw reply in its message.
     */
    private suspend fun sendOk(host: String, keycode: String, message: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                val resp = command(host, keycode, message)
                if (!resp.equals("OK", ignoreCase = true)) {
                    throw IllegalStateException("Respuesta no OK: $resp")
                }
            }
        }

    /**
     * Both checks run before key derivation or any network activity, so bad input throws
     * IllegalArgumentException without connecting.
     */
    internal fun command(host: String, keycode: String, message: String): String {
        val ip = TvIpUtil.normalizeHost(host)
            ?: throw IllegalArgumentException("IP de TV inválida: $host")
        val key = normalizeKeycode(keycode)
            ?: throw IllegalArgumentException("Código IP inválido (8 letras/números, ej. GJM4DMI5)")
        val cipherKey = deriveKey(key)
        val encoded = encode(message, cipherKey)
        DiagnosticLog.i(TAG, "→ $message ($ip:$PORT)")
        // use closes the socket whether the block returns or throws. The return inside exits
        // command with the decoded text.
        Socket().use { socket ->
            socket.soTimeout = TIMEOUT_MS
            socket.tcpNoDelay = true
            socket.connect(InetSocketAddress(ip, PORT), TIMEOUT_MS)
            socket.getOutputStream().write(encoded)
            socket.getOutputStream().flush()
            val ciphertext = readResponse(socket)
            val decoded = decode(ciphertext, cipherKey)
            DiagnosticLog.i(TAG, "← ${decoded.take(80)}")
            return decoded
        }
    }

    /**
     * Lee hasta tener al menos dos bloques completos (IV + datos) y varias rondas sin datos nuevos,
     * o hasta agotar el plazo.
     */
    private fun readResponse(socket: Socket): ByteArray {
        // The first phase polls available() every 50 ms. Once the buffer holds at least 32 bytes
        // and a whole number of blocks, three idle rounds in a row end the phase, which is about
        // 150 ms with no new data. Any new bytes reset that count.
        val input = socket.getInputStream()
        val buf = ByteArrayOutputStream()
        val chunk = ByteArray(256)
        val deadline = System.currentTimeMillis() + TIMEOUT_MS
        var idleRounds = 0
        while (System.currentTimeMillis() < deadline) {
            val avail = try {
                input.available()
            } catch (_: Throwable) {
                0
            }
            if (avail > 0) {
                val n = input.read(chunk, 0, minOf(chunk.size, avail))
                if (n > 0) {
                    buf.write(chunk, 0, n)
                    idleRounds = 0
                    continue
                }
            }
            if (buf.size() >= 32 && buf.size() % BLOCK == 0) {
                idleRounds++
                if (idleRounds >= 3) break
            }
            Thread.sleep(50)
        }
        // If polling ended with fewer than 32 bytes, blocking reads go on until one of these
        // happens: a read returns nothing or throws, the deadline passes, or the buffer reaches a
        // valid frame size.
        if (buf.size() < 32) {
            while (System.currentTimeMillis() < deadline) {
                val n = try {
                    input.read(chunk)
                } catch (_: Throwable) {
                    -1
                }
                if (n <= 0) break
                buf.write(chunk, 0, n)
                if (buf.size() >= 32 && buf.size() % BLOCK == 0) break
            }
        }
        val raw = buf.toByteArray()
        // A valid reply is one IV block plus at least one data block. So 16 or 40 bytes are
        // rejected here, while 32 or 48 bytes pass.
        if (raw.size < 32 || raw.size % BLOCK != 0) {
            throw IllegalStateException("Respuesta IP Control incompleta (${raw.size} bytes)")
        }
        return raw
    }

    private fun deriveKey(keycode: String): ByteArray {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val spec = PBEKeySpec(
            keycode.toCharArray(),
            SALT,
            PBKDF2_ITERATIONS,
            128,
        )
        // The 128-bit output serves as the AES-128 key for both the ECB step and the CBC step.
        return factory.generateSecret(spec).encoded
    }

    /** El IV va cifrado con AES-ECB delante de los datos cifrados con AES-CBC. */
    private fun encode(message: String, key: ByteArray): ByteArray {
        // A fresh random IV is made for each message. It is sent encrypted with ECB under the same
        // key, so the receiver can recover it before decrypting the CBC part.
        val iv = ByteArray(BLOCK).also { secureRandom.nextBytes(it) }
        // The terminator is added first, then padding. For example, "POWER off\r" is 10
        // characters, so six characters of code 6 fill one 16-byte block, the exact size the
        // NoPadding ciphers need.
        val padded = padMessage(terminateMessage(message)).toByteArray(CHARSET)
        val ivEcb = Cipher.getInstance("AES/ECB/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
        }.doFinal(iv)
        val data = Cipher.getInstance("AES/CBC/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        }.doFinal(padded)
        // The frame is 16 bytes of IV plus at least one data block, which matches the 32-byte
        // minimum that readResponse expects.
        return ivEcb + data
    }

    private fun decode(cipherBytes: ByteArray, key: ByteArray): String {
        // This relies on readResponse having checked the length. The first block is the encrypted
        // IV and the rest is CBC data.
        val ivCipher = cipherBytes.copyOfRange(0, BLOCK)
        val data = cipherBytes.copyOfRange(BLOCK, cipherBytes.size)
        val iv = Cipher.getInstance("AES/ECB/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"))
        }.doFinal(ivCipher)
        val plain = Cipher.getInstance("AES/CBC/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        }.doFinal(data)
        var text = String(plain, CHARSET)
        // Reply text ends at the first newline. If there is none, trailing pad characters (codes 1
        // to 16) and spaces are stripped instead.
        val end = text.indexOf('\n')
        if (end >= 0) text = text.substring(0, end)
        else text = text.trimEnd { it in '\u0001'..'\u0010' || it == ' ' }
        return text
    }

    private fun terminateMessage(message: String): String = "$message\r"

    /**
     * Padding is always added. A message that is already a multiple of 16 first gets a space, so
     * 16 characters become 17, and then 15 characters of code 15 bring it to 32. Otherwise pad is
     * 16 minus the remainder, and each pad character's code equals the pad length.
     */
    private fun padMessage(message: String): String {
        var result = message
        if (result.length % BLOCK == 0) {
            result += " "
        }
        val remainder = result.length % BLOCK
        if (remainder != 0) {
            val pad = BLOCK - remainder
            result += Char(pad).toString().repeat(pad)
        }
        return result
    }

    /**
     * One instance is shared by every encode call to generate IVs.
     */
    private val secureRandom = SecureRandom()

    /**
     * Returns the token after "APP:" when there is one, otherwise the whole raw reply. Blank input
     * gives null.
     */
    internal fun parseCurrentApp(raw: String): String? {
        if (raw.isBlank()) return null
        return Regex("APP:(\\S+)").find(raw)?.groupValues?.getOrNull(1)
            ?: raw.takeIf { it.isNotBlank() }
    }

    private fun mapInput(inputId: String): String? {
        // Case and surrounding spaces are ignored. "hdmi2", ids containing "hdmi_2" and dotted ids
        // ending in ".hdmi2" all map to "hdmi2".
        val id = inputId.trim().lowercase()
        return when {
            id == "hdmi1" || id.contains("hdmi_1") || id.endsWith(".hdmi1") -> "hdmi1"
            id == "hdmi2" || id.contains("hdmi_2") || id.endsWith(".hdmi2") -> "hdmi2"
            id == "hdmi3" || id.contains("hdmi_3") || id.endsWith(".hdmi3") -> "hdmi3"
            id == "hdmi4" || id.contains("hdmi_4") || id.endsWith(".hdmi4") -> "hdmi4"
            // The branches are tried in order, so an id containing "livetv" maps to "dtv" even if
            // it also contains "composite".
            id == "dtv" || id.contains("livetv") -> "dtv"
            id == "av" || id.contains("composite") -> "av"
            id == "component" -> "component"
            id.matches(Regex("hdmi[1-4]")) -> id
            else -> null
        }
    }

    internal fun defaultInputs(): List<TvInputOption> = listOf(
        TvInputOption("hdmi1", "HDMI 1"),
        TvInputOption("hdmi2", "HDMI 2"),
        TvInputOption("hdmi3", "HDMI 3"),
        TvInputOption("hdmi4", "HDMI 4"),
    )

    /**
     * Maps exception text by substring. Timeouts and refused connections get fixed guidance
     * messages, any other non-blank message is passed through, and an exception with no message
     * gets "Error IP Control".
     */
    internal fun userMessage(e: Throwable): String {
        val msg = e.message?.trim().orEmpty()
        return when {
            msg.contains("timed out", ignoreCase = true) || msg.contains("Timeout", ignoreCase = true) ->
                "Tiempo agotado — comprueba IP, red y que IP Control esté activado"
            msg.contains("ECONNREFUSED", ignoreCase = true) || msg.contains("Connection refused", ignoreCase = true) ->
                "Conexión rechazada en puerto $PORT — activa Control de dirección IP"
            msg.contains("Código IP inválido") -> msg
            msg.isNotBlank() -> msg
            else -> "Error IP Control"
        }
    }
}
