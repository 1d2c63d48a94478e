/*
 * Checks the Key native module: its name, an encrypt and decrypt round trip using the secret from
 * getKey, null results for failed calls, and sha as an upper-case hex SHA-256 digest.
 */
package id.co.eldadex

import com.pritanor.android.AppTest
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.security.MessageDigest

class KeyTest : AppTest() {
    private fun key() = Key(ReactApplicationContext(RuntimeEnvironment.getApplication()))

    @Test
    fun encryptThenDecryptWithTheSameSecretGivesTheTextBack() {
        val key = key()
        val secret = key.getKey()

        assertEquals("Key", key.name)
        assertEquals("account 0123, PIN ****", key.decrypt(key.encrypt("account 0123, PIN ****", secret), secret))
    }

    @Test
    fun aFailedEncryptOrDecryptGivesNullNotTheEarlierResult() {
        val key = key()
        val cipherText = key.encrypt("first", "secret")
        assertEquals("first", key.decrypt(cipherText, "secret"))

        // Each failing call comes after a successful one, so a result cached from that call would
        // show up here as first instead of null.
        assertNull(key.decrypt("plain words", "secret"))
        assertNull(key.decrypt(cipherText, "another secret"))
        assertNull(key.encrypt(null, "secret"))
    }

    @Test
    fun shaIsTheUpperCaseHexDigestEvenWithAZeroByte() {
        val digest = MessageDigest.getInstance("SHA-256")
        // Uses the first input whose digest has a zero byte, because %02X pads every byte, zero
        // included, to two upper-case digits.
        val input = generateSequence(0) { it + 1 }.map { "input $it" }
            .first { text -> digest.digest(text.toByteArray()).any { it.toInt() == 0 } }
        val expected = digest.digest(input.toByteArray()).joinToString("") { "%02X".format(it) }

        assertEquals(expected, key().sha(input))
    }
}
