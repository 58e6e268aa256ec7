package app.host.account

/**
 * Result of an authentication control-plane request.
 */
internal sealed interface AccountAuthControlPlaneResult<out T> {
    /**
     * Successful control-plane response.
     */
    data class Success<T>(
        val value: T,
    ) : AccountAuthControlPlaneResult<T>

    /**
     * Structured failure from the control plane.
     */
    data class Failure(
        val status: Int,
        val code: String,
        val message: String,
    ) : AccountAuthControlPlaneResult<Nothing>
}
