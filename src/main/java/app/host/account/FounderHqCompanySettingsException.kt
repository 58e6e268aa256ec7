/*
 * Defines a closed set of company-settings failures, each fixed as a singleton that carries a
 * status number, a short code and a message.
 */
package app.host.account

sealed class FounderHqCompanySettingsException(
    val status: Int,
    val code: String,
    override val message: String
) : RuntimeException(message) {

    /**
     * Status 400, with a message that gives the 1 to 120 character range for display names.
     */
    data object ValidationError : FounderHqCompanySettingsException(
        status = 400,
        code = "VALIDATION_ERROR",
        message = "display name must be 1 to 120 characters"
    )

    data object NotFound : FounderHqCompanySettingsException(
        status = 404,
        code = "NOT_FOUND",
        message = "Founder HQ company settings tenant was not found"
    )

    /**
     * Status 409, used when the settings changed concurrently.
     */
    data object VersionConflict : FounderHqCompanySettingsException(
        status = 409,
        code = "CONFLICT",
        message = "Founder HQ company settings changed concurrently"
    )
}
