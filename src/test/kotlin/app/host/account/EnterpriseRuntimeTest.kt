/*
 * Tests the enterprise agent runtime in two ways: HTTP calls to the account block's agent routes,
 * made through the real application module with a coordinator signed in as Alice, and direct calls
 * to the governed tool executor and the SSE parser. The recording control plane logs every request
 * it gets in seen, so each test can tell a request that was forwarded from one refused before it
 * left the host. Each test instance builds its own control plane, supervisor, coordinator and temp
 * directory, and stop tears them down after each test.
 */
package app.host.account

import app.host.module
import app.host.module.auth.KtorHttpExecutor
import app.host.security.InMemoryCredentialStore
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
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
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.jupiter.api.Timeout

class EnterpriseRuntimeTest {
    /** What the control plane received: "METHOD path|body". */
    private val seen = mutableListOf<String>()
    /** The control plane's answer per path, where it is not {"ok":true}. */
    private val answers = mutableMapOf<String, String>()
    /**
     * Every request gets status 200. A path ending in /runtime-execution/prepare gets a fixed
     * authorisation naming the provider, the model and a timeout. Any other path gets its entry in
     * answers or {"ok":true}. answers is keyed by raw path, so a query string never changes the
     * answer.
     */
    private val upstream = recordingControlPlane { exchange, body ->
        seen += "${exchange.requestMethod} ${exchange.requestURI.rawPath}|$body"
        // This test's own control plane lets its runtime call run on the local model; it answers no licence question.
        200 to if (exchange.requestURI.rawPath.endsWith("/runtime-execution/prepare")) {
            """{"authorized":true,"effectiveProvider":"QWEN_DEDICATED","effectiveModelId":"qwen-stub","timeoutMs":120000}"""
        } else answers[exchange.requestURI.rawPath] ?: """{"ok":true}"""
    }
    /**
     * Root directory for the supervisor's runtime files. The last test also creates its model file
     * here, and stop deletes the directory with everything in it.
     */
    private val root = Files.createTempDirectory("qwen-runtime")
    /**
     * Both lookups answer no remote base URL and non-hosted mode, and the Ollama fallback is off.
     * The last test's inference therefore has to come from the server this backend starts. The 60
     * s ready timeout fits inside that test's 120 s limit.
     */
    private val supervisor = EnterpriseQwenProcessSupervisor(
        backend = RealLlamaServerQwenRuntimeBackend(readyTimeoutMs = 60_000), runtimeRootDir = root, registerShutdownHook = false,
        remoteBaseUrlLookup = { null }, hostedModeLookup = { false }, allowDesktopOllamaFallback = false,
    )
    /**
     * The store already holds Alice's session, so every route call is signed in. The third
     * EntraHostConfig value points the coordinator at the recording server's port. Because the
     * supervisor is passed in, an invoke with executeRealInference can start a model server.
     */
    private val coordinator = AccountAuthCoordinator(
        KtorHttpExecutor(),
        InMemoryCredentialStore().apply { storeSignedInAlice() },
        database = null,
        entraHostConfig = EntraHostConfig(null, null, "http://127.0.0.1:${upstream.address.port}"),
        hostedMode = false,
        enterpriseQwenSupervisor = supervisor,
    )

    @AfterTest
    fun stop() {
        // The coordinator is closed before the supervisor it was given. The last test closes the
        // supervisor itself first, so the supervisor is closed a second time here in that test.
        coordinator.close()
        supervisor.close()
        // A delay of 0 stops the server at once instead of waiting for open exchanges.
        upstream.stop(0)
        root.toFile().deleteRecursively()
    }

    /**
     * Each call starts a fresh test application over this instance's coordinator, so seen and
     * answers carry over from anything done before the block.
     */
    private fun routes(test: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        application { module(coordinator = coordinator) }
        test()
    }

