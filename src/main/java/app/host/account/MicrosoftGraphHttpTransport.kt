package app.host.account

/**
 * The default false lets transports leave this unimplemented.
 */
interface MicrosoftGraphHttpTransport {
    fun isCustomTestTransport(): Boolean = false

    /**
     * Performs a GET request authorized with [bearerToken].
     *
     * @return `(statusCode, responseBody)`.
     */
    fun executeGet(url: String, bearerToken: String, timeoutMs: Int = 10_000): Pair<Int, String>
}
