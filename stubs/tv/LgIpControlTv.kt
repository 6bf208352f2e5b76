// Stands in for an LG TV's IP control (TCP port 9761): each command arrives encrypted with a key
// derived from the keycode the TV shows (PBKDF2-SHA256, AES-128; an ECB-encrypted IV, then the
// CBC-encrypted command ending in CR) and is answered the same way, the reply ending in LF.
package stubs.tv

import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

class LgIpControlTv(host: String, val keycode: String, val mac: String, port: Int = 9761) : AutoCloseable {
    private val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(host, port)) }
    private val key = SecretKeySpec(
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(keycode.toCharArray(), ByteArray(16), 16_384, 128)).encoded,
        "AES",
    )
    @Volatile var poweredOn = true
    @Volatile var volume = 10
    @Volatile var input = "hdmi1"

    init {
        thread(isDaemon = true, name = "lg-ip-control") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { socket.use(::serve) }
            }
        }
    }

    private fun serve(socket: Socket) {
        socket.soTimeout = 1_000
        // A wrong keycode decrypts to noise with no CR: the read times out and the TV says nothing.
        val command = runCatching { readCommand(socket.getInputStream()) }.getOrNull() ?: return
        val reply = answer(command)
        log("LG IP control: $command -> ${reply.ifEmpty { "(blank)" }}")
        socket.getOutputStream().write(encrypt("$reply\n"))
    }

    private fun answer(command: String): String {
        val (verb, arg) = command.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        // Only these verbs are understood; any other, including commands a real TV takes such as
        // VOLUME_MUTE, gets NG.
        return when (verb) {
            "GET_IPCONTROL_STATE" -> if (poweredOn) "ON" else "OFF"
            "POWER" -> if (arg == "off") "OK".also { poweredOn = false } else "NG"
            "VOLUME_CONTROL" -> arg.toIntOrNull()?.takeIf { it in 0..100 }?.let { volume = it; "OK" } ?: "NG"
            "INPUT_SELECT" -> if (arg in INPUTS) "OK".also { input = arg } else "NG"
            "GET_MACADDRESS" -> if (arg == "wired") mac else "NG"
            // A TV in standby runs no app.
            "CURRENT_APP" -> if (poweredOn) "APP:com.webos.app.$input" else ""
            "CURRENT_VOL" -> "VOL:$volume"
            else -> "NG"
        }
    }

    private fun readCommand(input: InputStream): String? {
        val ivBlock = input.readNBytes(16).takeIf { it.size == 16 } ?: return null
        val iv = Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.DECRYPT_MODE, key) }.doFinal(ivBlock)
        val cbc = Cipher.getInstance("AES/CBC/NoPadding").apply { init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv)) }
        val text = StringBuilder()
        while ('\r' !in text) {
            val block = input.readNBytes(16).takeIf { it.size == 16 } ?: return null
            text.append(String(cbc.update(block), Charsets.US_ASCII))
        }
        return text.substring(0, text.indexOf('\r'))
    }

    private fun encrypt(message: String): ByteArray {
        val iv = ByteArray(16).also { random.nextBytes(it) }
        val padded = (if (message.length % 16 == 0) "$message " else message).let { m ->
            val pad = 16 - m.length % 16
            m + Char(pad).toString().repeat(pad)
        }
        val ivBlock = Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key) }.doFinal(iv)
        val data = Cipher.getInstance("AES/CBC/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv)) }
            .doFinal(padded.toByteArray(Charsets.US_ASCII))
        return ivBlock + data
    }

    override fun close() = server.close()

    private companion object {
        val random = SecureRandom()
        val INPUTS = setOf("hdmi1", "hdmi2", "hdmi3", "hdmi4", "dtv", "av", "component")
    }
}
