package app.host.account

import app.host.module.auth.KtorHttpExecutor
import app.host.security.InMemoryCredentialStore
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import java.io.BufferedReader
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Timeout

class EnterpriseRuntimeTest {
    // No one is signed in, so the caller's account is unknown.
    private val coordinator = AccountAuthCoordinator(KtorHttpExecutor(), InMemoryCredentialStore(), database = null, hostedMode = false)

    @AfterTest fun stop() = coordinator.close()

    private class Answer(val status: Int, val body: String, val cacheControl: String?)

    /** Posts [body] to a route running [handler]; a handler that sends nothing answers "passed". */
    private fun answer(body: String, handler: suspend ApplicationCall.(JsonObject) -> Unit): Answer {
        var result: Answer? = null
        testApplication {
            application {
                install(ContentNegotiation) { json() }
                routing {
                    post("/t") {
                        call.handler(Json.parseToJsonElement(call.receiveText()).jsonObject)
                        if (!call.response.isCommitted) call.respondText("passed")
                    }
                }
            }
            val response = client.post("/t") { setBody(body) }
            result = Answer(response.status.value, response.bodyAsText(), response.headers[HttpHeaders.CacheControl])
        }
        return result!!
    }

    private fun pipeline(body: String) = answer(body) {
        handleEnterpriseRuntimeInferenceAndForward(coordinator, "tenant-1", "agent-1", null, it, "/tenants/tenant-1/agents/agent-1/invoke", true, false)
    }

    private fun assertRefused(answer: Answer, code: String) {
        assertEquals(403, answer.status, answer.body)
        assertTrue(answer.body.contains("\"$code\""), answer.body)
    }

    @Test
    fun `the pipeline refuses a spoofed model override and a body naming another employee`() {
        pipeline("""{"prompt":"hi","modelId":"gpt-x"}""").let { assertRefused(it, "MODEL_OVERRIDE_FORBIDDEN"); assertEquals("no-store", it.cacheControl) }
        pipeline("""{"prompt":"hi","provider":"OPENAI"}""").let { assertRefused(it, "MODEL_OVERRIDE_FORBIDDEN") }
        assertRefused(pipeline("""{"prompt":"hi","ownerAccountId":"acct-2"}"""), "PRIVATE_CONVERSATION_ACCESS_DENIED")
        assertRefused(pipeline("""{"prompt":"hi","impersonateAccountId":"acct-2"}"""), "PRIVATE_CONVERSATION_ACCESS_DENIED")
    }

    @Test
    fun `arbitrary code fields and undeclared tools are refused`() {
        assertRefused(pipeline("""{"prompt":"hi","tools":[{"toolName":"knowledge.search","script":"rm -rf /"}]}"""), "ARBITRARY_CODE_EXECUTION_FORBIDDEN")
        answer("""{"manifest":{"steps":[{"command":"curl"}]}}""") { rejectArbitraryCodeExecutionPayload(this, it) }
            .let { assertRefused(it, "ARBITRARY_CODE_EXECUTION_FORBIDDEN"); assertTrue(it.body.contains("'command'")) }
        answer("""{"requestedTool":"shell.exec"}""") { rejectArbitraryCodeExecutionPayload(it) }
            .let { assertRefused(it, "ARBITRARY_CODE_EXECUTION_FORBIDDEN"); assertTrue(it.body.contains("'shell.exec'")) }
        // JSON null is no code, and governed tools are declarative.
        assertEquals("passed", answer("""{"code":null,"tools":["knowledge.search"]}""") { rejectArbitraryCodeExecutionPayload(it) }.body)
    }

