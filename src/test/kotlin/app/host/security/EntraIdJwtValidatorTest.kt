package app.host.security

import app.shared.domain.HumanRole
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.datetime.Instant

class EntraIdJwtValidatorTest {
    private val key = rsa()
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    /**
     * Volatile because the server's handler thread reads the pair while the test thread replaces
     * it.
     */
    @Volatile private var served = "k1" to key // the one key the JWKS lists
    private val jwks = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/keys") { exchange ->
            val (kid, pair) = served
            val public = pair.public as RSAPublicKey
            // BigInteger.toByteArray adds a leading zero sign byte when the top bit is set. JWK
            // "n" is unsigned, so that byte is dropped here.
            val body = """{"keys":[{"kty":"RSA","kid":"$kid","n":"${encoder.encodeToString(public.modulus.toByteArray().dropWhile { it == 0.toByte() }.toByteArray())}","e":"${encoder.encodeToString(public.publicExponent.toByteArray())}"}]}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val config = EntraIdConfig(
        tenantId = "tid-1",
        clientId = "api-client",
        issuer = "https://issuer.example/tid-1/v2.0",
        jwksUrl = "http://127.0.0.1:${jwks.address.port}/keys",
        roleResolver = { _, _, _ -> setOf(HumanRole.OWNER) },
        requiredScope = "control.access",
    )
    private val validator = EntraIdJwtValidator(config)
    /**
     * A fixed clock makes iat and exp relative to a known instant.
     */
    private val now = Instant.fromEpochSeconds(1_800_000_000)

    @AfterTest
    fun stop() = jwks.stop(0)

    private fun rsa(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    private fun token(
        iss: String = config.issuer,
        aud: String = config.clientId,
        exp: Long = now.epochSeconds + 600,
        signer: KeyPair = key,
        kid: String = "k1",
    ): String {
        val header = encoder.encodeToString("""{"alg":"RS256","kid":"$kid","typ":"JWT"}""".toByteArray())
        val payload = encoder.encodeToString(
            ("""{"iss":"$iss","aud":"$aud","oid":"user-1","sub":"s","tid":"tid-1","scp":"control.access openid",""" +
                """"amr":["pwd","mfa"],"iat":${now.epochSeconds - 10},"exp":$exp}""").toByteArray(),
        )
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(signer.private)
            update("$header.$payload".toByteArray())
            sign()
        }
        return "$header.$payload.${encoder.encodeToString(signature)}"
    }

    @Test
    fun `a token signed by a key of the JWKS with the right claims gives the person`() {
        val human = validator.validate(token(), now)!!
        assertEquals("user-1", human.userId)
        assertEquals(listOf("tid-1"), human.tenantIds)
        assertEquals(true, human.mfaVerified)
    }

    @Test
    fun `a wrong issuer, audience, expiry or signature is refused`() {
        assertNull(validator.validate(token(iss = "https://other.example/v2.0"), now))
        assertNull(validator.validate(token(aud = "other-client"), now))
        // exp equal to now is refused, so a token is expired at its exp second.
        assertNull(validator.validate(token(exp = now.epochSeconds), now))
        // A fresh key under the served kid "k1" must fail on signature alone.
        assertNull(validator.validate(token(signer = rsa()), now))
    }

    @Test
    fun `a token whose parts are not base64url is refused rather than thrown`() {
        // '*' is outside the base64url alphabet. The validator returns null instead of throwing.
        assertNull(validator.validate("abc.d*f.ghi", now))
    }

    @Test
    fun `a key dropped from the JWKS stops verifying once the key set is refreshed`() {
        assertEquals("user-1", validator.validate(token(), now)?.userId)
        val rotated = rsa().also { served = "k2" to it }
        assertEquals("user-1", validator.validate(token(signer = rotated, kid = "k2"), now)?.userId)
        assertNull(validator.validate(token(), now))
    }
}
