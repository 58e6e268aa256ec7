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
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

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
}
