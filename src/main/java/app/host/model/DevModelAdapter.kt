package app.host.model

import app.shared.contracts.http.ExecutiveModelIdentity
import app.shared.domain.ModelProvider

/**
 * Development [ModelAdapter] that answers locally without running a model.
 *
 * [generate] returns an acknowledgment envelope; [stream] replays the response
 * text in per-token chunks; [analyzeImage] reports the image type and size
 * without inspecting the image itself.
 */
class DevModelAdapter : ModelAdapter {
    override val provider = ModelProvider.OLLAMA
    override val isLocal = true
    override val supportsVision = true
    override val modelId = "model-local"
    override val modelName = "local-dev"

    override fun generate(prompt: String): String {
        // Only the first 80 characters of the prompt are echoed.
        return "[dev-local] acknowledged: ${prompt.take(80)}"
    }

    override fun stream(prompt: String, onChunk: (String) -> Unit) {
        val response = generate(prompt)
        // Splitting on single spaces keeps empty tokens, so runs of spaces survive; with the
        // re-added leading space, concatenating all chunks reproduces the response exactly.
        val tokens = response.split(" ")
        tokens.forEachIndexed { i, token ->
            onChunk(if (i == 0) token else " $token")
        }
    }

    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String {
        // Integer division truncates, so any image under 1024 bytes reports 0 KiB; 3000 bytes
        // reports 2 KiB.
        return "[dev-local vision] received $mimeType image, ${imageBytes.size / 1024} KiB, " +
            "prompt: ${prompt.take(60)}"
    }
}
