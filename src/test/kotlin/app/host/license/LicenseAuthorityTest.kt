/*
 * Checks the reason codes the licence authority gives when it denies: no binding, an empty or
 * unreadable cached entry, a token under an unbundled key, and an unreachable keychain. Where it
 * matters, the tests also assert that execution is not allowed.
 */
package app.host.license

import app.host.security.CredentialCommandResult
import app.host.security.DefaultKeychainStore
import app.host.security.InMemoryCredentialStore
import app.host.security.KeychainUnavailableException
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull

class LicenseAuthorityTest {
    /**
     * The account, tenant and device that a cached licence would have to match.
     */
    private val binding = LicenseBinding("account-1", "tenant-1", "device-1")

    @Test
    fun `refused cache entries deny with their reason and wrong entries are wiped`() {
        val store = InMemoryCredentialStore()
        val authority = LicenseAuthority(LicenseVerifier(), LicenseCache(store), store)
        assertEquals(LicenseAuthorityReason.GUEST, authority.evaluate(null).reason)
        assertEquals(LicenseAuthorityReason.NO_LICENSE, authority.evaluate(binding).reason)

        // An entry with an unexpected extra field counts as no licence and is removed from the
        // store.
        store.store("colter-license", """{"jwt":"x.y.z","lastServerTimeMillis":0,"extra":1}""")
        assertEquals(LicenseAuthorityReason.NO_LICENSE, authority.evaluate(binding).reason)
        assertNull(store.retrieveByProviderId("colter-license"))

        // Encodes a JWT segment as unpadded base64url.
        val segment = { json: String -> Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray()) }
        // A well-formed header naming an unbundled key id, so the result is INVALID_LICENSE rather
        // than NO_LICENSE.
        val unknownKey = "${segment("""{"alg":"Ed25519","typ":"JWT","kid":"unbundled"}""")}.${segment("{}")}.c2ln"
        store.store("colter-license", """{"jwt":"$unknownKey","lastServerTimeMillis":0}""")
        val denied = authority.evaluate(binding)
        assertEquals(LicenseAuthorityReason.INVALID_LICENSE, denied.reason)
        assertFalse(denied.commercialExecutionAllowed)
        // The gate-style evaluate overload is denied as well.
        assertEquals(false, authority.evaluate("tenant-1", "account-1", "colter", "corr-1").allowed)
    }

    @Test
    fun `without a keychain the store fails closed and the licence is denied as unavailable`() {
        // Every helper command fails and fail-closed is on, so the store reports itself
        // unavailable and refuses writes.
        val store = DefaultKeychainStore(
            commandRunner = { _, _ -> CredentialCommandResult(1, "") },
            configuredHelperPath = "/nonexistent/keychain-helper",
            configuredChannel = "production",
            failClosedWhenKeychainUnavailable = true,
        )
        assertFalse(store.isAvailable)
        assertFailsWith<KeychainUnavailableException> { store.store("colter-account-id", "account-1") }
        val authority = LicenseAuthority(LicenseVerifier(), LicenseCache(store), store)
        assertEquals(LicenseAuthorityReason.PERSISTENCE_UNAVAILABLE, authority.evaluate(binding).reason)
    }
}
