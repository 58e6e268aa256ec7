package app.host.account

/**
 * Handle to a spawned enterprise Qwen runtime process, created through
 * [EnterpriseQwenRuntimeBackend].
 */
interface EnterpriseQwenSpawnedProcess {
  val pid: Long
  val listenPort: Int
  /** Command line the process was launched with. */
  val launchCommand: List<String>
  fun isAlive(): Boolean
  /**
   * Takes the bearer key and a timeout defaulting to 2000 ms.
   */
  fun checkHttpHealth(bearerKey: String, timeoutMs: Int = 2_000): Boolean
  fun measureRssMemoryMb(): Double
  /**
   * Reads timing through the supplied monotonicNanos clock instead of reading a clock directly.
   */
  fun streamChatCompletion(
    bearerKey: String,
    modelAlias: String,
    messages: List<EnterpriseQwenChatMessage>,
    maxTokens: Int,
    temperature: Double,
    timeoutMs: Int,
    monotonicNanos: () -> Long,
  ): EnterpriseStreamingInferenceResult
  /**
   * Forcible termination, as opposed to a graceful shutdown.
   */
  fun terminateForcibly()
}
