package app.host.persistence

import app.shared.contracts.http.OAuthAttemptStatusDto
import app.shared.domain.AutoLevel
import app.shared.domain.CompanyChatTurn
import app.shared.domain.CompanyConversation
import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyOperatingEvent
import app.shared.domain.CompanyOperatingRun
import app.shared.domain.EvidenceKind
import app.shared.domain.ExecutiveAuditEvent
import app.shared.domain.ExecutiveInstance
import app.shared.domain.ExecutiveObjective
import app.shared.domain.ExecutiveStatus
import app.shared.domain.HumanRole
import app.shared.domain.Id
import app.shared.domain.MembershipStatus
import app.shared.domain.ObjectiveStatus
import app.shared.domain.ProvisionedTenant
import app.shared.domain.ProvisionedTenantStatus
import app.shared.domain.TenantMembership
import app.shared.domain.TokenBudget
import app.shared.domain.ToolPermissions
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemKind
import app.shared.domain.WorkItemStatus
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.datetime.Instant

class DatabaseRepositoriesTest {
    /**
     * Each test gets its own temporary directory and database file, because JUnit by default
     * creates a new class instance per test.
     */
    private val dir: Path = Files.createTempDirectory("db-test")
    private val path = dir.resolve("host.db").toString()
    private val db = Database.open(path)
    private val t0 = Instant.parse("2026-01-02T03:04:05Z")

    @AfterTest
    fun close() {
        // The database is closed before its directory is deleted.
        db.close()
        dir.toFile().deleteRecursively()
    }

    @Test
    fun `a new database gets every table and opens again with its data`() {
        // sqlite_master lists every table in the SQLite file.
        val tables = db.withConnection { c ->
            c.createStatement().use { s ->
                s.executeQuery("SELECT name FROM sqlite_master WHERE type = 'table'").use { rs ->
                    buildSet { while (rs.next()) add(rs.getString(1)) }
                }
            }
        }
        val expected = listOf(
            "work_item", "executive_instance", "executive_objective", "executive_evidence", "executive_audit_event",
            "oauth_attempt", "message", "agent_definition", "company_fact", "company_decision", "finance_import_row",
            "hosted_assessment_portal_session_anchor", "instruction_execution", "colter_company_conversation",
        )
        // containsAll lets further tables exist. The message names only the expected tables that
        // are absent.
        assertTrue(tables.containsAll(expected), "missing: ${expected - tables}")
        ExecutiveRepository(db).upsertInstance(instance())
        // Reopening the same file must keep the existing rows rather than recreate the schema over
        // them.
        db.close()
        Database.open(path).use { again -> assertEquals(ExecutiveStatus.OBSERVING, ExecutiveRepository(again).loadInstance("colter")?.status) }
    }

    @Test
    fun `executive repository stores objectives, work items, output, evidence and audit events`() {
        val repo = ExecutiveRepository(db)
        repo.upsertInstance(instance())
        repo.insertObjective(
            ExecutiveObjective("obj-1", "colter", "Title", "Desc", ObjectiveStatus.IN_PROGRESS, null, listOf("c1"), listOf("a", "b"), t0, t0, null, "tenant-a"),
        )
        // Acceptance criteria come back in their stored order.
        assertEquals(listOf("a", "b"), repo.loadObjectivesForTenant("colter", "tenant-a").single().acceptanceCriteria)
        val item = WorkItem(
            Id("wi-1"), "colter", "obj-1", "Work", "Do it", WorkItemStatus.QUEUED, 1, WorkItemKind.ANALYSIS, listOf("done"),
            TokenBudget(0, 0, 4000), 60_000, 0, 2, t0, null, null, null, emptyList(), "model-x",
            ToolPermissions(listOf("read"), listOf("write")), true, "tenant-a",
        )
        repo.insertWorkItem(item)
        // The whole WorkItem round-trips unchanged, including budget, permissions and tenant.
        assertEquals(item, repo.loadQueuedWorkItems("colter").single())
        // A claim succeeds only from one of the given statuses and moves the item to IN_PROGRESS
        // under the given run id.
        val claimed = repo.claimWorkItemForExecution(item.id, setOf(WorkItemStatus.QUEUED), t0, Id("run-1"))
        assertEquals(WorkItemStatus.IN_PROGRESS, claimed?.status)
        val write = ExecutiveOutputWrite("tenant-a", Id("run-1"), "body", "v1", t0, 3, null, null, "cycle-1", listOf("b", "a"), null)
        val stored = repo.completeWorkItemWithExecutiveOutput(item.id, write)
        // The stored hash is the SHA-256 of the body.
        assertEquals(ExecutiveOutputIntegrity.bodySha256("body"), stored.sha256)
        // Repeating an identical write returns the same stored row. A different body for the same
        // work item throws instead of overwriting.
        assertEquals(stored, repo.completeWorkItemWithExecutiveOutput(item.id, write))
        assertFailsWith<ExecutiveOutputConflictException> {
            repo.completeWorkItemWithExecutiveOutput(item.id, write.copy(body = "other"))
        }
        // After the repeat there is still exactly one output row for the tenant.
        assertEquals(listOf(stored), repo.loadExecutiveOutputRowsForTenant("tenant-a"))
        // Completing with output also records one AUDIT_RECORD evidence row.
        assertEquals(EvidenceKind.AUDIT_RECORD, repo.loadEvidenceForWorkItem(item.id).single().kind)
        assertEquals(WorkItemStatus.COMPLETED, repo.loadWorkItemForTenant(item.id, "tenant-a")?.status)
        // A work item is invisible to another tenant.
        assertNull(repo.loadWorkItemForTenant(item.id, "tenant-b"))
        repo.insertAuditEvent(ExecutiveAuditEvent(Id("ev-1"), "colter", "STARTED", "{}", t0))
        assertEquals("STARTED", repo.loadAuditEvents("colter").single().eventType)
    }