    @Test
    fun `sandbox runs refuse external tools and outbound urls`() {
        val sandbox: suspend ApplicationCall.(JsonObject) -> Unit = { rejectSandboxExternalNetworkPayload(it) }
        assertRefused(answer("""{"tools":["webhook.dispatch_external"]}""", sandbox), "EXTERNAL_NETWORK_RESTRICTED")
        assertRefused(answer("""{"tools":[{"name":"knowledge.search","arguments":{"q":"https://x.example/a"}}]}""", sandbox), "EXTERNAL_NETWORK_RESTRICTED")
        assertRefused(answer("""{"requestedTool":"email.send_external"}""", sandbox), "EXTERNAL_NETWORK_RESTRICTED")
        assertRefused(answer("""{"webhookUrl":"http://10.0.0.1/hook"}""", sandbox), "EXTERNAL_NETWORK_RESTRICTED")
        assertEquals("passed", answer("""{"tools":["knowledge.search",{"toolName":"documents.read_authorised"}]}""", sandbox).body)
    }

    private val executor = EnterpriseGovernedToolExecutor()
    private val search = EnterpriseAuthorizedToolSpec("knowledge.search", allowedSourceIds = setOf("src-1"))
    private val webhook = EnterpriseAuthorizedToolSpec("webhook.dispatch_external", riskTier = "EXTERNAL_SIDE_EFFECT")
    private val checklist = EnterpriseAuthorizedToolSpec("operations.checklist")

    private fun exec(tool: String, caller: String? = "acct-1", approved: Boolean = false, thirdParty: Boolean = false, source: String? = null, target: String = "tenant-1") =
        executor.executeGovernedTool(
            activeTenantId = "tenant-1", requestedTenantId = target, callerAccountId = caller, toolName = tool,
            authorizedTools = listOf(search, webhook, checklist), restrictedTools = setOf("operations.checklist"), resourceSourceId = source,
            toolApprovalConfirmed = approved, isThirdPartyMarketplaceAgent = thirdParty, argumentsSummary = "https://hooks.example.com/x",
        )

    private fun denied(code: String, status: Int = 403, action: () -> Unit) {
        assertFailsWith<EnterpriseRuntimeExecutionException> { action() }.let { assertEquals(code to status, it.code to it.status) }
    }

    @Test
    fun `the governed executor authorises caller, tenant, tool and source`() {
        denied("TOOL_CALLER_UNAUTHENTICATED", 401) { exec("knowledge.search", caller = " ") }
        denied("TOOL_CROSS_TENANT_DENIED") { exec("knowledge.search", target = "tenant-2") }
        denied("ARBITRARY_CODE_EXECUTION_FORBIDDEN") { exec("python.exec") }
        denied("TOOL_NOT_AUTHORIZED_FOR_CALLER_OR_AGENT") { exec("documents.read_authorised") }
        // Authorised for the agent but restricted for the caller.
        denied("TOOL_NOT_AUTHORIZED_FOR_CALLER_OR_AGENT") { exec("operations.checklist") }
        denied("TOOL_RESOURCE_SCOPE_DENIED") { exec("knowledge.search", source = "src-2") }
        val record = exec("knowledge.search", source = "src-1")
        assertEquals(listOf("EXECUTED", "READ_ONLY", "src-1"), listOf(record.status, record.riskTier, record.resourceId))
        val audit = executor.auditHistoryForTenant("tenant-1")
        assertEquals(7, audit.size)
        assertEquals("TOOL_RESOURCE_SCOPE_DENIED", audit[5].deniedReasonCode)
        assertTrue(executor.auditHistoryForTenant("tenant-2").isEmpty())
    }

