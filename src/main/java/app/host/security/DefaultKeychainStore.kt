/*
 * Stores provider secrets in the macOS Keychain through one of three backends, chosen lazily on
 * first use: an external native helper run as a subprocess, the system security command-line tool,
 * or an in-memory fallback when neither is usable. Every external command goes through proc, which
 * runs it via the injected runner and turns I/O failures and interrupts into
 * SecureCredentialStoreException. Keychain-held secrets are addressed by references made of
 * KEYCHAIN_REF_PREFIX plus the provider id, and references without that prefix are sent to the
 * in-memory store. When a migration service exists, native reads and writes also move or delete
 * copies left under the legacy CLI service. Group operations send JSON-encoded id lists and maps
 * to the helper and require the native backend.
 */
package app.host.security

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class DefaultKeychainStore(
    private val commandRunner: CredentialCommandRunner,
    private val configuredHelperPath: String? = null,
    configuredChannel: String? = null,
    private val failClosedWhenKeychainUnavailable: Boolean = false,
) : SecureCredentialStore {
    /**
     * Reads its settings from the process environment. A blank helper path counts as absent, and
     * fail-closed mode is forced on when the hosted-mode variable equals "true" in any letter
     * case.
     */
    constructor(failClosedWhenKeychainUnavailable: Boolean = false) : this(
        commandRunner = CredentialCommandRunner(::runCredentialCommand),
        configuredHelperPath = System.getenv(KEYCHAIN_HELPER_ENV)?.takeIf { it.isNotBlank() },
        configuredChannel = System.getenv(KEYCHAIN_CHANNEL_ENV),
        failClosedWhenKeychainUnavailable = failClosedWhenKeychainUnavailable ||
            System.getenv("COLTER_HOSTED_MODE")?.equals("true", ignoreCase = true) == true,
    )

    /**
     * Channel matching trims whitespace and ignores case, so " Production " selects the production
     * channel. A null channel sets neither flag.
     */
    private val productionChannel = configuredChannel?.trim()?.equals("production", ignoreCase = true) == true
    private val proofChannel = configuredChannel?.trim()?.equals("proof", ignoreCase = true) == true
    /**
     * Used for references without the prefix, and when no Keychain backend is found, unless the
     * production channel or fail-closed mode blocks it.
     */
    private val fallback = InMemoryCredentialStore()
    private val legacyService = legacyKeychainService(configuredChannel)
    private val migrationService = legacyMigrationKeychainService(configuredChannel)
    /**
     * Detection runs external commands, so it waits for the first member that needs the backend.
     * The result is then cached for this instance, and a failed probe is never retried.
     */
    private val backend by lazy { detectBackend() }
    /**
     * Holds provider ids whose legacy copy has already been deleted, so later reads and writes
     * skip the extra delete command.
     */
    private val legacyCleanupCompleted = ConcurrentHashMap.newKeySet<String>()

    val isKeychainBacked: Boolean
        get() = backend != KeychainBackend.NONE

    override val isAvailable: Boolean
        get() = isKeychainBacked
    override val supportsCredentialGroups: Boolean
        get() = backend == KeychainBackend.NATIVE
    override val supportsAtomicAccountSession: Boolean
        get() = backend == KeychainBackend.NATIVE
    /**
     * The native helper writes the v2 layout and the CLI writes the v1 layout, so callers can tell
     * which layout a stored reference belongs to.
     */
    override val storageNamespace: String
        get() = when (backend) {
            KeychainBackend.NATIVE -> NATIVE_STORAGE_NAMESPACE
            KeychainBackend.CLI -> LEGACY_STORAGE_NAMESPACE
            KeychainBackend.NONE -> "unavailable"
        }

    /**
     * The native backend accepts v1 references only when a migration service exists, because those
     * secrets are reached through migrateLegacyCredential.
     */
    override fun canResolveStorageNamespace(namespace: String): Boolean = when (backend) {
        KeychainBackend.NATIVE -> namespace == NATIVE_STORAGE_NAMESPACE ||
            (migrationService != null && namespace == LEGACY_STORAGE_NAMESPACE)
        KeychainBackend.CLI -> namespace == LEGACY_STORAGE_NAMESPACE
        KeychainBackend.NONE -> false
    }

    override fun store(providerId: String, secret: String): String {
        // The limit counts UTF-8 bytes, not characters, so text with multi-byte characters reaches
        // it sooner.
        if (secret.toByteArray(Charsets.UTF_8).size > MAX_CREDENTIAL_BYTES) {
            throw SecureCredentialStoreException("secure credential exceeds the supported size")
        }
        return when (backend) {
            KeychainBackend.NATIVE -> {
                requireSuccess(helper("store", providerId, secret), "storage")
                // After a successful native write, any legacy copy is deleted so that migration
                // cannot later bring back an old value.
                removeLegacyCredential(providerId)
                "$KEYCHAIN_REF_PREFIX$providerId"
            }
            KeychainBackend.CLI -> {
                // The secret is fed as two newline-terminated answers to the tool's password
                // prompt. It must therefore fit in 128 bytes and contain no CR, LF or NUL, any of
                // which would split or cut the prompt input.
                if (secret.toByteArray(Charsets.UTF_8).size > CLI_PROMPT_MAX_BYTES ||
                    secret.any { it == '\r' || it == '\n' || it == '\u0000' }
                ) {
                    throw SecureCredentialStoreException("secure credential requires the native Keychain bridge")
                }
                val command = listOf(
                    SECURITY_EXECUTABLE,
                    "add-generic-password",
                    "-s",
                    legacyService,
                    "-a",
                    providerId,
                    "-U",
                    "-w",
                )
                requireSuccess(proc(command, "$secret\n$secret\n"), "storage")
                "$KEYCHAIN_REF_PREFIX$providerId"
            }
            KeychainBackend.NONE -> {
                // Outside production and fail-closed mode, the secret is kept only in memory, and
                // the fallback's own reference is returned.
                if (productionChannel || failClosedWhenKeychainUnavailable) throw unavailable() else fallback.store(providerId, secret)
            }
        }
    }

    override fun retrieve(credentialRef: String): String? {
        if (!credentialRef.startsWith(KEYCHAIN_REF_PREFIX)) {
            // In production or fail-closed mode, non-prefixed references resolve to null instead
            // of reading memory.
            return if (productionChannel || failClosedWhenKeychainUnavailable) null else fallback.retrieve(credentialRef)
        }
        val providerId = credentialRef.removePrefix(KEYCHAIN_REF_PREFIX)
        return when (backend) {
            KeychainBackend.NATIVE -> {
                val result = helper("retrieve", providerId)
                when (result.exit) {
                    // Helper stdout is returned untrimmed, unlike readLegacyCredential, which
                    // strips one trailing newline.
                    0 -> result.stdout.also { removeLegacyCredential(providerId) }
                    // A native miss falls through to migration. That gives null when no migration
                    // service is set or the legacy item is absent.
                    ITEM_NOT_FOUND_EXIT -> migrateLegacyCredential(providerId)
                    else -> throw SecureCredentialStoreException("secure credential retrieval failed")
                }
            }
            KeychainBackend.CLI -> readLegacyCredential(providerId, legacyService)
            // With no backend, a prefixed reference throws on the production channel and is
            // otherwise treated as absent.
            KeychainBackend.NONE -> if (productionChannel) throw unavailable() else null
        }
    }

    override fun remove(credentialRef: String) {
        if (!credentialRef.startsWith(KEYCHAIN_REF_PREFIX)) {
            // Non-prefixed references are removed from memory whatever the channel or fail-closed
            // setting.
            fallback.remove(credentialRef)
            return
        }
        val providerId = credentialRef.removePrefix(KEYCHAIN_REF_PREFIX)
        when (backend) {
            KeychainBackend.NATIVE -> {
                // requireRemoved accepts the not-found exit, so removing an absent credential is
                // not an error.
                requireRemoved(helper("remove", providerId))
                removeLegacyCredential(providerId)
            }
            KeychainBackend.CLI -> requireRemoved(
                proc(listOf(SECURITY_EXECUTABLE, "delete-generic-password", "-s", legacyService, "-a", providerId)),
            )
            KeychainBackend.NONE -> throw unavailable()
        }
    }

    /**
     * Prefixed lookups are only built when a Keychain backend exists. Otherwise the fallback
     * answers, unless the store fails closed.
     */
    override fun retrieveByProviderId(providerId: String): String? = if (isKeychainBacked) {
        retrieve("$KEYCHAIN_REF_PREFIX$providerId")
    } else {
        if (productionChannel || failClosedWhenKeychainUnavailable) throw unavailable() else fallback.retrieveByProviderId(providerId)
    }

    override fun removeByProviderId(providerId: String) {
        if (isKeychainBacked) remove("$KEYCHAIN_REF_PREFIX$providerId")
        else if (productionChannel || failClosedWhenKeychainUnavailable) throw unavailable()
        else fallback.removeByProviderId(providerId)
    }

    override fun storeGroup(credentials: Map<String, String>) {
        // Without a native helper, defer to the interface's default group storage.
        if (configuredHelperPath == null) {
            super.storeGroup(credentials)
            return
        }
        val providerIds = credentials.keys.toList()
        validateGroup(providerIds)
        val payload = groupJson.encodeToString(credentials)
        // Each value must be non-empty and within the limit, and so must the whole JSON payload.
        // For example, two values of 600,000 bytes each pass one by one but fail together.
        if (credentials.values.any { it.isEmpty() || it.toByteArray(Charsets.UTF_8).size > MAX_CREDENTIAL_BYTES } ||
            payload.toByteArray(Charsets.UTF_8).size > MAX_CREDENTIAL_BYTES
        ) {
            throw SecureCredentialStoreException("secure credential group payload was invalid")
        }
        // This check comes after the input checks, so a malformed group fails before backend
        // detection is triggered.
        if (!supportsCredentialGroups) throw unavailable()
        requireSuccess(
            helper("store-group", groupJson.encodeToString(providerIds), payload),
            "group storage",
        )
        providerIds.forEach(::removeLegacyCredential)
    }

    override fun retrieveRequiredGroup(providerIds: List<String>): Map<String, String> {
        validateGroup(providerIds)
        if (!supportsCredentialGroups) throw unavailable()
        val result = helper("retrieve-group", groupJson.encodeToString(providerIds))
        requireSuccess(result, "group retrieval")
        if (result.stdout.toByteArray(Charsets.UTF_8).size > MAX_CREDENTIAL_BYTES) {
            throw SecureCredentialStoreException("secure credential group response exceeds the supported size")
        }
        val snapshot = try {
            groupJson.decodeFromString<CredentialGroupRead>(result.stdout)
        } catch (_: SerializationException) {
            throw SecureCredentialStoreException("secure credential group response was invalid")
        }
        // With no missing id named, missingIndex equals the list size, meaning every id was found.
        // A named id that was not requested gives -1 and is rejected below.
        val missingIndex = snapshot.missingProviderId
            ?.let(providerIds::indexOf)
            ?: providerIds.size
        // The returned keys must be exactly the ids before the first missing one. For ids [a, b,
        // c] with "b" missing, values may hold only a, and none of the values may be blank.
        if (missingIndex < 0 ||
            snapshot.values.keys != providerIds.take(missingIndex).toSet() ||
            snapshot.values.values.any { it.isBlank() }
        ) {
            throw SecureCredentialStoreException("secure credential group response was invalid")
        }
        snapshot.values.keys.forEach(::removeLegacyCredential)
        val values = snapshot.values.toMutableMap()
        // The gap is filled in order: first a legacy migration of the first missing id, then
        // single lookups of the later ids. It stops at the first absent value, so the result is
        // always an unbroken prefix of providerIds.
        if (missingIndex < providerIds.size) {
            val firstMissing = providerIds[missingIndex]
            migrateLegacyCredential(firstMissing)
                ?.takeIf(String::isNotBlank)
                ?.let { values[firstMissing] = it }
                ?: return values
            providerIds.drop(missingIndex + 1).forEach { providerId ->
                val value = retrieveByProviderId(providerId)?.takeIf(String::isNotBlank) ?: return values
                values[providerId] = value
            }
        }
        return values
    }

    override fun removeGroup(providerIds: List<String>) {
        validateGroup(providerIds)
        if (!supportsCredentialGroups) throw unavailable()
        requireSuccess(helper("remove-group", groupJson.encodeToString(providerIds)), "group removal")
        // Legacy copies are cleaned only after the helper reports the group was removed.
        providerIds.forEach(::removeLegacyCredential)
    }

    private fun validateGroup(providerIds: List<String>) {
        // A valid group has 1 to 32 distinct, non-blank ids, each at most 512 UTF-8 bytes.
        if (providerIds.isEmpty() || providerIds.size > MAX_CREDENTIAL_GROUP_ITEMS ||
            providerIds.distinct().size != providerIds.size ||
            providerIds.any { it.isBlank() || it.toByteArray(Charsets.UTF_8).size > MAX_CREDENTIAL_KEY_BYTES }
        ) {
            throw SecureCredentialStoreException("secure credential group was invalid")
        }
    }

    private fun detectBackend(): KeychainBackend {
        // A configured helper path always wins. It must be an absolute, executable regular file
        // that passes the probe, and otherwise the result is NONE, with no CLI attempt.
        configuredHelperPath?.let { helperPath ->
            val helperFile = File(helperPath)
            if (!helperFile.isAbsolute || !helperFile.isFile || !helperFile.canExecute()) return KeychainBackend.NONE
            return if (probe { helper("probe", null) }) KeychainBackend.NATIVE else KeychainBackend.NONE
        }
        // The production channel never uses the CLI tool, so without a helper it runs with no
        // backend.
        if (productionChannel) return KeychainBackend.NONE
        return if (probe { proc(listOf(SECURITY_EXECUTABLE, "list-keychains")) }) KeychainBackend.CLI else KeychainBackend.NONE
    }

    /**
     * Only SecureCredentialStoreException counts as a failed probe, and any other exception
     * propagates. A non-zero exit also returns false.
     */
    private fun probe(operation: () -> CredentialCommandResult): Boolean = try {
        operation().exit == 0
    } catch (_: SecureCredentialStoreException) {
        false
    }

    private fun helper(operation: String, providerId: String? = null, input: String? = null): CredentialCommandResult {
        val helperPath = configuredHelperPath ?: throw unavailable()
        // The argument order is: helper path, marker flag, operation, then an optional provider
        // id. Secrets travel only through input.
        val command = buildList {
            add(helperPath)
            add("--colter-keychain")
            add(operation)
            providerId?.let(::add)
        }
        return proc(command, input)
    }

    private fun readLegacyCredential(providerId: String, service: String): String? {
        val result = proc(listOf(SECURITY_EXECUTABLE, "find-generic-password", "-s", service, "-a", providerId, "-w"))
        return when (result.exit) {
            // Only one trailing newline is removed from the tool's password output, so other
            // whitespace in the secret is kept.
            0 -> result.stdout.removeSuffix("\n")
            ITEM_NOT_FOUND_EXIT -> null
            else -> throw SecureCredentialStoreException("legacy secure credential retrieval failed")
        }
    }

    /**
     * The secret is copied into the native store, read back and compared with
     * MessageDigest.isEqual. On a failed read or a mismatch, the new copy is removed and an error
     * is thrown. The legacy item is deleted only after the check succeeds.
     */
    private fun migrateLegacyCredential(providerId: String): String? {
        val service = migrationServiceFor(providerId) ?: return null
        val legacySecret = readLegacyCredential(providerId, service) ?: return null
        if (legacySecret.toByteArray(Charsets.UTF_8).size > MAX_CREDENTIAL_BYTES) {
            throw SecureCredentialStoreException("legacy secure credential exceeds the supported size")
        }
        requireSuccess(helper("store", providerId, legacySecret), "migration")
        val stored = helper("retrieve", providerId)
        if (stored.exit != 0 ||
            !MessageDigest.isEqual(
                stored.stdout.toByteArray(Charsets.UTF_8),
                legacySecret.toByteArray(Charsets.UTF_8),
            )
        ) {
            requireRemoved(helper("remove", providerId))
            throw SecureCredentialStoreException("secure credential migration verification failed")
        }
        removeLegacyCredential(providerId)
        return legacySecret
    }

    private fun removeLegacyCredential(providerId: String) {
        val service = migrationServiceFor(providerId) ?: return
        if (!legacyCleanupCompleted.contains(providerId)) {
            requireRemoved(proc(listOf(SECURITY_EXECUTABLE, "delete-generic-password", "-s", service, "-a", providerId)))
            // An id is recorded only after deletion succeeds or finds nothing, so a failed delete
            // is tried again on the next call.
            legacyCleanupCompleted += providerId
        }
    }

    private fun migrationServiceFor(providerId: String): String? =
        if (providerId == "colter-account-session" ||
            (proofChannel && providerId in PROOF_ACCOUNT_SESSION_CREDENTIAL_IDS)
        ) null else migrationService

    private fun requireSuccess(result: CredentialCommandResult, operation: String) {
        if (result.exit != 0) throw SecureCredentialStoreException("secure credential $operation failed")
    }

    private fun requireRemoved(result: CredentialCommandResult) {
        if (result.exit != 0 && result.exit != ITEM_NOT_FOUND_EXIT) {
            throw SecureCredentialStoreException("secure credential removal failed")
        }
    }

    private fun proc(command: List<String>, input: String? = null): CredentialCommandResult = try {
        commandRunner.run(command, input)
    } catch (_: IOException) {
        throw SecureCredentialStoreException("secure credential command failed")
    } catch (_: InterruptedException) {
        // The interrupt flag is restored before wrapping, so code further up the stack can still
        // see the interrupt.
        Thread.currentThread().interrupt()
        throw SecureCredentialStoreException("secure credential command interrupted")
    }

    private fun unavailable(): KeychainUnavailableException =
        KeychainUnavailableException("secure credential storage is unavailable")

    /**
     * Shape of the helper's group read. A null missingProviderId means every requested id was
     * returned.
     */
    @Serializable
    private data class CredentialGroupRead(
        val values: Map<String, String>,
        val missingProviderId: String? = null,
    )

    private enum class KeychainBackend { NATIVE, CLI, NONE }

    companion object {
        const val KEYCHAIN_REF_PREFIX = "keychain://"
        const val KEYCHAIN_HELPER_ENV = "COLTER_KEYCHAIN_HELPER"
        const val KEYCHAIN_CHANNEL_ENV = "COLTER_KEYCHAIN_CHANNEL"
        private const val NATIVE_STORAGE_NAMESPACE = "macos-keychain-v2"
        private const val LEGACY_STORAGE_NAMESPACE = "macos-keychain-v1"
        private const val ITEM_NOT_FOUND_EXIT = 44
        private const val CLI_PROMPT_MAX_BYTES = 128
        /**
         * This limit applies to single secrets, migrated legacy secrets, group payloads and group
         * responses alike.
         */
        const val MAX_CREDENTIAL_BYTES = 1048576
        const val MAX_CREDENTIAL_GROUP_ITEMS = 32
        const val MAX_CREDENTIAL_KEY_BYTES = 512
        private const val SECURITY_EXECUTABLE = "/usr/bin/security"
        /**
         * Default Json settings reject unknown keys, so an unexpected field in a helper response
         * surfaces as an invalid-response error.
         */
        private val groupJson = Json
    }
}
