package app.host.security

/** A hosted identity or audit setting that must stop the start; [code] names the check that failed. */
class HostedIdentityConfigurationException(
    val code: String,
    message: String,
    val detail: String? = null,
) : RuntimeException(message)