    @Test
    fun `oauth attempts are single use`() {
        val repo = OAuthAttemptRepository(db)
        // The expiry is far in the future so the attempt stays pending for the test.
        repo.create("att-1", "tenant-a", "mod", null, "hash-1", "secret://v", "http://127.0.0.1/cb", Instant.parse("2999-01-01T00:00:00Z"))
        val row = repo.findPendingByStateHash("hash-1")!!
        assertEquals(OAuthAttemptStatusDto.PENDING, repo.statusOf(row))
        // Consuming returns true. Afterwards the state-hash lookup finds nothing, though the row
        // is still readable as CONSUMED.
        assertTrue(repo.consume("tenant-a", "att-1"))
        assertNull(repo.findPendingByStateHash("hash-1"))
        assertEquals(OAuthAttemptStatusDto.CONSUMED, repo.statusOf(repo.attemptForTenant("tenant-a", "att-1")!!))
    }

    @Test
    fun `tenant memberships are effective until they expire`() {
        val repo = TenantMembershipRepository(db)
        repo.upsertTenant(ProvisionedTenant("tenant-a", "Acme", "entra-1", t0, ProvisionedTenantStatus.ACTIVE))
        repo.upsertMembership(
            TenantMembership("user-1", "tenant-a", listOf(HumanRole.OWNER), MembershipStatus.ACTIVE, AutoLevel.SUPERVISED, t0, t0, Instant.parse("2026-06-01T00:00:00Z"), null),
        )
        assertEquals("Acme", repo.findTenant("tenant-a")?.displayName)
        assertEquals(1, repo.effectiveOwnersForTenant("tenant-a", t0).size)
        assertTrue(repo.effectiveMembershipsFor("user-1", Instant.parse("2026-07-01T00:00:00Z")).isEmpty())
    }

    @Test
    fun `company operating memory is scoped by tenant and mode`() {
        val repo = CompanyOperatingRepository(db)
        val mode = CompanyDataMode.LIVE
        repo.saveConversation(CompanyConversation("tenant-a", mode, "owner", "conv-1", "Plan", t0), create = true)
        assertEquals("Plan", repo.conversation("tenant-a", mode, "owner", "conv-1")?.title)
        // An empty conversation's next sequence is 1.
        assertEquals(1, repo.nextChatSequence("tenant-a", mode, "conv-1"))
        repo.saveChatTurn(CompanyChatTurn("tenant-a", mode, "conv-1", "key-1", "turn-1", 1), create = true)
        // chatPage returns a pair whose first element is the page of turns.
        assertEquals(listOf(1L), repo.chatPage("tenant-a", mode, "conv-1", null).first.map { it.sequence })
        repo.append(CompanyOperatingEvent("e-1", "tenant-a", mode, "dedupe", null, t0))
        assertEquals("e-1", repo.events("tenant-a", mode).single().eventId)
        repo.recordRun(CompanyOperatingRun("run-1", "tenant-a", mode, null, t0))
        // The run is recorded exactly at t0, the window start, so a run at the start bound is
        // included.
        assertEquals("run-1", repo.runs("tenant-a", mode, t0, Instant.parse("2026-01-03T00:00:00Z")).single().runId)
        // Runs of one tenant never appear under another.
        assertTrue(repo.runs("tenant-b", mode, t0, Instant.parse("2026-01-03T00:00:00Z")).isEmpty())
    }

    private fun instance() = ExecutiveInstance("colter", 1, ExecutiveStatus.OBSERVING, t0, t0, null, null)
}
