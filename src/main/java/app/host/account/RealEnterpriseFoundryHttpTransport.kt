/*
 * Opens HTTPS POST connections to an allow-listed set of Azure AI hosts. It either hands back a
 * streaming reader for a server-sent-events chat completion or returns the status and body of a
 * one-shot validation call. Both request paths first pass the URL through
 * validateSafeFoundryEndpointUrl, which parses it, demands https with no user info, matches the
 * host against the suffix list, resolves it and rejects it if any resolved address is classed as
 * non-public by isDisallowedFoundryAddress. Redirects are off on every connection. Both paths
 * disconnect on failure, while the streaming path leaves the normal disconnect to the caller
 * closing the reader.
 */
package app.host.account

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * Standard-library `java.net` SSE streaming transport for Microsoft Foundry.
 */
class RealEnterpriseFoundryHttpTransport : EnterpriseFoundryHttpTransport {
    override val isCustomTestTransport: Boolean = false

    override fun openStreamingChatCompletion(
        url: String,
        headers: Map<String, String>,
        requestBodyJson: String,
        timeoutMs: Int,
    ): BufferedReader {
        val validatedUri = validateSafeFoundryEndpointUrl(url)
        val urlConn = validatedUri.toURL().openConnection() as HttpURLConnection
        // With redirects off, a 3xx reply reaches the status check below as a non-2xx code instead
        // of being followed to a host that was never validated.
        urlConn.instanceFollowRedirects = false
        urlConn.requestMethod = "POST"
        urlConn.doOutput = true
        urlConn.connectTimeout = timeoutMs
        urlConn.readTimeout = timeoutMs
        urlConn.setRequestProperty("Content-Type", "application/json")
        urlConn.setRequestProperty("Accept", "text/event-stream")
        // Caller headers are set after the defaults, so a caller entry with the same name replaces
        // Content-Type or Accept.
        headers.forEach { (k, v) -> urlConn.setRequestProperty(k, v) }

        try {
            urlConn.outputStream.use { os ->
                os.write(requestBodyJson.toByteArray(StandardCharsets.UTF_8))
                os.flush()
            }

            val code = urlConn.responseCode
            // Only 401, 403 and 429 keep their status and every other non-2xx code maps to 503,
            // e.g. a 302 becomes 503 with error code FOUNDRY_PROVIDER_HTTP_302.
            if (code !in 200..299) {
                urlConn.disconnect()
                throw EnterpriseRuntimeExecutionException(
                    if (code in setOf(401, 403, 429)) code else 503,
                    "FOUNDRY_PROVIDER_HTTP_$code",
                    "Microsoft Foundry endpoint returned HTTP $code.",
                )
            }

            // The caller owns this reader; closing it closes the stream and then disconnects, and
            // the finally makes the disconnect run even if the stream close throws.
            return object : BufferedReader(InputStreamReader(urlConn.inputStream, StandardCharsets.UTF_8)) {
                override fun close() {
                    try {
                        super.close()
                    } finally {
                        urlConn.disconnect()
                    }
                }
            }
        } catch (t: Throwable) {
            // A failure while writing the body, reading the status or opening the input stream
            // releases the connection before the exception propagates unchanged.
            urlConn.disconnect()
            throw t
        }
    }

    override fun executeValidationPing(
        url: String,
        headers: Map<String, String>,
        requestBodyJson: String,
        timeoutMs: Int,
    ): Pair<Int, String> {
        val validatedUri = validateSafeFoundryEndpointUrl(url)
        val urlConn = validatedUri.toURL().openConnection() as HttpURLConnection
        urlConn.instanceFollowRedirects = false
        urlConn.requestMethod = "POST"
        urlConn.doOutput = true
        urlConn.connectTimeout = timeoutMs
        urlConn.readTimeout = timeoutMs
        urlConn.setRequestProperty("Content-Type", "application/json")
        headers.forEach { (k, v) -> urlConn.setRequestProperty(k, v) }

        try {
            urlConn.outputStream.use { os ->
                os.write(requestBodyJson.toByteArray(StandardCharsets.UTF_8))
                os.flush()
            }
            // Unlike the streaming path, a non-2xx status is not thrown but returned to the caller
            // along with whatever body the server sent.
            val code = urlConn.responseCode
            val bodyText = try {
                // Error replies carry their body on errorStream; when that is null the input
                // stream is tried instead.
                val stream = if (code in 200..299) urlConn.inputStream else urlConn.errorStream ?: urlConn.inputStream
                // A missing stream or any read failure yields an empty body rather than an
                // exception, so the status code is still returned once it was obtained.
                stream?.bufferedReader(StandardCharsets.UTF_8)?.readText() ?: ""
            } catch (ignored: Throwable) {
                ""
            }
            return code to bodyText
        } finally {
            // The finally disconnects on every exit, after the whole body has already been read
            // into memory.
            urlConn.disconnect()
        }
    }

