/*
 * Abstracts checking that a binary and model exist, and spawning a runtime process with a listen
 * port, bearer key, working directory and cache directory.
 */
package app.host.account

import java.nio.file.Path

interface EnterpriseQwenRuntimeBackend {
  fun isCustomTestBackend(): Boolean = false
  fun binaryAndModelAvailable(binaryPath: String, modelPath: String): Boolean

  fun spawnEnterpriseProcess(
    config: EnterpriseQwenRuntimeConfigSpec,
    listenPort: Int,
    bearerKey: String,
    workingDir: Path,
    isolatedCacheDir: Path,
  ): EnterpriseQwenSpawnedProcess
}
