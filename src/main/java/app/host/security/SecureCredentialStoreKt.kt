@file:JvmName("SecureCredentialStoreKt")

package app.host.security

/**
 * The individual credential ids that together make up one account session.
 */
internal val PROOF_ACCOUNT_SESSION_CREDENTIAL_IDS: Set<String> = setOf(
  "colter-account-access",
  "colter-account-refresh",
  "colter-account-id-token",
  "colter-account-id",
  "colter-account-display-name",
  "colter-account-personal-workspace-id",
  "colter-account-expiry",
  "colter-account-session-family",
  "colter-account-device-id",
)

/**
 * Channel matching ignores surrounding whitespace and case, so " Proof " maps to the proof
 * service. Unknown channels throw rather than falling back to dev.
 */
internal fun legacyKeychainService(channel: String?): String = when (channel?.trim()?.lowercase()) {
  // A missing or blank channel falls back to the dev service.
  null, "", "dev" -> "app.colter.provider.dev"
  "proof" -> "app.colter.provider.proof"
  "release" -> "app.colter.provider.release"
  "production" -> "app.colter.provider.production"
  else -> throw SecureCredentialStoreException("unsupported secure credential channel")
}

/**
 * A blank or missing channel still yields the dev service here.
 */
internal fun legacyMigrationKeychainService(channel: String?): String? =
  // The production channel has no legacy service to migrate from.
  if (channel?.trim()?.equals("production", ignoreCase = true) == true) {
    null
  } else {
    legacyKeychainService(channel)
  }