    /** Posts [body] to agent a1's [action] in the workspace acme, through the account block. */
    private suspend fun ApplicationTestBuilder.agent(action: String, body: String) = client.post("/api/account/tenants/acme/agents/a1/$action") {
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    /**
     * The code is matched with its quotes. For example, "\"X\"" matches only a JSON string equal
     * to X, not a longer code that starts with X.
     */
    private suspend fun assertRefused(response: HttpResponse, code: String) {
        assertEquals(HttpStatusCode.Forbidden, response.status, response.bodyAsText())
        assertTrue(response.bodyAsText().contains("\"$code\""), response.bodyAsText())
    }

    @Test
    fun `the runtime refuses a spoofed model override, and an invoke naming another employee is refused before it`() = routes {
        // A modelId sent by the client is refused even though the caller asks for real inference.
        // The refusal also carries Cache-Control no-store.
        agent("invoke", """{"prompt":"hi","modelId":"gpt-x","executeRealInference":true}""")
            .let { assertRefused(it, "MODEL_OVERRIDE_FORBIDDEN"); assertEquals("no-store", it.headers[HttpHeaders.CacheControl]) }
        // Alice is acct-1, so naming acct-2 as owner is refused. Because seen is empty afterwards,
        // neither refusal produced a prepare call or a forward.
        assertRefused(agent("invoke", """{"prompt":"hi","ownerAccountId":"acct-2"}"""), "PRIVATE_CONVERSATION_ACCESS_DENIED")
        assertTrue(seen.isEmpty())
    }

    @Test
    fun `an agent invoke is forwarded, and code in any field or an undeclared tool is refused`() = routes {
        // JSON null is no code, and governed tools are declarative.
        assertEquals(HttpStatusCode.OK, agent("invoke", """{"prompt":"hello","code":null,"tools":["knowledge.search"]}""").status)
        // The command key sits two levels down in manifest.steps, and the refusal body names the
        // key that caused it.
        agent("invoke", """{"manifest":{"steps":[{"command":"curl"}]}}""")
            .let { assertRefused(it, "ARBITRARY_CODE_EXECUTION_FORBIDDEN"); assertTrue(it.bodyAsText().contains("'command'")) }
        assertRefused(agent("invoke", """{"requestedTool":"shell.exec"}"""), "ARBITRARY_CODE_EXECUTION_FORBIDDEN")
        // Only the first invoke reached the control plane, and its body went on byte for byte,
        // including the null code. There was no prepare call because it did not ask for real
        // inference.
        assertEquals(listOf("""POST /tenants/acme/agents/a1/invoke|{"prompt":"hello","code":null,"tools":["knowledge.search"]}"""), seen)
    }

    @Test
    fun `an agent test run refuses external tools and outbound urls`() = routes {
        assertRefused(agent("test", """{"tools":["webhook.dispatch_external"]}"""), "EXTERNAL_NETWORK_RESTRICTED")
        // knowledge.search is an allowed tool, but an https URL in its arguments is refused all
        // the same.
        assertRefused(agent("test", """{"tools":[{"name":"knowledge.search","arguments":{"q":"https://x.example/a"}}]}"""), "EXTERNAL_NETWORK_RESTRICTED")
        // Tool entries may be plain strings or objects that name the tool under name or toolName,
        // and both forms may be mixed in one list.
        assertEquals(HttpStatusCode.OK, agent("test", """{"tools":["knowledge.search",{"toolName":"documents.read_authorised"}]}""").status)
        assertEquals(listOf("POST /tenants/acme/agents/a1/test"), seen.map { it.substringBefore('|') })
    }

    @Test
    fun `a foundry deployment listing that names no role is validated only for an owner or admin of the tenant`() = routes {
        // The answers let the validate route find d1 in the deployment listing and read the
        // caller's role from the tenant record.
        answers["/tenants/acme/foundry/deployments"] = """[{"deploymentId":"d1"}]"""
        answers["/tenants/acme"] = """{"callerRole":"VIEWER"}"""
        assertRefused(client.post("/api/account/tenants/acme/foundry/deployments/d1/validate"), "INSUFFICIENT_ENTERPRISE_ROLE")
        // An owner passes the role gate; with no Foundry endpoint on this host the probe then answers 503.
        answers["/tenants/acme"] = """{"callerRole":"OWNER"}"""
        // This shows a gate that passed, not a successful validation.
        assertEquals(HttpStatusCode.ServiceUnavailable, client.post("/api/account/tenants/acme/foundry/deployments/d1/validate").status)
        // Each validate call sends the listing GET and then the tenant GET, including the refused
        // one. The log is therefore listing, tenant, listing, tenant.
        assertEquals(List(2) { listOf("GET /tenants/acme/foundry/deployments", "GET /tenants/acme") }.flatten(), seen.map { it.substringBefore('|') })
    }

    /**
     * One executor is shared by every exec call in a test, so its audit history adds up across the
     * calls in that test.
     */
    private val executor = EnterpriseGovernedToolExecutor()
    /**
     * knowledge.search may only touch source src-1. It sets no risk tier, and its executed record
     * reports READ_ONLY.
     */
    private val search = EnterpriseAuthorizedToolSpec("knowledge.search", allowedSourceIds = setOf("src-1"))
    private val webhook = EnterpriseAuthorizedToolSpec("webhook.dispatch_external", riskTier = "EXTERNAL_SIDE_EFFECT")
    /**
     * Listed as authorised for the agent, but exec also puts it in restrictedTools, so the caller
     * may not use it.
     */
    private val checklist = EnterpriseAuthorizedToolSpec("operations.checklist")

    /**
     * By default the caller is acct-1 and the requested tenant is the active tenant-1. The
     * arguments summary is always an https URL on hooks.example.com, and the network checks read
     * that URL.
     */
    private fun exec(tool: String, caller: String? = "acct-1", approved: Boolean = false, thirdParty: Boolean = false, source: String? = null, target: String = "tenant-1") =
        executor.executeGovernedTool(
            activeTenantId = "tenant-1", requestedTenantId = target, callerAccountId = caller, toolName = tool,
            authorizedTools = listOf(search, webhook, checklist), restrictedTools = setOf("operations.checklist"), resourceSourceId = source,
            toolApprovalConfirmed = approved, isThirdPartyMarketplaceAgent = thirdParty, argumentsSummary = "https://hooks.example.com/x",
        )

    private fun denied(code: String, status: Int = 403, action: () -> Unit) {
        // Code and status are compared as one pair, so a failure reports both values.
        assertFailsWith<EnterpriseRuntimeExecutionException> { action() }.let { assertEquals(code to status, it.code to it.status) }
    }

    @Test
    fun `the governed executor authorises caller, tenant, tool and source`() {
        // A blank caller id counts as unauthenticated and gives 401, while the other denials here
        // give 403.
        denied("TOOL_CALLER_UNAUTHENTICATED", 401) { exec("knowledge.search", caller = " ") }
        denied("TOOL_CROSS_TENANT_DENIED") { exec("knowledge.search", target = "tenant-2") }
        // python.exec is in no list, yet it is refused as code execution rather than as an
        // unauthorised tool.
        denied("ARBITRARY_CODE_EXECUTION_FORBIDDEN") { exec("python.exec") }
        denied("TOOL_NOT_AUTHORIZED_FOR_CALLER_OR_AGENT") { exec("documents.read_authorised") }
        // Authorised for the agent but restricted for the caller.
        denied("TOOL_NOT_AUTHORIZED_FOR_CALLER_OR_AGENT") { exec("operations.checklist") }
        // src-2 is outside search's allowedSourceIds.
        denied("TOOL_RESOURCE_SCOPE_DENIED") { exec("knowledge.search", source = "src-2") }
        val record = exec("knowledge.search", source = "src-1")
        assertEquals(listOf("EXECUTED", "READ_ONLY", "src-1"), listOf(record.status, record.riskTier, record.resourceId))
        val audit = executor.auditHistoryForTenant("tenant-1")
        // Seven entries come from six denials plus one execution, so every attempt is audited.
        // Index 5 being the scope denial shows the history is kept in call order.
        assertEquals(7, audit.size)
        assertEquals("TOOL_RESOURCE_SCOPE_DENIED", audit[5].deniedReasonCode)
        // The cross-tenant attempt named tenant-2, yet it was filed under the active tenant-1.
        // Nothing is recorded for tenant-2.
        assertTrue(executor.auditHistoryForTenant("tenant-2").isEmpty())
    }

    @Test
    fun `external side effects need approval, and third-party agents need network approval`() {
        denied("TOOL_APPROVAL_REQUIRED") { exec("webhook.dispatch_external") }
        // The record keeps the approval flag, so it can be read back as true.
        val approved = exec("webhook.dispatch_external", approved = true)
        assertEquals(listOf("EXECUTED", "EXTERNAL_SIDE_EFFECT", "true"), listOf(approved.status, approved.riskTier, "${approved.approvalConfirmed}"))
        // For a third-party agent, tool approval alone is not enough to reach the network.
        denied("EXTERNAL_NETWORK_RESTRICTED") { exec("webhook.dispatch_external", approved = true, thirdParty = true) }
        // The run is allowed once network approval is given and both the tool and the host of the
        // arguments URL, hooks.example.com, are on the approved lists.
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
        // A prepared turn allows at most one tool call, and tools are requested through the
        // requestedTools key.
        val turn = EnterprisePreparedRuntimeContext(tenantId = "tenant-1", authorized = true, callerAccountId = "acct-1", authorizedTools = listOf(search), maxToolCallsPerTurn = 1)
        denied("TOOL_CALL_LIMIT_EXCEEDED", 429) {
            // The same tool named twice counts as two calls, which exceeds the limit of 1 and
            // gives 429.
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
        // The entries are joined by blank lines. They include a keep-alive comment, an empty data
        // line, a delta with no content, a usage chunk with empty choices, and content after
        // [DONE], which must not reach the text. The clock reads 5 ms at the first content and 1.2
        // s at the end.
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
        // With no usage chunk, the 10 prompt characters are reported as 3 prompt tokens and "a b
        // c" as 3 completion tokens. The first token at 0.2 ms and the end at 0.4 ms are both
        // floored to 1 ms, giving 3 tokens / 0.001 s = 3000.0.
        assertEquals(listOf("a b c", 3, 3, 6, 0, 1L, 1L, 3000.0), sse(200_000, 400_000, promptChars = 10, lines = unfinished))
        // A stream with no content reports its whole latency as time to first token.
        assertEquals(listOf("", 1, 1, 2, 0, 7L, 7L, 142.86), sse(7_000_000, lines = "data: [DONE]\n"))
    }

    @Test
    @Timeout(120)
    fun `an agent invoke runs on the model server the runtime spawns, is forwarded with its answer, and close kills the server`() {
        // The binary path is resolved against the working directory, and the model is an empty
        // file created in root. A tenant spec must be configured before any invoke that asks for
        // real inference.
        supervisor.configureTenantSpec(
            EnterpriseQwenRuntimeConfigSpec(
                tenantId = "acme", activeModelId = "qwen-stub", allocatedConcurrencySlots = 1,
                binaryPath = Path.of("stubs/llama-server").toAbsolutePath().toString(),
                modelPath = Files.createFile(root.resolve("model.gguf")).toString(),
            ),
        )
        // Kept outside routes so the process can be checked after the supervisor is closed.
        var pid = 0L
        routes {
            val answer = agent("invoke", """{"prompt":"echo these three words","executeRealInference":true}""")
            assertEquals(HttpStatusCode.OK, answer.status, answer.bodyAsText())
            val run = Json.parseToJsonElement(answer.bodyAsText()).jsonObject["runtimeExecution"]!!.jsonObject
            // The expected answer equals the prompt. The provenance value marks a run on the live
            // spawned server.
            assertEquals(listOf("echo these three words", "LIVE_QWEN_SSE_RUNTIME"), listOf("generatedText", "executionProvenance").map { run[it]!!.jsonPrimitive.content })
            pid = run["servingPid"]!!.jsonPrimitive.long
            // The runtime asks the control plane's prepare endpoint before it forwards the invoke.
            // The forwarded invoke body then carries the generated text, which seen[1] shows.
            assertEquals(listOf("POST /tenants/acme/runtime-execution/prepare", "POST /tenants/acme/agents/a1/invoke"), seen.map { it.substringBefore('|') })
            assertTrue(seen[1].contains("\"generatedText\":\"echo these three words\""), seen[1])
            // A chat message may carry its content as an array of text parts.
            val parts = agent("invoke", """{"messages":[{"role":"user","content":[{"type":"text","text":"Quarterly summary"}]}],"executeRealInference":true}""")
            assertEquals(HttpStatusCode.OK, parts.status, parts.bodyAsText())
            assertEquals("Quarterly summary", Json.parseToJsonElement(parts.bodyAsText()).jsonObject["runtimeExecution"]!!.jsonObject["generatedText"]!!.jsonPrimitive.content)
            // Or send its message as an object.
            assertEquals(HttpStatusCode.OK, agent("invoke", """{"message":{"text":"Quarterly summary"},"executeRealInference":true}""").status)
        }
        supervisor.close()
        // A survivor is killed before failing, so a broken close does not leak the model server.
        val survivor = ProcessHandle.of(pid).filter { it.isAlive }.also { it.ifPresent(ProcessHandle::destroyForcibly) }
        assertFalse(survivor.isPresent, "the model server $pid outlived close")
        // Once closed, the supervisor refuses to start a process for the tenant.
        assertFailsWith<IllegalStateException> { supervisor.ensureEnterpriseProcess("acme") }
    }
}
