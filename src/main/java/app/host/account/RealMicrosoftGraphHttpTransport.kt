/*
 * Performs bearer-authenticated HTTP GET requests to Microsoft Graph, SharePoint and 1drv.com
 * hosts and returns the status code with the body text. Before any connection is opened, every URL
 * passes through the companion validator, which checks in this order: parsing, scheme and
 * userinfo, IP-literal hosts, the host allowlist, raw path characters, Graph path prefixes, and
 * finally DNS resolution. Each rejection throws an EnterpriseRuntimeExecutionException with status
 * 403, except an unresolvable host, which gets 503. The class keeps no state, and each call opens
 * and disconnects its own connection.
 */
package app.host.account

import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Locale

internal class RealMicrosoftGraphHttpTransport : MicrosoftGraphHttpTransport {
    /**
     * Always false for this network-backed implementation.
     */
    override fun isCustomTestTransport(): Boolean = false

    /**
     * Returns the HTTP status and response text; validation errors and connection failures surface
     * as exceptions, while body-read failures become an empty string.
     */
    override fun executeGet(
        url: String,
        bearerToken: String,
        timeoutMs: Int,
    ): Pair<Int, String> {
        // Validation runs first, so a rejected URL throws before any socket or connection object
        // exists.
        val validatedUri = validateSafeMicrosoftGraphUrl(url)
        val connection = validatedUri.toURL().openConnection() as HttpURLConnection
        // A 3xx comes back to the caller as its status code, so the request never reaches a host
        // the validator did not check.
        connection.instanceFollowRedirects = false // Do not follow protocol redirects
        connection.requestMethod = "GET"
        connection.doOutput = false
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        connection.setRequestProperty("Accept", "application/json")
        // The token is trimmed and one leading "Bearer " is stripped, so "Bearer abc" and " abc "
        // both send "Bearer abc"; the prefix match is case-sensitive.
        connection.setRequestProperty(
            "Authorization",
            "Bearer ${bearerToken.trim().removePrefix("Bearer ").trim()}",
        )

        try {
            // Reading responseCode sends the request; if it throws, the exception propagates and
            // the finally block still disconnects.
            val responseCode = connection.responseCode
            val text =
                runCatching {
                    // A 2xx body comes from inputStream; for other codes the errorStream is used
                    // when present, otherwise inputStream.
                    val stream = if (responseCode in 200..299) connection.inputStream else (connection.errorStream ?: connection.inputStream)
                    stream?.let { InputStreamReader(it, StandardCharsets.UTF_8).readText() } ?: ""
                }.getOrDefault("")
            return Pair(responseCode, text)
        } finally {
            // Runs on success and on exceptions alike, releasing the connection for every call.
            connection.disconnect()
        }
    }

