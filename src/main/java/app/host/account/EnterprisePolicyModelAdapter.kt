/*
 * Adapts a resolved enterprise model policy to ModelAdapter by sending each prompt to the executor
 * as a single user message and returning its generated text. Streaming and image analysis both go
 * through generate, so generate, stream and analyzeImage each block the calling thread until the
 * executor returns.
 */
package app.host.account

import app.host.model.ModelAdapter
import app.shared.domain.ModelProvider
import kotlinx.coroutines.runBlocking

class EnterprisePolicyModelAdapter(
    val policy: ResolvedEnterpriseModelPolicy,
    private val executor: EnterpriseInferenceExecutor
) : ModelAdapter {
    override val provider = ModelProvider.OLLAMA

    /**
     * Compares the normalized provider, not the raw policy string, so the result follows
     * normalizeEnterpriseProvider's output.
     */
    override val isLocal: Boolean =
        normalizeEnterpriseProvider(policy.resolvedProvider) == "QWEN_DEDICATED"

    override val supportsVision = false

    override val modelId: String = policy.resolvedModelId

    /**
     * Example: a provider that normalizes to QWEN_DEDICATED with model id m gives
     * "QWEN_DEDICATED:m".
     */
    override val modelName: String =
        "${normalizeEnterpriseProvider(policy.resolvedProvider)}:${policy.resolvedModelId}"

    override fun generate(prompt: String): String {
        return runBlocking {
            executor.executeWithPolicy(
                policy = policy,
                messages = listOf(
                    EnterpriseQwenChatMessage(
                        role = "user",
                        content = prompt
                    )
                )
            ).generatedText
        }
    }

    // The whole response is delivered as a single chunk.
    override fun stream(prompt: String, onChunk: (String) -> Unit) {
        val text = generate(prompt)
        // An empty result produces no callback at all.
        if (text.isNotEmpty()) {
            onChunk(text)
        }
    }

    // The image is not sent; only the prompt is used.
    override fun analyzeImage(prompt: String, imageBytes: ByteArray, mimeType: String): String {
        return generate(prompt)
    }
}
