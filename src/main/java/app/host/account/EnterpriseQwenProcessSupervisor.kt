/*
 * Keeps one spawned model-server process for each tenant and sends chat inference to one of three
 * targets: a remote OpenAI-compatible endpoint, a local Ollama endpoint, or that tenant's own
 * process. configureTenantSpec clamps each spec and stores it in tenantConfigs.
 * getOrSpawnManagedProcess creates a ManagedEnterpriseQwenProcess with its own directories,
 * loopback port and random bearer key, and restartLocked swaps those out in place while holding
 * the entry's lifecycleLock. executeStreamingInference tries the remote endpoint first, then
 * Ollama when no process entry exists and the binary or model is missing, and finally the managed
 * process; fair per-tenant semaphores and a queue counter limit how many requests run at once.
 * Telemetry snapshots read the same shared state, and close marks the supervisor closed, empties
 * both maps and forcibly terminates every process it held.
 */
package app.host.account

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringReader
import java.lang.management.ManagementFactory
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.URI
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Every environment and clock dependency is a constructor parameter. The lookup lambdas run each
 * time a value is needed instead of once at construction, so a test can pass lambdas whose answers
 * change between calls. By default the Ollama fallback is disabled when the backend reports itself
 * as a custom test backend.
 */
class EnterpriseQwenProcessSupervisor(
    private val backend: EnterpriseQwenRuntimeBackend = RealLlamaServerQwenRuntimeBackend(),
    private val runtimeRootDir: Path = defaultRuntimeRootPath(),
    private val clockMillis: () -> Long = { System.currentTimeMillis() },
    private val monotonicNanos: () -> Long = { System.nanoTime() },
    registerShutdownHook: Boolean = true,
    private val remoteBaseUrlLookup: () -> String? = { defaultRemoteBaseUrl() },
    private val remoteApiKeyLookup: () -> String? = { defaultRemoteApiKey() },
    private val remoteModelIdLookup: () -> String? = { defaultRemoteModelId() },
    private val localOllamaBaseUrlLookup: () -> String = { defaultLocalOllamaBaseUrl() },
    private val hostedModeLookup: () -> Boolean = { defaultHostedMode() },
    private val allowDesktopOllamaFallback: Boolean = !backend.isCustomTestBackend(),
) : AutoCloseable {
    // One per tenant, and it survives restarts: restartLocked overwrites the volatile fields
    // instead of building a new entry. The writers hold lifecycleLock, while readers such as
    // verifyBearerCredential and the telemetry code read the fields without the lock, which is why
    // they are volatile. The two counters live on the entry, so they keep counting across
    // restarts.
    internal class ManagedEnterpriseQwenProcess(
        val tenantId: String,
        @Volatile var config: EnterpriseQwenRuntimeConfigSpec,
        @Volatile var process: EnterpriseQwenSpawnedProcess,
        @Volatile var bearerKey: String,
        @Volatile var workingDir: Path,
        @Volatile var isolatedCacheDir: Path,
        @Volatile var cacheGeneration: Long,
        @Volatile var semaphore: Semaphore,
        val activeRequests: AtomicInteger = AtomicInteger(0),
        val queuedRequests: AtomicInteger = AtomicInteger(0),
        @Volatile var lastRecoveryDurationMs: Long? = null,
        val lifecycleLock: Any = Any(),
    )

    // Entries are added only inside synchronized(this) in getOrSpawnManagedProcess. They are
    // removed only by terminateAndRemoveTenantProcess and close.
    private val processesByTenant = ConcurrentHashMap<String, ManagedEnterpriseQwenProcess>()
    // Holds normalized specs only. When a tenant has no entry here, currentSpec builds defaults on
    // each call and does not store them.
    private val tenantConfigs = ConcurrentHashMap<String, EnterpriseQwenRuntimeConfigSpec>()
    // Each semaphore is created on the tenant's first remote or Ollama call and sized from the
    // spec at that moment. configureTenantSpec does not replace it.
    private val remoteSemaphoresByTenant = ConcurrentHashMap<String, Semaphore>()
    // Flips to true once, in close. The spawn and restart paths check it and throw
    // IllegalStateException after that.
    private val closed = AtomicBoolean(false)
    // Set before the hook is added, so the hook is added at most once per instance, even if the
    // add call fails.
    private val shutdownHookRegistered = AtomicBoolean(false)
    // At JVM exit this thread calls close. runCatching swallows any failure so shutdown continues.
    private val shutdownHookThread =
        Thread(
            {
                runCatching { close() }
            },
            "colter-enterprise-qwen-supervisor-shutdown",
        )

    init {
        if (registerShutdownHook) {
            // Callers that pass false (for example tests) can register the hook later with
            // ensureShutdownHookRegistered.
            ensureShutdownHookRegistered()
        }
    }

    internal fun ensureShutdownHookRegistered() {
        // Once the supervisor is closed no hook is added. compareAndSet lets only the first caller
        // through.
        if (closed.get() || !shutdownHookRegistered.compareAndSet(false, true)) {
            return
        }
        // Runtime throws if the JVM is already shutting down or the hook is already present; the
        // error is swallowed here.
        runCatching {
            Runtime.getRuntime().addShutdownHook(shutdownHookThread)
        }
    }

    fun hasCustomBackend(): Boolean = backend.isCustomTestBackend()

    // True only when the lookup returns text that is not blank after trimming.
    fun hasRemoteEndpointConfigured(): Boolean = !remoteBaseUrlLookup()?.trim().isNullOrEmpty()

    // A non-blank remote model id override takes precedence over the spec's own activeModelId. The
    // same rule feeds remote telemetry and remote requests.
    fun effectiveModelIdForSpec(spec: EnterpriseQwenRuntimeConfigSpec): String = remoteModelIdLookup()?.trim()?.takeIf { it.isNotEmpty() } ?: spec.activeModelId

    // Checked cheapest first: remote configuration, then local files. Only on a non-hosted desktop
    // with the fallback allowed does it probe Ollama over HTTP, which can block the caller for
    // about 500 ms per attempted URL.
    fun hasRunnableDesktopTarget(): Boolean {
        if (hasRemoteEndpointConfigured()) return true
        if (isBinaryAndModelAvailable()) return true
        if (!hostedModeLookup() && allowDesktopOllamaFallback) {
            return discoverOllamaModelsFromEndpoint(localOllamaBaseUrlLookup(), timeoutMs = 500).isNotEmpty()
        }
        return false
    }

    // False when no entry exists, and also when the entry's current process has exited.
    fun hasActiveProcess(tenantId: String): Boolean = processesByTenant[tenantId]?.process?.isAlive() == true

    fun isBinaryAndModelAvailable(
        binaryPath: String = defaultBinaryPath(),
        modelPath: String = defaultModelPath(),
    ): Boolean = backend.binaryAndModelAvailable(binaryPath, modelPath)

    // Clamps the limits before storing. For example, 0 slots becomes 1, 1000 slots becomes 256,
    // and a 100-token context becomes 512. The stored spec is returned so callers use the clamped
    // values.
    fun configureTenantSpec(spec: EnterpriseQwenRuntimeConfigSpec): EnterpriseQwenRuntimeConfigSpec {
        val normalized =
            spec.copy(
                allocatedConcurrencySlots = spec.allocatedConcurrencySlots.coerceIn(1, 256),
                maxQueueDepth = spec.maxQueueDepth.coerceIn(1, 2_048),
                maxContextTokens = spec.maxContextTokens.coerceIn(512, 131_072),
                maxOutputTokens = spec.maxOutputTokens.coerceIn(1, 8_192),
            )
        // Stored before any running process is touched. A tenant with no process yet gets these
        // limits on its next spawn.
        tenantConfigs[normalized.tenantId] = normalized

        processesByTenant[normalized.tenantId]?.let { managed ->
            synchronized(managed.lifecycleLock) {
                // Only a change of model id or version triggers a restart; changing other fields
                // updates the config in place.
                val versionChanged =
                    managed.config.activeModelId != normalized.activeModelId ||
                        managed.config.activeModelVersion != normalized.activeModelVersion
                val slotsChanged = managed.config.allocatedConcurrencySlots != normalized.allocatedConcurrencySlots
                managed.config = normalized
                if (slotsChanged) {
                    // Requests in flight captured the old semaphore and release into it. The new
                    // semaphore starts with the full new slot count.
                    managed.semaphore = Semaphore(normalized.allocatedConcurrencySlots, true)
                }
                // A dead process is not restarted here. getOrSpawnManagedProcess restarts it with
                // the stored spec on the next use.
                if (versionChanged && managed.process.isAlive()) {
                    restartLocked(managed, normalized)
                }
            }
        }
        return normalized
    }

    fun currentSpec(tenantId: String): EnterpriseQwenRuntimeConfigSpec {
        val stored = tenantConfigs[tenantId]
        if (stored != null) return stored
        if (tenantId == "personal-desktop") {
            // Returns 0 when the size is unknown. 0 is outside 1..10_000_000_000, so unknown
            // machines get the larger defaults.
            val physicalMemoryBytes = detectPhysicalMemoryBytes()
            // Machines with a known total of at most 10 GB get one slot and a smaller context window.
            val constrainedMemory = physicalMemoryBytes in 1L..10_000_000_000L
            // For example, 8_000_000_000 bytes gives 1 slot and a 4_096-token context, while
            // 16_000_000_000 bytes gives 2 slots and 8_192 tokens. This spec skips
            // configureTenantSpec, so it is not clamped.
            return EnterpriseQwenRuntimeConfigSpec(
                tenantId = tenantId,
                allocatedConcurrencySlots = if (constrainedMemory) 1 else 2,
                maxQueueDepth = 32,
                maxContextTokens = if (constrainedMemory) 4_096 else 8_192,
            )
        }
        // Other tenants get the constructor defaults of EnterpriseQwenRuntimeConfigSpec.
        return EnterpriseQwenRuntimeConfigSpec(tenantId = tenantId)
    }

    internal fun inspectBearerKeyForTest(tenantId: String): String? = processesByTenant[tenantId]?.bearerKey

    internal fun inspectIsolatedCacheDirForTest(tenantId: String): Path? = processesByTenant[tenantId]?.isolatedCacheDir

    fun verifyBearerCredential(
        tenantId: String,
        candidateBearerKey: String,
    ): Boolean {
        // Without a managed process there is no key to match, so any candidate is rejected.
        val managed = processesByTenant[tenantId] ?: return false
        // MessageDigest.isEqual does not stop at the first differing byte, so the comparison time
        // does not reveal how much of the key matched.
        return MessageDigest.isEqual(
            managed.bearerKey.toByteArray(StandardCharsets.UTF_8),
            candidateBearerKey.toByteArray(StandardCharsets.UTF_8),
        )
    }

    // With an override, the spec goes through configureTenantSpec, which stores it and may restart
    // the process. The returned snapshot includes a live health probe.
    fun ensureEnterpriseProcess(
        tenantId: String,
        specOverride: EnterpriseQwenRuntimeConfigSpec? = null,
    ): EnterpriseQwenTelemetrySnapshot {
        val spec = specOverride?.let { configureTenantSpec(it) } ?: currentSpec(tenantId)
        val managed = getOrSpawnManagedProcess(spec)
        return snapshotForManaged(managed)
    }

    // Unlike ensureEnterpriseProcess, this always restarts an existing process, even a healthy
    // one. A first spawn records its start time as lastRecoveryDurationMs.
    fun recoverOrRestartTenantProcess(
        tenantId: String,
        specOverride: EnterpriseQwenRuntimeConfigSpec? = null,
    ): EnterpriseQwenTelemetrySnapshot {
        val spec = specOverride?.let { configureTenantSpec(it) } ?: currentSpec(tenantId)
        val existing = processesByTenant[tenantId]
        if (existing == null) {
            val fresh = getOrSpawnManagedProcess(spec, recordInitialStartAsRecovery = true)
            return snapshotForManaged(fresh)
        }
        synchronized(existing.lifecycleLock) {
            // Set before the restart so the config is updated even if the restart throws.
            existing.config = spec
            restartLocked(existing, spec)
            return snapshotForManaged(existing)
        }
    }

    // The entry stays in the map. The next getOrSpawnManagedProcess sees a dead process and
    // restarts it with a new generation.
    fun forceKillTenantProcess(tenantId: String): Boolean {
        val managed = processesByTenant[tenantId] ?: return false
        managed.process.terminateForcibly()
        return true
    }

    fun terminateAndRemoveTenantProcess(
        tenantId: String,
        deleteRuntimeDir: Boolean = false,
    ) {
        // The config is removed first, so later calls for this tenant fall back to currentSpec
        // defaults.
        tenantConfigs.remove(tenantId)
        val managed = processesByTenant.remove(tenantId)
        if (managed != null) {
            synchronized(managed.lifecycleLock) {
                managed.process.terminateForcibly()
                if (deleteRuntimeDir) {
                    // Deletes the whole tenant workspace, every kv-cache generation included.
                    // Failures are swallowed.
                    runCatching { managed.workingDir.toFile().deleteRecursively() }
                }
            }
            return
        }
        // With no live entry, the workspace path is rebuilt exactly as createIsolatedDirectories
        // builds it. The same containment check limits deletion to a subdirectory of the runtime
        // root.
        if (deleteRuntimeDir) {
            runCatching {
                val sanitized = sanitizeTenantSegment(tenantId)
                val normalizedRoot = runtimeRootDir.toAbsolutePath().normalize()
                val workspaceDir = normalizedRoot.resolve(sanitized).normalize()
                if (workspaceDir.startsWith(normalizedRoot) && workspaceDir != normalizedRoot) {
                    workspaceDir.toFile().deleteRecursively()
                }
            }
        }
    }

    // Checked in order: an existing managed process, then a remote endpoint, then Ollama when
    // files are missing, then an optional spawn, and finally a standby report. Only the last two
    // look at spawnIfAvailable.
    fun telemetrySnapshot(
        tenantId: String,
        specOverride: EnterpriseQwenRuntimeConfigSpec? = null,
        spawnIfAvailable: Boolean = false,
    ): EnterpriseQwenTelemetrySnapshot {
        val spec = specOverride?.let { configureTenantSpec(it) } ?: currentSpec(tenantId)
        // A managed entry wins even when a remote endpoint is configured, so the snapshot
        // describes the local process.
        processesByTenant[tenantId]?.let { managed ->
            return snapshotForManaged(managed)
        }
        // Nothing local runs in remote mode, so pid, port, memory and counters are reported as
        // empty or zero.
        if (hasRemoteEndpointConfigured()) {
            return EnterpriseQwenTelemetrySnapshot(
                tenantId = tenantId,
                servingPid = null,
                listenPort = null,
                activeModelId = effectiveModelIdForSpec(spec),
                activeModelVersion = spec.activeModelVersion,
                previousModelVersion = spec.previousModelVersion,
                processIsolated = false,
                liveHealthStatus = "REMOTE_HTTP_CONFIGURED",
                rssMemoryMb = 0.0,
                allocatedConcurrencySlots = spec.allocatedConcurrencySlots,
                maxQueueDepth = spec.maxQueueDepth,
                activeConcurrentRequests = 0,
                queuedRequests = 0,
                cacheGeneration = 0L,
                isolatedCacheDirectoryName = "remote-http",
            )
        }
        // Passes the spec's own paths, not the defaults used by isBinaryAndModelAvailable.
        if (!backend.binaryAndModelAvailable(spec.binaryPath, spec.modelPath)) {
            if (!hostedModeLookup() && allowDesktopOllamaFallback) {
                val ollamaModels = discoverOllamaModelsFromEndpoint(localOllamaBaseUrlLookup(), timeoutMs = 500)
                // Prefers the spec's model id, then any model with "qwen" in its name, then the
                // first one listed.
                val fallbackModel = selectPreferredQwenOrFirstModel(ollamaModels, spec.activeModelId)
                if (fallbackModel != null) {
                    return EnterpriseQwenTelemetrySnapshot(
                        tenantId = tenantId,
                        servingPid = null,
                        listenPort = null,
                        activeModelId = fallbackModel,
                        activeModelVersion = spec.activeModelVersion,
                        previousModelVersion = spec.previousModelVersion,
                        processIsolated = false,
                        liveHealthStatus = "LOCAL_OLLAMA_READY",
                        rssMemoryMb = 0.0,
                        allocatedConcurrencySlots = spec.allocatedConcurrencySlots,
                        maxQueueDepth = spec.maxQueueDepth,
                        activeConcurrentRequests = 0,
                        queuedRequests = 0,
                        cacheGeneration = 0L,
                        isolatedCacheDirectoryName = "local-ollama",
                    )
                }
            }
            // Reports processIsolated true even though nothing runs. Callers must read liveHealthStatus to
            // tell it apart from a live process.
            return EnterpriseQwenTelemetrySnapshot(
                tenantId = tenantId,
                servingPid = null,
                listenPort = null,
                activeModelId = spec.activeModelId,
                activeModelVersion = spec.activeModelVersion,
                previousModelVersion = spec.previousModelVersion,
                processIsolated = true,
                liveHealthStatus = "UNAVAILABLE_BINARY_OR_MODEL_MISSING",
                rssMemoryMb = 0.0,
                allocatedConcurrencySlots = spec.allocatedConcurrencySlots,
                maxQueueDepth = spec.maxQueueDepth,
                activeConcurrentRequests = 0,
                queuedRequests = 0,
                cacheGeneration = 0L,
                isolatedCacheDirectoryName = "kv-cache-gen-0",
            )
        }
        // The only branch of this method that starts a process.
        if (spawnIfAvailable) {
            val managed = getOrSpawnManagedProcess(spec)
            return snapshotForManaged(managed)
        }
        // The files exist but no process has been started yet.
        return EnterpriseQwenTelemetrySnapshot(
            tenantId = tenantId,
            servingPid = null,
            listenPort = null,
            activeModelId = spec.activeModelId,
            activeModelVersion = spec.activeModelVersion,
            previousModelVersion = spec.previousModelVersion,
            processIsolated = true,
            liveHealthStatus = "STANDBY_READY",
            rssMemoryMb = 0.0,
            allocatedConcurrencySlots = spec.allocatedConcurrencySlots,
            maxQueueDepth = spec.maxQueueDepth,
            activeConcurrentRequests = 0,
            queuedRequests = 0,
            cacheGeneration = 0L,
            isolatedCacheDirectoryName = "kv-cache-gen-0",
        )
    }

    // The remote endpoint wins over everything, even a running local process. Next comes Ollama,
    // used only when the tenant has no process entry and the binary or model is missing. Otherwise
    // the managed process serves the request, after a health check and a bounded wait for a slot.
    suspend fun executeStreamingInference(
        tenantId: String,
        messages: List<EnterpriseQwenChatMessage>,
        maxTokens: Int = 128,
        temperature: Double = 0.2,
        specOverride: EnterpriseQwenRuntimeConfigSpec? = null,
        authorizationBearerKeyOverride: String? = null,
    ): EnterpriseStreamingInferenceResult {
        val spec = specOverride?.let { configureTenantSpec(it) } ?: currentSpec(tenantId)
        // Blank or missing remote URLs skip this branch.
        remoteBaseUrlLookup()?.trim()?.takeIf { it.isNotEmpty() }?.let { remoteBaseUrl ->
            if (authorizationBearerKeyOverride != null && !verifyBearerCredential(tenantId, authorizationBearerKeyOverride)) {
                throw EnterpriseRuntimeExecutionException(
                    status = 403,
                    code = "CROSS_TENANT_RUNTIME_CREDENTIAL_REJECTED",
                    message = "Runtime credential does not match the isolated serving context for enterprise $tenantId.",
                )
            }
            // Uses the remote model id override when one is set.
            val remoteModelId = effectiveModelIdForSpec(spec)
            val remoteApiKey = remoteApiKeyLookup()?.trim()?.takeIf { it.isNotEmpty() }
            return executeOpenAiHttpInference(
                tenantId = tenantId,
                spec = spec,
                baseUrl = remoteBaseUrl,
                apiKey = remoteApiKey,
                modelId = remoteModelId,
                messages = messages,
                maxTokens = maxTokens.coerceIn(1, spec.maxOutputTokens),
                temperature = temperature,
                executionProvenance = "LIVE_QWEN_REMOTE_OPENAI_HTTP",
            )
        }
        // A tenant with an existing entry skips this branch even when the files are missing, and
        // the managed process path then handles it.
        if (processesByTenant[tenantId] == null && !backend.binaryAndModelAvailable(spec.binaryPath, spec.modelPath)) {
                if (!hostedModeLookup() && allowDesktopOllamaFallback) {
                // This probe allows 750 ms instead of the 500 ms used for telemetry.
                val localOllamaBaseUrl = localOllamaBaseUrlLookup()
                val availableOllamaModels =
                    discoverOllamaModelsFromEndpoint(
                        baseUrl = localOllamaBaseUrl,
                        timeoutMs = 750,
                    )
                val fallbackModel = selectPreferredQwenOrFirstModel(availableOllamaModels, spec.activeModelId)
                if (fallbackModel != null) {
                    return executeOpenAiHttpInference(
                        tenantId = tenantId,
                        spec = spec,
                        baseUrl = localOllamaBaseUrl,
                        apiKey = null,
                        modelId = fallbackModel,
                        messages = messages,
                        maxTokens = maxTokens.coerceIn(1, spec.maxOutputTokens),
                        temperature = temperature,
                        executionProvenance = "LIVE_LOCAL_OLLAMA_OPENAI_HTTP",
                    )
                }
            }
            // A hosted workspace with neither remote nor local files fails fast with 503. A
            // desktop falls through and still tries to spawn.
            if (hostedModeLookup()) {
                throw EnterpriseRuntimeExecutionException(
                    status = 503,
                    code = "MODEL_PROVIDER_UNAVAILABLE",
                    message = "No live AI model provider is configured for this hosted workspace.",
                )
            }
        }
        // May spawn or restart the process, and throws if the supervisor is closed.
        val managed = getOrSpawnManagedProcess(spec)
        // Checked after spawning, so the override must match the key of the process that will
        // actually serve the request.
        if (authorizationBearerKeyOverride != null && !verifyBearerCredential(tenantId, authorizationBearerKeyOverride)) {
            throw EnterpriseRuntimeExecutionException(
                status = 403,
                code = "CROSS_TENANT_RUNTIME_CREDENTIAL_REJECTED",
                message = "Bearer credential does not match the isolated serving process for enterprise $tenantId.",
            )
        }

        // Health is checked under the lock, so no other caller restarts the same entry at the same
        // moment. A restart issues a new key and port.
        synchronized(managed.lifecycleLock) {
            // The HTTP probe runs only when the process is alive, and can block up to 1_500 ms.
            val healthy = managed.process.isAlive() && managed.process.checkHttpHealth(managed.bearerKey, timeoutMs = 1_500)
            if (!healthy) {
                restartLocked(managed, config = managed.config)
            }
        }

        // Captured once, so the permit is released into the same semaphore even if
        // configureTenantSpec replaces it in the meantime.
        val semaphore = managed.semaphore
        val queueWaitStartNs = monotonicNanos()
        // Fast path that does not block. When a slot is free at once, the queue counter and the
        // wait measurement are skipped and queueWaitMs stays 0.
        var permitAcquired = semaphore.tryAcquire()
        var queueWaitMs = 0L
        if (!permitAcquired) {
            // The count includes this caller. With maxQueueDepth 32, the 33rd concurrent waiter
            // gets 429; the finally block still decrements the counter for it.
            val queuedNow = managed.queuedRequests.incrementAndGet()
            try {
                if (queuedNow > managed.config.maxQueueDepth) {
                    throw EnterpriseRuntimeExecutionException(
                        status = 429,
                        code = "QUEUE_CAPACITY_EXCEEDED",
                        message = "Dedicated Qwen runtime queue capacity (${managed.config.maxQueueDepth}) exceeded for enterprise $tenantId.",
                    )
                }
                // If cancellation arrives after the blocking tryAcquire succeeded but before
                // withContext returns, this flag records that a permit was taken, so the catch can
                // release it and no slot leaks.
                val acquiredOnIo = AtomicBoolean(false)
                try {
                    // The timed wait blocks a thread, so it runs on the IO dispatcher instead of
                    // the caller's.
                    permitAcquired = withContext(Dispatchers.IO) { acquireLocalSlot(semaphore, managed).also { acquiredOnIo.set(it) } }
                } catch (ex: Throwable) {
                    if (acquiredOnIo.get()) semaphore.release()
                    throw ex
                }
            } finally {
                managed.queuedRequests.decrementAndGet()
            }
            // No slot came free within requestTimeoutMs.
            if (!permitAcquired) {
                throw EnterpriseRuntimeExecutionException(
                    status = 504,
                    code = "QWEN_QUEUE_WAIT_TIMEOUT",
                    message = "Timed out waiting for a dedicated Qwen concurrency slot for enterprise $tenantId.",
                )
            }
            // For example, waiting 2_500_000_000 ns gives 2_500 ms. max keeps the value at zero or
            // above even if the injected clock steps back.
            queueWaitMs = max((monotonicNanos() - queueWaitStartNs) / 1_000_000, 0L)
        }

        // Counted only after a permit is held. The finally block undoes both the counter and the
        // permit exactly once, on success or on failure.
        managed.activeRequests.incrementAndGet()
        try {
            // The inference call blocks on HTTP, so it runs on the IO dispatcher.
            return withContext(Dispatchers.IO) {
                runManagedInference(
                    managed = managed,
                    messages = messages,
                    maxTokens = maxTokens,
                    temperature = temperature,
                    supervisor = this@EnterpriseQwenProcessSupervisor,
                    tenantId = tenantId,
                    queueLatencyMs = queueWaitMs,
                )
            }
        } finally {
            managed.activeRequests.decrementAndGet()
            semaphore.release()
        }
    }

    // Remote and Ollama calls for one tenant share a single semaphore. Unlike the local path,
    // there is no queue-depth limit and no fast path: every call waits up to the spec's request
    // timeout.
    private suspend fun executeOpenAiHttpInference(
        tenantId: String,
        spec: EnterpriseQwenRuntimeConfigSpec,
        baseUrl: String,
        apiKey: String?,
        modelId: String,
        messages: List<EnterpriseQwenChatMessage>,
        maxTokens: Int,
        temperature: Double,
        executionProvenance: String,
    ): EnterpriseStreamingInferenceResult {
        val semaphore =
            remoteSemaphoresByTenant.computeIfAbsent(tenantId) {
                Semaphore(spec.allocatedConcurrencySlots.coerceIn(1, 256), true)
            }
        val queueWaitStartNs = monotonicNanos()
        // Same protection as in the local path: a permit taken just before cancellation is
        // released in the catch.
        val remoteAcquired = AtomicBoolean(false)
        val permitAcquired =
            try {
                withContext(Dispatchers.IO) { acquireRemotePermit(semaphore, spec).also { remoteAcquired.set(it) } }
            } catch (ex: Throwable) {
                if (remoteAcquired.get()) semaphore.release()
                throw ex
            }
        if (!permitAcquired) {
            throw EnterpriseRuntimeExecutionException(
                status = 504,
                code = "QWEN_QUEUE_WAIT_TIMEOUT",
                message = "Timed out waiting for a remote Qwen concurrency slot for workspace $tenantId.",
            )
        }
        // Includes the dispatcher switch as well as the actual wait for a permit.
        val queueWaitMs = max((monotonicNanos() - queueWaitStartNs) / 1_000_000, 0L)
        try {
            return withContext(Dispatchers.IO) {
                runOpenAiHttpRequest(
                    baseUrl = baseUrl,
                    messages = messages,
                    spec = spec,
                    supervisor = this@EnterpriseQwenProcessSupervisor,
                    tenantId = tenantId,
                    modelId = modelId,
                    queueLatencyMsValue = queueWaitMs,
                    executionProvenance = executionProvenance,
                    maxTokens = maxTokens,
                    temperature = temperature,
                    apiKey = apiKey,
                )
            }
        } finally {
            // Released whatever the HTTP outcome, so one failure cannot hold a slot.
            semaphore.release()
        }
    }

    // Existing entries are found without the global lock and handled under their own
    // lifecycleLock. Creation runs under synchronized(this) and checks again, so two threads never
    // spawn a process for the same tenant. closed is checked again inside each lock because close
    // can run at the same time.
    private fun getOrSpawnManagedProcess(
        spec: EnterpriseQwenRuntimeConfigSpec,
        recordInitialStartAsRecovery: Boolean = false,
    ): ManagedEnterpriseQwenProcess {
        check(!closed.get()) { "EnterpriseQwenProcessSupervisor is closed." }
        val existing = processesByTenant[spec.tenantId]
        if (existing != null) {
            synchronized(existing.lifecycleLock) {
                check(!closed.get()) { "EnterpriseQwenProcessSupervisor is closed." }
                // A dead process is restarted with the spec given by this caller, not the stored
                // one.
                if (!existing.process.isAlive()) {
                    restartLocked(existing, spec)
                }
            }
            // The returned process is alive, but this method does not check its HTTP health.
            return existing
        }
        synchronized(this) {
            check(!closed.get()) { "EnterpriseQwenProcessSupervisor is closed." }
            val race = processesByTenant[spec.tenantId]
            if (race != null) return race
            val startNs = monotonicNanos()
            // New entries always start at generation 1, so their cache directory is
            // kv-cache-gen-1.
            val generation = 1L
            val isolated = createIsolatedDirectories(spec.tenantId, generation)
            val port = allocateLoopbackPort()
            val key = generateEnterpriseBearerKey()
            // The spawn runs while holding the supervisor-wide lock, so a slow start for one
            // tenant delays process creation for every other tenant.
            val spawned = backend.spawnEnterpriseProcess(spec, port, key, isolated.first, isolated.second)
            val recoveryDuration =
                if (recordInitialStartAsRecovery) {
                    max(1L, (monotonicNanos() - startNs) / 1_000_000)
                } else {
                    null
                }
            val managed =
                ManagedEnterpriseQwenProcess(
                    tenantId = spec.tenantId,
                    config = spec,
                    process = spawned,
                    bearerKey = key,
                    workingDir = isolated.first,
                    isolatedCacheDir = isolated.second,
                    cacheGeneration = generation,
                    semaphore = Semaphore(spec.allocatedConcurrencySlots, true),
                    lastRecoveryDurationMs = recoveryDuration,
                )
            // Published only after the spawn succeeded. If the spawn throws, no entry is stored
            // and the next call tries again.
            processesByTenant[spec.tenantId] = managed
            return managed
        }
    }

    // The caller must hold managed.lifecycleLock. The old process is killed first, and each
    // generation gets a new cache directory, so the new process never reuses the old cache; the
    // old generation's directories stay on disk.
    private fun restartLocked(
        managed: ManagedEnterpriseQwenProcess,
        config: EnterpriseQwenRuntimeConfigSpec,
    ) {
        check(!closed.get()) { "EnterpriseQwenProcessSupervisor is closed." }
        val recoveryStartNs = monotonicNanos()
        // A failure to kill is ignored so the replacement still starts.
        runCatching { managed.process.terminateForcibly() }
        // For example, generation 3 becomes 4 and the new cache directory is kv-cache-gen-4.
        val nextGeneration = managed.cacheGeneration + 1L
        val isolated = createIsolatedDirectories(config.tenantId, nextGeneration)
        // Every restart gets a new port and key, so the old process's bearer key stops verifying.
        val port = allocateLoopbackPort()
        val key = generateEnterpriseBearerKey()
        val spawned = backend.spawnEnterpriseProcess(config, port, key, isolated.first, isolated.second)
        // Covers the kill, the directory setup and the spawn, with a floor of 1 ms.
        val recoveryDuration = max(1L, (monotonicNanos() - recoveryStartNs) / 1_000_000)

        // The fields are written only after the spawn returns. If the spawn throws, the entry
        // still describes the killed process and keeps its old generation.
        managed.config = config
        managed.process = spawned
        managed.bearerKey = key
        managed.workingDir = isolated.first
        managed.isolatedCacheDir = isolated.second
        managed.cacheGeneration = nextGeneration
        managed.lastRecoveryDurationMs = recoveryDuration
    }

    // Returns the tenant workspace and the cache directory for the given generation inside it.
    // Both are created on disk.
    private fun createIsolatedDirectories(
        tenantId: String,
        generation: Long,
    ): Pair<Path, Path> {
        val sanitized = sanitizeTenantSegment(tenantId)
        val normalizedRoot = runtimeRootDir.toAbsolutePath().normalize()
        val workspaceDir = normalizedRoot.resolve(sanitized).normalize()
        // The sanitized segment cannot contain separators or dots, but the check still stops any
        // path that would land outside the root or on the root itself.
        require(workspaceDir.startsWith(normalizedRoot) && workspaceDir != normalizedRoot) {
            "Resolved tenant runtime path escaped runtime root."
        }
        val cacheDir = workspaceDir.resolve("kv-cache-gen-$generation").normalize()
        require(cacheDir.startsWith(workspaceDir) && cacheDir != workspaceDir) {
            "Resolved tenant cache path escaped tenant runtime root."
        }
        // Also creates the workspace directory and any missing parents.
        Files.createDirectories(cacheDir)
        // Restricts both directories to the owner. On file systems without POSIX permissions the
        // call throws, and the error is swallowed.
        runCatching {
            val mode = PosixFilePermissions.fromString("rwx------")
            Files.setPosixFilePermissions(workspaceDir, mode)
            Files.setPosixFilePermissions(cacheDir, mode)
        }
        return workspaceDir to cacheDir
    }

    // Every call makes a live HTTP health probe of up to 1_500 ms when the process is alive, so
    // snapshots are not free.
    private fun snapshotForManaged(managed: ManagedEnterpriseQwenProcess): EnterpriseQwenTelemetrySnapshot {
        val proc = managed.process
        val alive = proc.isAlive()
        val healthOk = alive && proc.checkHttpHealth(managed.bearerKey, timeoutMs = 1_500)
        // Alive and answering gives HEALTHY. Alive but not answering gives DEGRADED_UNRESPONSIVE.
        // Exited gives CRASHED_PENDING_RECOVERY.
        val healthStatus =
            when {
                healthOk -> "HEALTHY"
                alive -> "DEGRADED_UNRESPONSIVE"
                else -> "CRASHED_PENDING_RECOVERY"
            }
        return EnterpriseQwenTelemetrySnapshot(
            tenantId = managed.tenantId,
            servingPid = if (alive) proc.pid else null,
            listenPort = if (alive) proc.listenPort else null,
            activeModelId = managed.config.activeModelId,
            activeModelVersion = managed.config.activeModelVersion,
            previousModelVersion = managed.config.previousModelVersion,
            processIsolated = true,
            liveHealthStatus = healthStatus,
            rssMemoryMb = if (alive) proc.measureRssMemoryMb() else 0.0,
            allocatedConcurrencySlots = managed.config.allocatedConcurrencySlots,
            maxQueueDepth = managed.config.maxQueueDepth,
            activeConcurrentRequests = managed.activeRequests.get(),
            queuedRequests = managed.queuedRequests.get(),
            cacheGeneration = managed.cacheGeneration,
            isolatedCacheDirectoryName = managed.isolatedCacheDir.fileName.toString(),
            lastRecoveryDurationMs = managed.lastRecoveryDurationMs,
            launchCommandFlags = redactLaunchCommandFlags(proc.launchCommand),
        )
    }

    override fun close() {
        // Only the first call does anything. Repeated calls, including the one from the shutdown
        // hook, return at once.
        if (!closed.compareAndSet(false, true)) {
            return
        }
        // While the JVM is shutting down, removing a hook throws, so the hook thread never tries
        // to remove itself.
        if (shutdownHookRegistered.get() && Thread.currentThread() !== shutdownHookThread) {
            runCatching { Runtime.getRuntime().removeShutdownHook(shutdownHookThread) }
        }
        val snapshot =
            synchronized(this) {
                val values = processesByTenant.values.toList()
                processesByTenant.clear()
                tenantConfigs.clear()
                values
            }
        for (managed in snapshot) {
            // Takes each entry's lock, so a restart already in progress finishes before its
            // process is killed.
            synchronized(managed.lifecycleLock) {
                runCatching { managed.process.terminateForcibly() }
            }
        }
    }

    companion object {
        /**
         * Shared by every instance and used only for bearer keys.
         */
        private val secureRandom = SecureRandom()

        /**
         * Precedence: explicit argument, then system property, then environment variable, then a
         * folder under the working directory. Blank values are skipped at each step.
         */
        fun defaultAppDataDir(explicitDataDir: String? = null): Path {
            val dir =
                explicitDataDir?.trim()?.takeIf { it.isNotEmpty() }
                    ?: System.getProperty("colter.host.dataDir")?.trim()?.takeIf { it.isNotEmpty() }
                    ?: System.getenv("APP_DATA_DIR")?.trim()?.takeIf { it.isNotEmpty() }
                    ?: "./.local/data"
            return Path.of(dir).toAbsolutePath().normalize()
        }

        /**
         * Precedence: the environment variable, used untrimmed; then an executable llama-server
         * under LocalRuntime/bin, three and then two directory levels above java.home; then
         * runtime/bin under the app data dir. The last fallback is returned even if nothing exists
         * there.
         */
        fun defaultBinaryPath(explicitDataDir: String? = null): String =
            System.getenv("COLTER_QWEN_SERVER_BINARY")?.takeIf { it.isNotBlank() }
                ?: System.getProperty("java.home")
                    ?.takeIf { it.isNotBlank() }
                    ?.let { javaHome ->
                        val jreHome = runCatching { Path.of(javaHome).toAbsolutePath().normalize() }.getOrNull() ?: return@let null
                        listOfNotNull(
                            jreHome.parent
                                ?.parent
                                ?.parent
                                ?.resolve("LocalRuntime/bin/llama-server"),
                            jreHome.parent
                                ?.parent
                                ?.resolve("LocalRuntime/bin/llama-server"),
                        ).firstOrNull {
                            Files.isRegularFile(it) && Files.isExecutable(it)
                        }
                    }?.toString()
                ?: defaultAppDataDir(explicitDataDir).resolve("runtime/bin/llama-server").toString()

        /**
         * The environment variable wins; otherwise a fixed file name under the Models folder of
         * the app data dir is used.
         */
        fun defaultModelPath(explicitDataDir: String? = null): String =
            System.getenv("COLTER_QWEN_MODEL_PATH")?.takeIf { it.isNotBlank() }
                ?: defaultAppDataDir(explicitDataDir).resolve("Models/qwen2.5-1.5b-instruct-q4_k_m.gguf").toString()

        /**
         * A non-blank environment variable is used as given; otherwise the Runtimes/qwen folder
         * under the app data dir.
         */
        fun defaultRuntimeRootPath(explicitDataDir: String? = null): Path =
            System.getenv("COLTER_QWEN_RUNTIME_ROOT")?.takeIf { it.isNotBlank() }?.let(Path::of)
                ?: defaultAppDataDir(explicitDataDir).resolve("Runtimes/qwen")

        /**
         * Tries each source in turn: system property override, environment override, sysctl on
         * macOS, then the platform MXBean. Only positive values are accepted, and 0 means unknown.
         */
        fun detectPhysicalMemoryBytes(): Long {
            System.getProperty("colter.localAi.physicalMemoryBytesOverride")
                ?.trim()
                ?.toLongOrNull()
                ?.takeIf { it > 0L }
                ?.let { return it }
            System.getenv("COLTER_SYSTEM_MEMORY_BYTES_OVERRIDE")
                ?.trim()
                ?.toLongOrNull()
                ?.takeIf { it > 0L }
                ?.let { return it }

            val osName = System.getProperty("os.name")?.lowercase(Locale.ROOT).orEmpty()
            if (osName.contains("mac") || osName.contains("darwin")) {
                runCatching {
                    // stderr is merged into stdout, so an error message fails toLongOrNull instead
                    // of being read as a number.
                    val process =
                        ProcessBuilder("/usr/sbin/sysctl", "-n", "hw.memsize")
                            .redirectErrorStream(true)
                            .start()
                    val output =
                        BufferedReader(InputStreamReader(process.inputStream, StandardCharsets.UTF_8)).use { it.readText().trim() }
                    // Output is trusted only when sysctl exits with 0.
                    if (process.waitFor() == 0) {
                        output.toLongOrNull()?.takeIf { it > 0L }?.let { return it }
                    }
                }
            }

            runCatching {
                val bean = ManagementFactory.getOperatingSystemMXBean()
                // Found by reflection because these getters live on the platform subclass, not on
                // OperatingSystemMXBean. The first method with either name is used.
                val methods = bean.javaClass.methods
                val method =
                    methods.firstOrNull {
                        it.parameterCount == 0 &&
                            (it.name == "getTotalMemorySize" || it.name == "getTotalPhysicalMemorySize")
                    }
                // Making the method accessible can fail under module rules. runCatching then falls
                // through to 0.
                method?.isAccessible = true
                val value = method?.invoke(bean) as? Number
                value?.toLong()?.takeIf { it > 0L }?.let { return it }
            }

            return 0L
        }

        /**
         * Blank values count as not configured.
         */
        fun defaultRemoteBaseUrl(): String? = System.getenv("COLTER_QWEN_REMOTE_BASE_URL")?.trim()?.takeIf { it.isNotEmpty() }

        fun defaultRemoteApiKey(): String? = System.getenv("COLTER_QWEN_REMOTE_API_KEY")?.trim()?.takeIf { it.isNotEmpty() }

        fun defaultRemoteModelId(): String? = System.getenv("COLTER_QWEN_REMOTE_MODEL_ID")?.trim()?.takeIf { it.isNotEmpty() }

        /**
         * The default is Ollama's OpenAI-compatible path on loopback.
         */
        fun defaultLocalOllamaBaseUrl(): String = System.getenv("COLTER_OLLAMA_BASE_URL")?.trim()?.takeIf { it.isNotEmpty() } ?: "http://127.0.0.1:11434/v1"

        /**
         * Only "true", in any letter case, enables hosted mode; every other value, or none, means
         * desktop.
         */
        fun defaultHostedMode(): Boolean = System.getenv("COLTER_HOSTED_MODE")?.trim()?.equals("true", ignoreCase = true) == true

        internal fun resolveOpenAiEndpointUrl(
            baseUrl: String,
            relativePath: String,
        ): String {
            val trimmed = baseUrl.trim().trimEnd('/')
            val normalizedRelativePath = if (relativePath.startsWith("/")) relativePath else "/$relativePath"
            return when {
                trimmed.endsWith(normalizedRelativePath) -> trimmed
                trimmed.endsWith("/v1") -> "$trimmed$normalizedRelativePath"
                else -> "$trimmed/v1$normalizedRelativePath"
            }
        }

        /**
         * Tries the OpenAI-style model list first and Ollama's own tag list second. Any failure
         * yields an empty list, never an exception.
         */
        internal fun discoverOllamaModelsFromEndpoint(
            baseUrl: String,
            timeoutMs: Int = 750,
        ): List<String> {
            val trimmed = baseUrl.trim().trimEnd('/')
            val openAiModelsUrl = resolveOpenAiEndpointUrl(trimmed, "/models")
            val openAiModels =
                fetchModelIdsFromJsonEndpoint(openAiModelsUrl, timeoutMs) { root ->
                    (root["data"] as? JsonArray)
                        ?.mapNotNull { element ->
                            (element as? JsonObject)?.get("id")?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
                        }.orEmpty()
                }
            if (openAiModels.isNotEmpty()) {
                return openAiModels
            }
            val rootUrl = if (trimmed.endsWith("/v1")) trimmed.removeSuffix("/v1") else trimmed
            return fetchModelIdsFromJsonEndpoint("$rootUrl/api/tags", timeoutMs) { root ->
                (root["models"] as? JsonArray)
                    ?.mapNotNull { element ->
                        (element as? JsonObject)?.get("name")?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
                    }.orEmpty()
            }
        }

        /**
         * Any error (bad URL, timeout, non-JSON body, or a root that is not an object) yields an
         * empty list. Duplicates are removed and the first-seen order is kept.
         */
        private fun fetchModelIdsFromJsonEndpoint(
            url: String,
            timeoutMs: Int,
            extract: (JsonObject) -> List<String>,
        ): List<String> =
            runCatching {
                val connection = URI(url).toURL().openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = timeoutMs
                connection.readTimeout = timeoutMs
                connection.setRequestProperty("Accept", "application/json")
                try {
                    // A non-2xx status means no models, without reading the error body.
                    if (connection.responseCode !in 200..299) {
                        return@runCatching emptyList<String>()
                    }
                    val body = BufferedReader(InputStreamReader(connection.inputStream, StandardCharsets.UTF_8)).use { it.readText() }
                    val root = Json.parseToJsonElement(body).jsonObject
                    extract(root).distinct()
                } finally {
                    connection.disconnect()
                }
            }.getOrDefault(emptyList())

        /**
         * For example, ["llama3","Qwen2.5:7b"] with no preference gives "Qwen2.5:7b", and
         * ["llama3","phi3"] gives "llama3". A preferred id matches regardless of case and returns
         * the listed spelling.
         */
        internal fun selectPreferredQwenOrFirstModel(
            models: List<String>,
            preferredModelId: String? = null,
        ): String? {
            if (models.isEmpty()) return null
            val preferred = preferredModelId?.trim()?.takeIf { it.isNotEmpty() }
            if (preferred != null) {
                models.firstOrNull { it.equals(preferred, ignoreCase = true) }?.let { return it }
            }
            return models.firstOrNull { it.contains("qwen", ignoreCase = true) } ?: models.first()
        }

        /**
         * Accepts either an SSE stream or a single JSON completion. Missing usage numbers are
         * estimated, so the result always has at least one prompt and one completion token.
         */
        internal fun parseOpenAiHttpChatCompletionPayload(
            rawBody: String,
            contentType: String?,
            startNanos: Long,
            monotonicNanos: () -> Long,
            fallbackPromptChars: Int = 0,
        ): ParsedSseChatStream {
            val trimmed = rawBody.trim()
            // Treated as a stream when the content type says event-stream or the body itself
            // starts with "data:", so a server that mislabels its stream is still parsed
            // correctly.
            val streamLike =
                contentType?.contains("text/event-stream", ignoreCase = true) == true ||
                    trimmed.startsWith("data:")
            if (streamLike) {
                return BufferedReader(StringReader(rawBody)).use { reader ->
                    parseSseChatCompletionStream(
                        reader = reader,
                        startNanos = startNanos,
                        monotonicNanos = monotonicNanos,
                        fallbackPromptChars = fallbackPromptChars,
                    )
                }
            }

            // Measured after the whole body has been read, so the latency covers the full
            // response.
            val endNs = monotonicNanos()
            val latencyMs = max(1L, (endNs - startNanos) / 1_000_000)
            // A body that is not a JSON object becomes 502 instead of a parse exception.
            val root = runCatching { Json.parseToJsonElement(trimmed).jsonObject }.getOrNull()
                ?: throw EnterpriseRuntimeExecutionException(
                    status = 502,
                    code = "QWEN_STREAM_EMPTY_OUTPUT",
                    message = "Remote OpenAI-compatible runtime returned an unreadable response payload.",
                )
            val choiceMessage =
                (root["choices"] as? JsonArray)
                    ?.firstOrNull() as? JsonObject
            // Uses message.content from chat completions, falling back to the older text field.
            val content =
                (choiceMessage?.get("message") as? JsonObject)
                    ?.get("content")
                    ?.jsonPrimitive
                    ?.contentOrNull
                    ?: choiceMessage?.get("text")?.jsonPrimitive?.contentOrNull
            // Blank completion text counts as a failed call (502), not as an empty success.
            val generatedText =
                content?.trim().orEmpty().ifEmpty {
                    throw EnterpriseRuntimeExecutionException(
                        status = 502,
                        code = "QWEN_STREAM_EMPTY_OUTPUT",
                        message = "Remote OpenAI-compatible runtime returned empty completion text.",
                    )
                }
            val usageObj = root["usage"] as? JsonObject
            // Missing or non-integer usage values start as 0 and are estimated below.
            var promptTokens = usageObj?.get("prompt_tokens")?.jsonPrimitive?.intOrNull ?: 0
            var completionTokens = usageObj?.get("completion_tokens")?.jsonPrimitive?.intOrNull ?: 0
            var totalTokens = usageObj?.get("total_tokens")?.jsonPrimitive?.intOrNull ?: 0
            val cachedTokens =
                (usageObj?.get("prompt_tokens_details") as? JsonObject)
                    ?.get("cached_tokens")
                    ?.jsonPrimitive
                    ?.intOrNull ?: 0
            // Estimated at four characters per token with a floor of 1. For example, 1_000 prompt
            // characters gives 250 and 2 characters gives 1.
            if (promptTokens <= 0) promptTokens = max(1, fallbackPromptChars / 4)
            if (completionTokens <= 0) completionTokens = max(1, generatedText.length / 4)
            // Computed only when the server gave no total.
            if (totalTokens <= 0) totalTokens = promptTokens + completionTokens
            // The response is not streamed, so the first token arrives with the whole body and
            // time-to-first-token equals the total latency.
            val ttftMs = latencyMs
            // For example, 100 completion tokens in 2_000 ms gives 50.0 tokens per second;
            // latencyMs is at least 1, so this never divides by zero.
            val tps = completionTokens.toDouble() * 1_000.0 / latencyMs.toDouble()
            return ParsedSseChatStream(
                generatedText = generatedText,
                promptTokens = promptTokens,
                completionTokens = completionTokens,
                totalTokens = totalTokens,
                cachedTokens = cachedTokens,
                ttftMs = ttftMs,
                totalLatencyMs = latencyMs,
                tokensPerSecond = tps,
            )
        }

        // Waits (the caller runs this on the IO dispatcher) for a free slot of the tenant's
        // process, at most the configured request timeout; false means no slot came free in time.
        private fun acquireLocalSlot(
            semaphore: Semaphore,
            managed: ManagedEnterpriseQwenProcess,
        ): Boolean = semaphore.tryAcquire(managed.config.requestTimeoutMs, TimeUnit.MILLISECONDS)

        // The same bounded wait for a remote permit, using the request timeout of the spec.
        private fun acquireRemotePermit(
            semaphore: Semaphore,
            spec: EnterpriseQwenRuntimeConfigSpec,
        ): Boolean = semaphore.tryAcquire(spec.requestTimeoutMs, TimeUnit.MILLISECONDS)

        // Streams one chat completion from the tenant's own process with its current bearer key,
        // model alias and limits, timed with the supervisor's clock. The reply gets the queue wait
        // measured by the caller and the cache generation of the process that served it.
        private fun runManagedInference(
            managed: ManagedEnterpriseQwenProcess,
            messages: List<EnterpriseQwenChatMessage>,
            maxTokens: Int,
            temperature: Double,
            supervisor: EnterpriseQwenProcessSupervisor,
            tenantId: String,
            queueLatencyMs: Long,
        ): EnterpriseStreamingInferenceResult {
            // Read once, so a concurrent configureTenantSpec cannot mix limits from two specs
            // within one request.
            val config = managed.config
            val result =
                managed.process.streamChatCompletion(
                    bearerKey = managed.bearerKey,
                    modelAlias = config.activeModelId,
                    messages = messages,
                    maxTokens = maxTokens.coerceIn(1, config.maxOutputTokens),
                    temperature = temperature,
                    timeoutMs = config.requestTimeoutMs.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt(),
                    monotonicNanos = supervisor.monotonicNanos,
                )
            // Overwrites the identity and queue fields with values from the supervisor's side.
            return result.copy(
                tenantId = tenantId,
                queueWaitMs = queueLatencyMs,
                cacheGeneration = managed.cacheGeneration,
            )
        }

        // Posts one non-streamed chat completion to an OpenAI-compatible endpoint (remote Qwen or
        // local Ollama), with the API key as bearer token when there is one. The reply may be JSON
        // or SSE. Non-2xx becomes 502, a timeout 504 and an unreachable endpoint 503.
        private fun runOpenAiHttpRequest(
            baseUrl: String,
            messages: List<EnterpriseQwenChatMessage>,
            spec: EnterpriseQwenRuntimeConfigSpec,
            supervisor: EnterpriseQwenProcessSupervisor,
            tenantId: String,
            modelId: String,
            queueLatencyMsValue: Long,
            executionProvenance: String,
            maxTokens: Int,
            temperature: Double,
            apiKey: String?,
        ): EnterpriseStreamingInferenceResult {
            // Clamped to the positive Int range because HttpURLConnection timeouts are Ints.
            val timeoutMs = spec.requestTimeoutMs.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
            val requestJson =
                buildJsonObject {
                    put("model", modelId)
                    // A non-streamed reply is requested, but the parser still accepts SSE in case
                    // the server streams anyway.
                    put("stream", false)
                    put("max_tokens", maxTokens)
                    put("temperature", temperature)
                    putJsonArray("messages") {
                        for (m in messages) {
                            add(
                                buildJsonObject {
                                    put("role", m.role)
                                    put("content", m.content)
                                },
                            )
                        }
                    }
                }.toString()
            val startNanos = supervisor.monotonicNanos()
            // The base URL goes through resolveOpenAiEndpointUrl, so either a root URL or a /v1
            // URL works.
            val connection = URI(resolveOpenAiEndpointUrl(baseUrl, "/chat/completions")).toURL().openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            // The same limit applies to connecting and to each read.
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            // Ollama calls pass null here and send no Authorization header.
            if (apiKey != null) {
                connection.setRequestProperty("Authorization", "Bearer $apiKey")
            }
            try {
                connection.outputStream.use { it.write(requestJson.toByteArray(StandardCharsets.UTF_8)) }
                val status = connection.responseCode
                // At most 240 characters of the error body go into the message. A missing or
                // unreadable error stream becomes empty text.
                if (status !in 200..299) {
                    val errBody =
                        runCatching {
                            connection.errorStream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
                        }.getOrDefault("")
                    throw EnterpriseRuntimeExecutionException(
                        status = 502,
                        code = "QWEN_STREAM_HTTP_$status",
                        message = "OpenAI-compatible runtime returned HTTP $status: ${errBody.take(240)}",
                    )
                }
                // The whole body is read before parsing, so even an SSE reply is handled in one
                // piece.
                val rawBody = connection.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
                val parsed =
                    parseOpenAiHttpChatCompletionPayload(
                        rawBody = rawBody,
                        contentType = connection.contentType,
                        startNanos = startNanos,
                        monotonicNanos = supervisor.monotonicNanos,
                        fallbackPromptChars = messages.sumOf { it.content.length },
                    )
                // Both remote and Ollama results carry the same provider label;
                // executionProvenance is what tells them apart.
                return EnterpriseStreamingInferenceResult(
                    tenantId = tenantId,
                    provider = "QWEN_DEDICATED",
                    modelId = modelId,
                    modelVersion = spec.activeModelVersion,
                    generatedText = parsed.generatedText,
                    promptTokens = parsed.promptTokens,
                    completionTokens = parsed.completionTokens,
                    totalTokens = parsed.totalTokens,
                    cachedTokens = parsed.cachedTokens,
                    ttftMs = parsed.ttftMs,
                    totalLatencyMs = parsed.totalLatencyMs,
                    queueWaitMs = queueLatencyMsValue,
                    tokensPerSecond = parsed.tokensPerSecond,
                    executionProvenance = executionProvenance,
                )
            } catch (ex: SocketTimeoutException) {
                throw EnterpriseRuntimeExecutionException(
                    status = 504,
                    code = "AGENT_EXECUTION_TIMEOUT",
                    message = "OpenAI-compatible runtime inference timed out after ${timeoutMs}ms.",
                )
            } catch (ex: IOException) {
                // Other I/O failures, such as a refused connection, mean the endpoint cannot be
                // reached. The 502 thrown above is not an IOException and passes through
                // unchanged.
                throw EnterpriseRuntimeExecutionException(
                    status = 503,
                    code = "MODEL_PROVIDER_UNAVAILABLE",
                    message = "OpenAI-compatible runtime is unreachable (${ex.message ?: "network error"}).",
                )
            } finally {
                connection.disconnect()
            }
        }

        /**
         * 32 random bytes encode to 43 URL-safe characters without padding.
         */
        internal fun generateEnterpriseBearerKey(): String {
            val buffer = ByteArray(32)
            secureRandom.nextBytes(buffer)
            return Base64.getUrlEncoder().withoutPadding().encodeToString(buffer)
        }

        /**
         * Binds port 0 on loopback so the OS picks a free port, then closes the socket and returns
         * the number for the spawned process to bind.
         */
        internal fun allocateLoopbackPort(): Int =
            ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { socket ->
                socket.localPort
            }

        /**
         * Builds a readable folder-name prefix plus the first 24 hex digits of the SHA-256 of the
         * trimmed id, so ids that sanitize to the same text still get different folders. For
         * example, "!!!" becomes "___", then empty after the underscores are trimmed, then
         * "tenant-" followed by the digest.
         */
        internal fun sanitizeTenantSegment(tenantId: String): String {
            val trimmed = tenantId.trim()
            // Empty, "." and ".." are rejected outright with IllegalArgumentException.
            require(trimmed.isNotEmpty() && trimmed != "." && trimmed != "..") {
                "Invalid tenantId for isolated runtime directory."
            }
            val safe =
                trimmed.replace(Regex("[^A-Za-z0-9_-]"), "_")
                    .trim('_')
                    .take(48)
                    .ifBlank { "tenant" }
            val digest =
                java.security.MessageDigest.getInstance("SHA-256")
                    .digest(trimmed.toByteArray(StandardCharsets.UTF_8))
                    .joinToString("") { "%02x".format(it) }
                    .take(24)
            return "$safe-$digest"
        }

        /**
         * Copies the list, replacing only the value that follows an exact "--api-key" token. For
         * example, ["--port","8080","--api-key","k"] becomes
         * ["--port","8080","--api-key","***REDACTED***"].
         */
        internal fun redactLaunchCommandFlags(flags: List<String>): List<String> {
            val out = ArrayList<String>(flags.size)
            var redactNext = false
            for (flag in flags) {
                // If "--api-key" is the last element, nothing follows it, so nothing is replaced.
                if (redactNext) {
                    out += "***REDACTED***"
                    redactNext = false
                    continue
                }
                out += flag
                if (flag == "--api-key") {
                    redactNext = true
                }
            }
            return out
        }
    }
}