    companion object {
        /**
         * Enterprise HARDENING: Validates and secures all outbound Microsoft Graph and SharePoint endpoints.
         * Enforces: Strict HTTPS-only (https://), rejects encoded/raw dot-dot traversal escapes,
         * prevents arbitrary backslashes, and verifies hostname safety via embedded DNS/IP resolution restriction rules.
         */
        fun validateSafeMicrosoftGraphUrl(
            url: String,
            enforceProduction: Boolean = true,
        ): java.net.URI {
            // A URISyntaxException from parsing is mapped to a 403 rejection rather than
            // propagating.
            val uri =
                runCatching { java.net.URI(url.trim()) }.getOrNull()
                    ?: throw EnterpriseRuntimeExecutionException(
                        403,
                        "UNSAFE_GRAPH_ENDPOINT_REJECTED",
                        "Microsoft Graph or SharePoint URL is malformed.",
                    )

            val scheme = uri.scheme?.lowercase(Locale.ROOT)
            // The trailing dot is trimmed for comparison only, so "Graph.Microsoft.com." matches
            // "graph.microsoft.com"; the returned URI keeps the original text.
            val host = uri.host?.lowercase(Locale.ROOT)?.trimEnd('.')

            // Must be HTTPS strictly with no credentials in the authority component and a non-blank host
            if (scheme != "https" || uri.rawUserInfo != null || host.isNullOrBlank()) {
                throw EnterpriseRuntimeExecutionException(
                    403,
                    "UNSAFE_GRAPH_ENDPOINT_REJECTED",
                    "Microsoft Graph and SharePoint connectors require https:// without embedded userinfo.",
                )
            }

            // Reject direct IP addresses (Literal IPv4 / IPv6)
            if (isIpLiteralHost(host)) {
                throw EnterpriseRuntimeExecutionException(
                    403,
                    "UNSAFE_GRAPH_ENDPOINT_REJECTED",
                    "Microsoft Graph and SharePoint connectors reject direct IP literal hosts.",
                )
            }

            // Host MUST be in canonical Microsoft domains
            val isAllowedHost =
                host == "graph.microsoft.com" ||
                    host.endsWith(".sharepoint.com") && host.length > 15 || // e.g. tenant.sharepoint.com
                    host.endsWith(".1drv.com") && host.length > 9 // e.g. tenant.1drv.com

            // The length checks require at least one character before the suffix:
            // ".sharepoint.com" is exactly 15 characters and fails, while "a.sharepoint.com" (16)
            // passes.
            if (!isAllowedHost) {
                throw EnterpriseRuntimeExecutionException(
                    403,
                    "UNSAFE_GRAPH_ENDPOINT_REJECTED",
                    "Connector host '$host' is not an approved Microsoft 365 Graph or SharePoint domain.",
                )
            }

            // Defend against double-encoding, backslashes, and directory traversal escapes
            val rawPath = uri.rawPath ?: ""
            // The raw, still-encoded path is checked, so "%2E%2E" or "%2F" is caught by the
            // lowercase comparison before any decoding happens.
            if (rawPath.contains('\\') ||
                rawPath.lowercase(Locale.ROOT).contains("..") ||
                rawPath.lowercase(Locale.ROOT).contains("%2e") ||
                rawPath.lowercase(Locale.ROOT).contains("%2f") ||
                rawPath.lowercase(Locale.ROOT).contains("%5c")
            ) {
                throw EnterpriseRuntimeExecutionException(
                    403,
                    "UNSAFE_GRAPH_ENDPOINT_REJECTED",
                    "Microsoft Graph and SharePoint URLs cannot contain path-traversal or encoded separator sequences.",
                )
            }

            // Sanitize and verify specific Graph Resource paths
            if (host == "graph.microsoft.com") {
                // Only graph.microsoft.com gets prefix checks; for example, "/v1.0/me/drives"
                // fails because it neither equals "/v1.0/me/drive" nor starts with
                // "/v1.0/me/drive/".
                val normalizedPath = uri.normalize().path ?: ""
                val isAllowedGraphPath =
                    normalizedPath == "/v1.0/me/drive" ||
                        normalizedPath.startsWith("/v1.0/me/drive/") ||
                        normalizedPath.startsWith("/v1.0/drives/") ||
                        normalizedPath.startsWith("/v1.0/sites/")

                if (!isAllowedGraphPath) {
                    throw EnterpriseRuntimeExecutionException(
                        403,
                        "UNSAFE_GRAPH_ENDPOINT_REJECTED",
                        "Microsoft Graph connector path '$normalizedPath' is outside allowed /v1.0/{drives,sites,me/drive} scopes.",
                    )
                }
            }

            // Run secondary DNS/IP check to verify domain does not map to restricted or non-public addresses
            if (enforceProduction) {
                // A resolution failure becomes null through runCatching and is reported as 503,
                // not 403; with enforceProduction false, this whole step is skipped.
                val resolvedAddresses = runCatching { InetAddress.getAllByName(host) }.getOrNull()
                if (resolvedAddresses.isNullOrEmpty()) {
                    throw EnterpriseRuntimeExecutionException(
                        503,
                        "GRAPH_ENDPOINT_UNREACHABLE",
                        "Microsoft Graph host '$host' could not be resolved.",
                    )
                }
                // A single address flagged by
                // RealEnterpriseFoundryHttpTransport.isDisallowedFoundryAddress rejects the host,
                // even if its other addresses pass.
                val hasDisallowed =
                    resolvedAddresses.any { address ->
                        RealEnterpriseFoundryHttpTransport.isDisallowedFoundryAddress(address)
                    }
                if (hasDisallowed) {
                    throw EnterpriseRuntimeExecutionException(
                        403,
                        "UNSAFE_GRAPH_ENDPOINT_REJECTED",
                        "Microsoft Graph host resolved to a restricted or non-public network address.",
                    )
                }
            }

            return uri
        }

        /**
         * Brackets are stripped because URI.host returns IPv6 hosts as "[::1]"; any colon then
         * counts as IPv6.
         */
        private fun isIpLiteralHost(host: String): Boolean {
            val clean = host.removePrefix("[").removeSuffix("]")
            // IPv6 has colons
            if (clean.contains(':')) return true
            // IPv4 check: split by dots and check if parts are digits (strict)
            val parts = clean.split('.')
            if (parts.size == 4 && parts.all { it.isNotEmpty() && it.all { char -> char.isDigit() } }) return true
            return false
        }
    }
}
