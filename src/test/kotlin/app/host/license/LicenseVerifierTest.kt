/*
 * Checks that the licence verifier denies badly shaped tokens as MALFORMED and unbundled key ids
 * as UNKNOWN_KEY, using tokens whose signature segment is not a real signature.
 */
package app.host.license

import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals

class LicenseVerifierTest {
    private val binding = LicenseBinding("account-1", "tenant-1", null)
    private fun segment(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())

    /**
     * Builds a token around iat: exp is 30 days later (vd), gu is exp plus 7 days (gd), which is
     * 37 days, and hs is 45 days (hd).
     */
    private fun token(kid: String, alg: String = "Ed25519"): String {
        val day = 86_400_000L
        val iat = 1_700_000_000_000L
        val header = segment("""{"alg":"$alg","typ":"JWT","kid":"$kid"}""")
        val payload = segment(
            """{"lid":"l1","aid":"account-1","tid":"tenant-1","ever":"1","vd":30,"gd":7,"hd":45,""" +
                """"iat":$iat,"exp":${iat + 30 * day},"gu":${iat + 37 * day},"hs":${iat + 45 * day},"kid":"$kid"}""",
        )
        return "$header.$payload.${segment("not-a-signature")}"
    }

    @Test
    fun `malformed tokens are denied as malformed`() {
        val verifier = LicenseVerifier()
        // An empty token, two parts, an empty middle part, an empty-object header and alg none are
        // all MALFORMED.
        for (bad in listOf("", "a.b", "a..c", "${segment("{}")}.${segment("{}")}.sig", token("k", alg = "none"))) {
            assertEquals(LicenseVerification.Denied(LicenseDenialReason.MALFORMED), verifier.verify(bad, binding), bad)
        }
    }

    @Test
    fun `a token under a key id that is not bundled is denied as unknown key`() {
        assertEquals(
            LicenseVerification.Denied(LicenseDenialReason.UNKNOWN_KEY),
            LicenseVerifier().verify(token("not-a-bundled-kid"), binding),
        )
    }
}