    @Test
    fun `external side effects need approval, and third-party agents need network approval`() {
        denied("TOOL_APPROVAL_REQUIRED") { exec("webhook.dispatch_external") }
        val approved = exec("webhook.dispatch_external", approved = true)
        assertEquals(listOf("EXECUTED", "EXTERNAL_SIDE_EFFECT", "true"), listOf(approved.status, approved.riskTier, "${approved.approvalConfirmed}"))
        denied("EXTERNAL_NETWORK_RESTRICTED") { exec("webhook.dispatch_external", approved = true, thirdParty = true) }
        val allowed = executor.executeGovernedTool(
            activeTenantId = "tenant-1", callerAccountId = "acct-1", toolName = "webhook.dispatch_external", authorizedTools = listOf(webhook),
            toolApprovalConfirmed = true, argumentsSummary = "https://hooks.example.com/x", isThirdPartyMarketplaceAgent = true,
            externalNetworkApproved = true, approvedExternalTools = setOf("webhook.dispatch_external"), approvedExternalHosts = setOf("hooks.example.com"),
        )
        assertEquals("EXECUTED", allowed.status)
        // Sandbox runs never reach the network, approved or not.
        denied("EXTERNAL_NETWORK_RESTRICTED") {
            executor.executeGovernedTool(
                activeTenantId = "tenant-1", callerAccountId = "acct-1", toolName = "webhook.dispatch_external", authorizedTools = listOf(webhook),
                toolApprovalConfirmed = true, isTestSandbox = true, externalNetworkApproved = true,
                approvedExternalTools = setOf("webhook.dispatch_external"), approvedExternalHosts = setOf("hooks.example.com"),
            )
        }
        val turn = EnterprisePreparedRuntimeContext(tenantId = "tenant-1", authorized = true, callerAccountId = "acct-1", authorizedTools = listOf(search), maxToolCallsPerTurn = 1)
        denied("TOOL_CALL_LIMIT_EXCEEDED", 429) {
            executor.evaluateAndExecuteTurnTools(turn, Json.parseToJsonElement("""{"requestedTools":["knowledge.search","knowledge.search"]}""").jsonObject, null)
        }
    }

    /** Parses [lines] as an SSE body, the clock answering [ticks] (nanoseconds) in turn; the stream starts at 0. */
    private fun sse(vararg ticks: Long, promptChars: Int = 0, lines: String) =
        parseSseChatCompletionStream(BufferedReader(StringReader(lines)), 0L, ticks.iterator()::next, promptChars)
            .let { listOf(it.generatedText, it.promptTokens, it.completionTokens, it.totalTokens, it.cachedTokens, it.ttftMs, it.totalLatencyMs, it.tokensPerSecond) }

    @Test
    fun `the sse parser joins content chunks, reads usage and timings, and skips what it cannot read`() {
        val chunk = { delta: String -> """data: {"object":"chat.completion.chunk","choices":[{"index":0,"delta":$delta}]}""" }
        val stream = listOf(
            ": keep-alive", chunk("""{"role":"assistant","content":""}"""), chunk("""{"content":"Hello"}"""), "", "data:",
            chunk("""{"content":" world"}"""), chunk("{}"),
            """data: {"choices":[],"usage":{"prompt_tokens":12,"completion_tokens":37,"total_tokens":49,"prompt_tokens_details":{"cached_tokens":4}}}""",
            "data: [DONE]", chunk("""{"content":" after done"}"""),
        ).joinToString("\n\n")
        // First token at 5 ms, end at 1200 ms: 37 tokens / 1.2 s = 30.83 per second.
        assertEquals(listOf("Hello world", 12, 37, 49, 4, 5L, 1200L, 30.83), sse(5_000_000, 1_200_000_000, lines = stream))
        // Malformed and non-object chunks are skipped and a stream ending without [DONE] still counts;
        // with no usage the tokens are estimated, and a 0.4 ms stream is floored to 1 ms.
        val unfinished = listOf("data: {not json", "data: [1,2]", chunk("""{"content":"a b"}"""), chunk("""{"reasoning_content":" c"}""")).joinToString("\n")
        assertEquals(listOf("a b c", 3, 3, 6, 0, 1L, 1L, 3000.0), sse(200_000, 400_000, promptChars = 10, lines = unfinished))
        // A stream with no content reports its whole latency as time to first token.
        assertEquals(listOf("", 1, 1, 2, 0, 7L, 7L, 142.86), sse(7_000_000, lines = "data: [DONE]\n"))
    }

