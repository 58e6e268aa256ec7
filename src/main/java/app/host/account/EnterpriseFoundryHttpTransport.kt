package app.host.account

import java.io.BufferedReader

/**
 * Transport seam for Enterprise Foundry requests; tests may inject a stub.
 */
interface EnterpriseFoundryHttpTransport {
    /** True for transports substituted in tests. */
    val isCustomTestTransport: Boolean get() = false

    /**
     * Opens a streaming chat-completion request and returns a reader over the response.
     */
    fun openStreamingChatCompletion(
        url: String,
        headers: Map<String, String>,
        requestBodyJson: String,
        timeoutMs: Int,
    ): BufferedReader

    /**
     * Single-shot validation ping. Returns the HTTP status code and the response body.
     */
    fun executeValidationPing(
        url: String,
        headers: Map<String, String>,
        requestBodyJson: String,
        timeoutMs: Int,
    ): Pair<Int, String?>
}
