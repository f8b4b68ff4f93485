/*
 * Checks the account repository against the test store. Credentials and options are upserted, so
 * each account and each option key keeps one row. Stored profiles are read back by id. isExpired
 * combines the account's stored expiry with the exp claim in the current profile's token.
 */
package org.veltevio.flamingosdk

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.veltevio.StoreTest
import org.veltevio.flamingosdk.db.ObjectBox
import org.veltevio.flamingosdk.models.Profile

class AccountRepositoryTest : StoreTest() {
    private val account get() = FlamingoSDK.account
    /**
     * Whole seconds, the unit of the exp claims and of the expiry values passed to setCredentials
     * below.
     */
    private val now get() = System.currentTimeMillis() / 1000

    /**
     * Encodes the header, the payload and the literal word signature as base64url without padding
     * and joins them with dots, so the payload is the only part that varies between cases.
     */
    private fun jwt(payload: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return listOf("""{"alg":"HS256"}""", payload, "signature").joinToString(".") { encoder.encodeToString(it.toByteArray()) }
    }

    @Test
    fun credentialsAndOptionsKeepOneRowPerAccountAndKey() {
        assertNull(account.getCredentials())
        assertEquals(0L, account.getAccount().id)

        // The second call for the same user replaces the row instead of adding one, as the count
        // of one shows.
        account.setCredentials("ana", "one", "t1", 100, 10)
        account.setCredentials("ana", "two", "t2", 200, 20)
        assertEquals(1, ObjectBox.account.count())
        assertEquals("two", account.getCredentials()!!.password)
        assertEquals("t2", account.getAccount().token)

        account.setOption("OPTION_DEVICE_TYPE", "tv")
        account.setOption("OPTION_DEVICE_TYPE", "mobile")
        account.setOption("OPTION_LANGUAGE", "pt")
        assertEquals(2, ObjectBox.localOption.count())
        assertEquals("mobile", account.getOption("OPTION_DEVICE_TYPE")!!.value)
        account.deleteOption("OPTION_DEVICE_TYPE")
        assertNull(account.getOption("OPTION_DEVICE_TYPE"))
        assertEquals("pt", account.getOption("OPTION_LANGUAGE")!!.value)

        account.removeCredentials()
        assertNull(account.getCredentials())

        // The third Profile argument is the certification read back below; id 9 was never stored,
        // so the lookup gives null.
        ObjectBox.profile.put(listOf(Profile(7, "", 12), Profile(8, "", 18)))
        assertEquals(2, account.getProfiles().size)
        assertEquals(18, account.getProfile(8)!!.certification)
        assertNull(account.getProfile(9))
    }

    @Test
    fun expiryChecksTheAccountDateAndTheProfileToken() {
        // The fourth argument is the account expiry: an hour ahead here, one second behind in the
        // last check.
        account.setCredentials("ana", "pw", "t", now + 3600, now)
        FlamingoSDK.currentProfile = Profile(1, jwt("""{"exp":${now + 3600}}"""), 18)
        assertFalse(account.isExpired())
        assertTrue(account.isExpired(token = true))

        // base64url, as JWTs are encoded: "~~~" here gives a '-'
        FlamingoSDK.currentProfile = Profile(1, jwt("""{"exp":${now + 3600},"sub":"~~~"}"""), 18)
        assertFalse(account.isExpired())

        // A payload without an exp claim is not treated as expired.
        FlamingoSDK.currentProfile = Profile(1, jwt("""{"sub":"1"}"""), 18)
        assertFalse(account.isExpired())

        FlamingoSDK.currentProfile = Profile(1, jwt("""{"exp":${now - 1}}"""), 18)
        assertTrue(account.isExpired())

        // A token that cannot be split and decoded counts as expired, and so does an absent
        // profile.
        FlamingoSDK.currentProfile = Profile(1, "not-a-token", 18)
        assertTrue(account.isExpired())

        FlamingoSDK.currentProfile = null
        assertTrue(account.isExpired())

        FlamingoSDK.currentProfile = Profile(1, jwt("""{"exp":${now + 3600}}"""), 18)
        // A past account expiry gives true even though the profile token is still valid.
        account.setCredentials("ana", "pw", "t", now - 1, now - 7200)
        assertTrue(account.isExpired())
    }
}
