/*
 * Decides whether a provider counts as personal and local for desktop execution. The admission
 * lambda calls the gate only outside hosted mode. isPersonalLocalProvider judges a provider by its
 * execution location, type and endpoint.
 */
package app.host.account

import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.ProviderDto
import app.shared.contracts.http.ProviderType
import java.net.URI
import java.net.URISyntaxException

/**
 * Returns a suspend check: in hosted mode it accepts every provider without calling the gate,
 * otherwise the gate's requireExecution decides.
 */
internal fun personalDesktopExecutionAdmission(hostedMode: Boolean, gate: PersonalExecutionGate): suspend (ProviderDto) -> Unit = { provider ->
    if (!hostedMode) gate.requireExecution(provider)
}

/** Desktop execution admission uses provider type and endpoint, not caller-supplied capabilities. */
internal fun isPersonalLocalProvider(provider: ProviderDto): Boolean {
    if (provider.executionLocation != ExecutionLocation.LOCAL) return false
    return when (provider.type) {
        ProviderType.DEVELOPMENT, ProviderType.ON_DEVICE -> true
        ProviderType.OLLAMA, ProviderType.OPENAI_COMPATIBLE -> {
            // Ollama without an explicit endpoint falls back to its default local address.
            val endpoint = provider.endpoint
                ?: if (provider.type == ProviderType.OLLAMA) "http://localhost:11434" else return false
            val uri = try {
                URI(endpoint)
            } catch (e: URISyntaxException) {
                return false
            }
            // Accepts only HTTP(S) loopback endpoints without credentials.
            if (uri.scheme?.lowercase() !in setOf("http", "https") || uri.userInfo != null) return false
            // java.net.URI keeps brackets around IPv6 literals, so they are stripped before
            // comparing with the loopback forms.
            val host = uri.host?.lowercase()?.removeSurrounding("[", "]") ?: return false
            when (host) {
                "localhost", "::1", "0:0:0:0:0:0:0:1" -> true
                else -> {
                    val octets = host.split('.')
                    octets.size == 4 && octets.first() == "127" && octets.all { it.toIntOrNull() in 0..255 }
                }
            }
        }
        // These types are never local, whatever endpoint they carry.
        ProviderType.AZURE_AI_FOUNDRY, ProviderType.ANTHROPIC, ProviderType.XAI -> false
    }
}
