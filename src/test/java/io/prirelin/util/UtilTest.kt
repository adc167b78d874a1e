package io.prirelin.util

import io.prirelin.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

class UtilTest {

    @Test
    fun encryptedTextDecryptsOnlyWithTheSameKey() {
        Constants.RSA_PASSPHRASE = "first-key"
        val secret = Util.encryptData("4111111111111111")!!
        assertNotEquals(secret, Util.encryptData("4111111111111111"))
        assertEquals("4111111111111111", Util.decryptData(secret))
        Constants.RSA_PASSPHRASE = "second-key"
        assertTrue(runCatching { Util.decryptData(secret) }.getOrNull() != "4111111111111111")
    }

    @Test
    fun aSignatureFromTheHandedOutKeyVerifies() {
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        val pem = "-----BEGIN PRIVATE KEY-----\n" +
            Base64.getMimeEncoder().encodeToString(pair.private.encoded) + "\n-----END PRIVATE KEY-----\n"
        val signed = Util.signWithPrivateKey("INV1001ORD1", Util.stringToPrivateKey(pem))
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(pair.public)
        verifier.update("INV1001ORD1".toByteArray())
        assertTrue(verifier.verify(Base64.getDecoder().decode(signed)))
    }

    @Test
    fun mobileNumbersAreNineToFifteenDigitsWithAnOptionalPlus() {
        assertTrue(listOf("712345678", "+254712345678", "123456789012345").all { Util.isValidMobile(it) })
        assertFalse(listOf("", "71234567", "1234567890123456", "254 712 345678", "0712-345678", "++254712345678")
            .any { Util.isValidMobile(it) })
    }

    @Test
    fun onlyEmptyAndNullStringsAreJsonNull() {
        assertTrue(Util.isJsonStringNull("") && Util.isJsonStringNull("null"))
        assertFalse(Util.isJsonStringNull("KES") || Util.isJsonStringNull(" "))
    }
}
