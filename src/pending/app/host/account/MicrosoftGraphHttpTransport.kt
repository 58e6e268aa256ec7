package app.host.account

/**
 * The default false lets single-lambda transports leave this unimplemented.
 */
fun interface MicrosoftGraphHttpTransport {
    fun isCustomTestTransport(): Boolean = false

    /**
     * Performs a GET request authorized with [bearerToken].
     *
     * @return `(statusCode, responseBody)`.
     */
    fun executeGet(url: String, bearerToken: String, timeoutMs: Int = 10_000): Pair<Int, String>
}
