package app.host.account

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

internal class RealLlamaServerSpawnedProcess(
  private val process: Process,
  private val tenantId: String,
  private val activeModelVersion: String,
  override val listenPort: Int,
  override val launchCommand: List<String>,
) : EnterpriseQwenSpawnedProcess {

  override val pid: Long = process.pid()

  override fun isAlive(): Boolean {
    // Alive only if both the Process object and a fresh ProcessHandle lookup by pid agree; a pid
    // with no handle counts as dead.
    return process.isAlive && run {
      val handle = ProcessHandle.of(pid)
      val aliveOpt = handle.map { h -> h.isAlive }
      aliveOpt.orElse(false)
    }
  }

  override fun checkHttpHealth(bearerKey: String, timeoutMs: Int): Boolean {
    if (!isAlive()) return false
    return try {
      val url = URI("http://127.0.0.1:$listenPort/health").toURL()
      val conn = url.openConnection() as HttpURLConnection
      conn.requestMethod = "GET"
      conn.connectTimeout = timeoutMs
      conn.readTimeout = timeoutMs
      conn.setRequestProperty("Authorization", "Bearer $bearerKey")
      try {
        // Only exactly 200 counts as healthy; other statuses, and connection errors caught below,
        // give false.
        conn.responseCode == 200
      } finally {
        conn.disconnect()
      }
    } catch (ignored: Exception) {
      false
    }
  }

  override fun measureRssMemoryMb(): Double {
    if (!isAlive()) return 0.0
    return try {
      val ps = ProcessBuilder("ps", "-o", "rss=", "-p", pid.toString())
        .redirectErrorStream(true).start()
      // Error output is merged in, so any non-numeric output fails toLongOrNull below and the
      // method returns 0.0.
      val out = String(ps.inputStream.readBytes(), StandardCharsets.UTF_8).trim()
      ps.waitFor()
      // For example 150000 KiB gives 146.484375 MiB, then 14648.4375 rounds to 14648, giving
      // 146.48.
      val rssKb = out.toLongOrNull() ?: return 0.0
      // ps reports RSS in KiB; convert to MiB rounded to two decimals.
      Math.round(rssKb / 1024.0 * 100.0) / 100.0
    } catch (ignored: Exception) {
      0.0
    }
  }

  override fun streamChatCompletion(
    bearerKey: String,
    modelAlias: String,
    messages: List<EnterpriseQwenChatMessage>,
    maxTokens: Int,
    temperature: Double,
    timeoutMs: Int,
    monotonicNanos: () -> Long,
  ): EnterpriseStreamingInferenceResult {
    val baseUrl = "http://127.0.0.1:$listenPort"
    val requestJson = buildJsonObject {
      put("model", modelAlias)
      put("stream", true)
      // Clamps the token limit to 1..4096, so 0 is sent as 1 and 10000 as 4096.
      put("max_tokens", maxTokens.coerceIn(1, 4096))
      put("temperature", temperature)
      putJsonObject("stream_options") {
        put("include_usage", true)
      }
      putJsonArray("messages") {
        for (m in messages) {
          add(buildJsonObject {
            put("role", m.role)
            put("content", m.content)
          })
        }
      }
    }.toString()

    // Timing starts before connecting, so latency figures include connection and request upload.
    val startNanos = monotonicNanos()
    val url = URI("$baseUrl/v1/chat/completions").toURL()
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.connectTimeout = timeoutMs
    conn.readTimeout = timeoutMs
    conn.setRequestProperty("Content-Type", "application/json")
    conn.setRequestProperty("Accept", "text/event-stream")
    conn.setRequestProperty("Authorization", "Bearer $bearerKey")

    try {
      conn.outputStream.use {
        it.write(requestJson.toByteArray(StandardCharsets.UTF_8))
        it.flush()
      }

      // Reading responseCode sends the request and blocks until headers arrive, bounded by
      // readTimeout.
      val status = conn.responseCode
      if (status !in 200..299) {
        // The error body is read on a best-effort basis; any failure yields an empty string, and
        // only its first 240 characters reach the message.
        val errBody = runCatching {
          (conn.errorStream ?: conn.inputStream)?.bufferedReader(StandardCharsets.UTF_8)?.readText().orEmpty()
        }.getOrDefault("")
        // 401 and 403 keep their status; any other non-2xx becomes 502 with the original in the
        // code, e.g. 500 gives QWEN_STREAM_HTTP_500.
        val authRejected = status == 401 || status == 403
        throw EnterpriseRuntimeExecutionException(
          if (authRejected) status else 502,
          if (authRejected) "QWEN_PROCESS_AUTH_REJECTED" else "QWEN_STREAM_HTTP_$status",
          "Dedicated Qwen runtime returned HTTP $status: ${errBody.take(240)}",
        )
      }

      val parsed = conn.inputStream.bufferedReader(StandardCharsets.UTF_8).use { reader ->
        parseSseChatCompletionStream(
          reader = reader,
          startNanos = startNanos,
          monotonicNanos = monotonicNanos,
          fallbackPromptChars = messages.sumOf { it.content.length },
        )
      }

      // Sampled after the whole stream is consumed, so it reflects the process after generation.
      val rssMb = measureRssMemoryMb()
      return EnterpriseStreamingInferenceResult(
        tenantId = tenantId,
        provider = "QWEN_DEDICATED",
        modelId = modelAlias,
        modelVersion = activeModelVersion,
        generatedText = parsed.generatedText,
        promptTokens = parsed.promptTokens,
        completionTokens = parsed.completionTokens,
        totalTokens = parsed.totalTokens,
        cachedTokens = parsed.cachedTokens,
        ttftMs = parsed.ttftMs,
        totalLatencyMs = parsed.totalLatencyMs,
        queueWaitMs = 0L,
        tokensPerSecond = parsed.tokensPerSecond,
        servingPid = pid,
        rssMemoryMb = rssMb,
        executionProvenance = "LIVE_QWEN_SSE_RUNTIME",
      )
    } catch (ex: EnterpriseRuntimeExecutionException) {
      throw ex
    } catch (ex: SocketTimeoutException) {
      // Connect or read timeouts become 504; other I/O exceptions propagate unwrapped.
      throw EnterpriseRuntimeExecutionException(
        status = 504,
        code = "AGENT_EXECUTION_TIMEOUT",
        message = "Dedicated Qwen runtime inference timed out after ${timeoutMs}ms.",
      )
    } finally {
      // Runs on success and on every failure path.
      conn.disconnect()
    }
  }

  override fun terminateForcibly() {
    try {
      if (process.isAlive) {
        process.destroy()
        // A graceful stop gets 500 ms before a forcible kill with a further 2 s wait; all
        // throwables are swallowed, so this never throws and may return with the process still
        // running.
        val exited = process.waitFor(500L, TimeUnit.MILLISECONDS)
        if (!exited) {
          process.destroyForcibly()
          process.waitFor(2000L, TimeUnit.MILLISECONDS)
        }
      }
    } catch (ignored: Throwable) {
    }
  }
}
