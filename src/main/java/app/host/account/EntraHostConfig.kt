/*
 * Carries identity and customer-portal settings read from environment variables, with a local base
 * URL default and a parsed native-registration flag.
 */
package app.host.account

import app.host.security.CustomerPortalAuthConfig

data class EntraHostConfig(
  val authority: String?,
  val clientId: String?,
  val cpBaseUrl: String = DEFAULT_CP_BASE_URL,
  val apiScope: String? = null,
  val nativeRegistrationEnabled: Boolean = false,
) {
  /**
   * True if any of authority, client ID or API scope is non-blank; the base URL and registration
   * flag are not considered.
   */
  fun hasIdentitySettings(): Boolean =
    !authority.isNullOrBlank() ||
      !clientId.isNullOrBlank() ||
      !apiScope.isNullOrBlank()

  companion object {
    const val DEFAULT_CP_BASE_URL = "http://127.0.0.1:8791"

    // The lookup can replace System.getenv; only an unset base URL variable falls back to the
    // default, while an empty value is kept as is.
    fun fromEnvironment(
      environment: (String) -> String? = System::getenv,
    ): EntraHostConfig =
      EntraHostConfig(
        authority = environment("COLTER_ENTRA_AUTHORITY"),
        clientId = environment("COLTER_ENTRA_CLIENT_ID"),
        cpBaseUrl = environment("COLTER_CP_BASE_URL") ?: DEFAULT_CP_BASE_URL,
        apiScope = environment("COLTER_ENTRA_API_SCOPE"),
        nativeRegistrationEnabled =
          CustomerPortalAuthConfig.parseNativeRegistrationEnabled(
            environment("COLTER_PORTAL_NATIVE_REGISTRATION_ENABLED"),
          ),
      )
  }
}
