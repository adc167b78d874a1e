package io.prirelin.util

import android.content.Context
import android.content.pm.PackageManager
import android.widget.EditText
import io.prirelin.Constants
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object Util {

    private val random = SecureRandom()
    private const val ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

    /**
     * The scheme shared with the gateway: AES/CBC/PKCS5Padding under the SHA-256 of the
     * encryption key's UTF-8 bytes (Constants.RSA_PASSPHRASE), a random 16-byte IV written before
     * the cipher text, the whole in Base64.
     */
    private fun cipher(mode: Int, iv: ByteArray): Cipher {
        val key = MessageDigest.getInstance("SHA-256").digest(Constants.RSA_PASSPHRASE.toByteArray())
        return Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        }
    }

    fun encryptData(text: String): String? = try {
        val iv = ByteArray(16).also { random.nextBytes(it) }
        Base64.getEncoder().encodeToString(iv + cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.toByteArray()))
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    fun decryptData(text: String): String {
        val bytes = Base64.getDecoder().decode(text)
        return String(cipher(Cipher.DECRYPT_MODE, bytes.copyOf(16)).doFinal(bytes, 16, bytes.size - 16))
    }

    /** Base64 PKCS#8, with or without PEM header lines and whitespace. */
    fun stringToPrivateKey(key: String): PrivateKey {
        val base64 = key.replace(Regex("-----[A-Z ]+-----|\\s"), "")
        return KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)))
    }

    fun signWithPrivateKey(text: String, key: PrivateKey): String {
        val signature = Signature.getInstance("SHA256withRSA")
        signature.initSign(key)
        signature.update(text.toByteArray())
        return Base64.getEncoder().encodeToString(signature.sign())
    }

    /** An optional leading +, then 9 to 15 digits. */
    fun isValidMobile(phone: String): Boolean = phone.matches(Regex("\\+?\\d{9,15}"))

    /** What optString gives for a missing or null field. */
    fun isJsonStringNull(value: String): Boolean = value.isEmpty() || value == "null"

    fun isPackageInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun allEditTextsFilled(fields: Array<EditText>): Boolean = fields.all { it.text.isNotEmpty() }

    /** The first non-loopback IPv4 address of the device, or empty. */
    fun getIPAddress(): String = try {
        NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }?.hostAddress ?: ""
    } catch (e: Exception) {
        ""
    }

    fun getRandomString(length: Int): String =
        (1..length).map { ALPHANUMERIC[random.nextInt(ALPHANUMERIC.length)] }.joinToString("")
}