    companion object {
        /**
         * Each suffix starts with a dot, so matching works on whole DNS labels:
         * "x.openai.azure.com" matches while "myopenai.azure.com" does not.
         */
        private val ALLOWED_FOUNDRY_HOST_SUFFIXES =
            listOf(".openai.azure.com", ".services.ai.azure.com", ".cognitiveservices.azure.com")

        internal fun validateSafeFoundryEndpointUrl(url: String): URI {
            val uri = try {
                // Surrounding whitespace is trimmed before parsing, and a syntax error is reported
                // as a 403 rejection rather than a parse exception.
                URI(url.trim())
            } catch (t: Throwable) {
                throw EnterpriseRuntimeExecutionException(
                    403,
                    "UNSAFE_FOUNDRY_ENDPOINT_REJECTED",
                    "Microsoft Foundry endpoint URL is malformed.",
                )
            }
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
            // A trailing root dot is dropped so "x.openai.azure.com." is compared as
            // "x.openai.azure.com"; host is null when the URI has no parsable host.
            val host = uri.host?.lowercase(Locale.ROOT)?.trimEnd('.')
            if (scheme != "https" || uri.rawUserInfo != null || host.isNullOrBlank()) {
                throw EnterpriseRuntimeExecutionException(
                    403,
                    "UNSAFE_FOUNDRY_ENDPOINT_REJECTED",
                    "Microsoft Foundry endpoint must use https:// without embedded credentials.",
                )
            }
            // The length check requires at least one character before the suffix, so a host that
            // is exactly ".openai.azure.com" is refused.
            if (ALLOWED_FOUNDRY_HOST_SUFFIXES.none { host.endsWith(it) && host.length > it.length }) {
                throw EnterpriseRuntimeExecutionException(
                    403,
                    "UNSAFE_FOUNDRY_ENDPOINT_REJECTED",
                    "Microsoft Foundry endpoint host is not on an approved Azure AI domain.",
                )
            }
            val addresses = try {
                // A resolution failure is reported as 503 unavailable rather than 403, separating
                // an unreachable host from a refused one.
                InetAddress.getAllByName(host)
            } catch (t: Throwable) {
                null
            }
            if (addresses.isNullOrEmpty()) {
                throw EnterpriseRuntimeExecutionException(
                    503,
                    "FOUNDRY_PROVIDER_UNAVAILABLE",
                    "Microsoft Foundry endpoint host could not be resolved.",
                )
            }
            // Every resolved address is checked, and a single restricted one rejects the whole
            // host even if the others are public.
            val unsafeResolvedAddress = addresses.firstOrNull { addr -> isDisallowedFoundryAddress(addr) }
            if (unsafeResolvedAddress != null) {
                throw EnterpriseRuntimeExecutionException(
                    403,
                    "UNSAFE_FOUNDRY_ENDPOINT_REJECTED",
                    "Microsoft Foundry endpoint resolved to a restricted or non-public network address.",
                )
            }
            return uri
        }

        internal fun isDisallowedFoundryAddress(addr: InetAddress): Boolean {
            if (addr.isLoopbackAddress || addr.isSiteLocalAddress || addr.isLinkLocalAddress ||
                addr.isMulticastAddress || addr.isAnyLocalAddress
            ) {
                return true
            }
            val raw = addr.address
            if (raw.size == 4) {
                val b0 = raw[0].toInt() and 0xff
                val b1 = raw[1].toInt() and 0xff
                if (b0 == 0 || b0 == 10 || b0 == 127) return true
                if (b0 == 169 && b1 == 254) return true
                if (b0 == 172 && b1 in 16..31) return true
                if (b0 == 192 && b1 == 168) return true
                if (b0 == 100 && (b1 and 0b1100_0000) == 0b0100_0000) return true
            } else if (raw.size == 16) {
                val b0 = raw[0].toInt() and 0xff
                val b1 = raw[1].toInt() and 0xff
                // Clearing the lowest bit lets first bytes 0xfc and 0xfd both match.
                if ((b0 and 0xfe) == 0xfc) return true
                // For a 0xfe first byte only a second byte with top bits 10 matches: fe80:: gives
                // 0x80 and is refused, while fec0:: gives 0xc0 and falls through here.
                if (b0 == 0xfe && (b1 and 0b1100_0000) == 0b1000_0000) return true
            }
            return false
        }
    }
}