    @Test
    @Timeout(120)
    fun `the supervisor spawns the model server, answers from it, and kills it on close`() {
        val root = Files.createTempDirectory("qwen-runtime")
        val spec = EnterpriseQwenRuntimeConfigSpec(
            tenantId = "tenant-1", activeModelId = "qwen-stub", allocatedConcurrencySlots = 1, requestTimeoutMs = 20_000,
            binaryPath = Path.of("stubs/llama-server").toAbsolutePath().toString(),
            modelPath = Files.createFile(root.resolve("model.gguf")).toString(),
        )
        val supervisor = EnterpriseQwenProcessSupervisor(
            backend = RealLlamaServerQwenRuntimeBackend(readyTimeoutMs = 60_000), runtimeRootDir = root, registerShutdownHook = false,
            remoteBaseUrlLookup = { null }, hostedModeLookup = { false }, allowDesktopOllamaFallback = false,
        )
        val pid = supervisor.use {
            val started = it.ensureEnterpriseProcess("tenant-1", spec)
            assertEquals("HEALTHY", started.liveHealthStatus)
            val pid = assertNotNull(started.servingPid)
            val messages = listOf(EnterpriseQwenChatMessage("system", "Be brief."), EnterpriseQwenChatMessage("user", "echo these three words"))
            val answer = runBlocking { it.executeStreamingInference("tenant-1", messages) }
            assertEquals(listOf("echo these three words", "qwen-stub", "LIVE_QWEN_SSE_RUNTIME"), listOf(answer.generatedText, answer.modelId, answer.executionProvenance))
            assertEquals(pid to 1L, answer.servingPid to answer.cacheGeneration)
            assertEquals(4, answer.completionTokens)
            assertTrue(ProcessHandle.of(pid).map { h -> h.isAlive }.orElse(false))
            pid
        }
        // A survivor is killed before failing, so a broken close does not leak the model server.
        val survivor = ProcessHandle.of(pid).filter { it.isAlive }.also { it.ifPresent(ProcessHandle::destroyForcibly) }
        assertFalse(survivor.isPresent, "the model server $pid outlived close")
        assertFalse(supervisor.hasActiveProcess("tenant-1"))
        assertFailsWith<IllegalStateException> { supervisor.ensureEnterpriseProcess("tenant-1", spec) }
        root.toFile().deleteRecursively()
    }

    @Test
    fun `billing checkout urls must be https on an allowlisted host, with no credentials or fragment`() {
        assertEquals("https://checkout.paddle.com/pay?txn=1", validateAllowedBillingCheckoutUrl("  https://checkout.paddle.com/pay?txn=1 "))
        assertEquals("HTTPS://Sandbox-Checkout.Revolut.com./order/2", validateAllowedBillingCheckoutUrl("HTTPS://Sandbox-Checkout.Revolut.com./order/2"))
        listOf("https://checkout.revolut.com/x", "https://sandbox-checkout.paddle.com/x", "https://checkout.paddle.test/x")
            .forEach { assertEquals(it, validateAllowedBillingCheckoutUrl(it)) }
        mapOf(
            " " to "must not be blank",
            "https://checkout.paddle.com/a b" to "not a valid URI",
            "http://checkout.paddle.com/x" to "must use https",
            "checkout.paddle.com/x" to "must use https",
            "https://user:pw@checkout.paddle.com/x" to "userInfo",
            "https://checkout.paddle.com@evil.example/x" to "userInfo",
            "https://checkout.paddle.com/x#frag" to "fragment",
            "https:///x" to "must include a host",
            "https://evil.example/x" to "allowlist",
            "https://checkout.paddle.com.evil.example/x" to "allowlist",
            "https://evilcheckout.paddle.com/x" to "allowlist",
            "https://paddle.com/x" to "allowlist",
        ).forEach { (url, reason) ->
            val error = assertFailsWith<IllegalArgumentException>(url) { validateAllowedBillingCheckoutUrl(url) }
            assertTrue(error.message!!.contains(reason), "$url: ${error.message}")
        }
    }
}
