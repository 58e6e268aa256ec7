package app.host.account

import java.nio.file.Path

/**
 * Production implementation for launching dedicated `llama-server` runtimes
 * bound to 127.0.0.1 loopback with an isolated slot cache directory.
 */
class RealLlamaServerQwenRuntimeBackend(
    private val readyTimeoutMs: Long = 25_000L,
) : EnterpriseQwenRuntimeBackend {
    override fun isCustomTestBackend(): Boolean = false

    override fun binaryAndModelAvailable(binaryPath: String, modelPath: String): Boolean {
        val binaryFile = Path.of(binaryPath).toFile()
        val modelFile = Path.of(modelPath).toFile()
        // The model only has to be a regular file, while the binary must also be executable by the
        // JVM's user.
        return binaryFile.isFile && binaryFile.canExecute() && modelFile.isFile
    }

    override fun spawnEnterpriseProcess(
        config: EnterpriseQwenRuntimeConfigSpec,
        listenPort: Int,
        bearerKey: String,
        workingDir: Path,
        isolatedCacheDir: Path,
    ): EnterpriseQwenSpawnedProcess {
        if (!binaryAndModelAvailable(config.binaryPath, config.modelPath)) {
            throw EnterpriseRuntimeExecutionException(
                503,
                "UNAVAILABLE_BINARY_OR_MODEL_MISSING",
                "Dedicated Qwen runtime binary (${config.binaryPath}) or GGUF model (${config.modelPath}) is missing on this host."
            )
        }

        // Slots are clamped to 1 to 32 and the context is at least 512 tokens per slot: 40
        // requested slots become 32, so a maxContextTokens of 8192 rises to 16384, while 0 slots
        // become 1 and 4096 stays 4096.
        val parallelSlots = config.allocatedConcurrencySlots.coerceIn(1, 32)
        val ctxSize = config.maxContextTokens.coerceAtLeast(parallelSlots * 512)

        // This list is only stored on the spawned handle as its launch command and is never
        // executed, so the key appears here as a placeholder.
        val redactedCommand = listOf(
            config.binaryPath,
            "--model", config.modelPath,
            "--alias", config.activeModelId,
            "--host", "127.0.0.1",
            "--port", listenPort.toString(),
            "--api-key", "***REDACTED***",
            "--parallel", parallelSlots.toString(),
            "--ctx-size", ctxSize.toString(),
            "--slot-save-path", isolatedCacheDir.toAbsolutePath().toString(),
            "--offline"
        )

        // The executed command omits --api-key so the key never appears in the process arguments;
        // it is supplied through the environment below.
        val execCommand = listOf(
            config.binaryPath,
            "--model", config.modelPath,
            "--alias", config.activeModelId,
            "--host", "127.0.0.1",
            "--port", listenPort.toString(),
            "--parallel", parallelSlots.toString(),
            "--ctx-size", ctxSize.toString(),
            "--slot-save-path", isolatedCacheDir.toAbsolutePath().toString(),
            "--offline"
        )

        val logFile = workingDir.resolve("llama-server-$listenPort.log").toFile()
        // Stderr is merged into stdout and appended to a per-port log in the working directory, so
        // restarts on the same port extend one file.
        val pb = ProcessBuilder(execCommand)
            .directory(workingDir.toFile())
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile))

        // Inject bearer key and strict offline mode overrides directly into the child process space
        pb.environment()["LLAMA_ARG_API_KEY"] = bearerKey
        pb.environment()["LLAMA_ARG_OFFLINE"] = "1"

        val process = pb.start()
        val spawned = RealLlamaServerSpawnedProcess(
            process = process,
            tenantId = config.tenantId,
            activeModelVersion = config.activeModelVersion,
            listenPort = listenPort,
            launchCommand = redactedCommand
        )

        var healthy = false
        val deadlineMs = System.currentTimeMillis() + readyTimeoutMs
        
        try {
            // The loop ends early when the process exits, so a crash fails fast instead of waiting
            // out the deadline; each probe waits up to 1000 ms, then 75 ms pass before the next.
            while (System.currentTimeMillis() < deadlineMs && spawned.isAlive()) {
                if (spawned.checkHttpHealth(bearerKey, timeoutMs = 1000)) {
                    healthy = true
                    break
                }
                Thread.sleep(75)
            }
            if (!healthy) {
                spawned.terminateForcibly()
                throw EnterpriseRuntimeExecutionException(
                    503,
                    "QWEN_RUNTIME_STARTUP_FAILED",
                    "Dedicated Qwen llama-server process failed to become healthy on 127.0.0.1:$listenPort within ${readyTimeoutMs}ms."
                )
            }
            return spawned
        } catch (t: Throwable) {
            // Any exception, including an interruption during the sleep, calls terminateForcibly
            // on the child before it is rethrown.
            spawned.terminateForcibly()
            throw t
        }
    }
}
