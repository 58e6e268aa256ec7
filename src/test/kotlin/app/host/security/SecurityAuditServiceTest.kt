package app.host.security

import app.host.persistence.Database
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class SecurityAuditServiceTest {
    @Test
    fun `the start reconciles a sound chain and refuses one whose row was changed`() {
        val dir = Files.createTempDirectory("audit-test")
        Database.open(dir.resolve("host.db").toString()).use { db ->
            val audit = SecurityAuditService(db)
            audit.record(SecurityAuditType.LOGIN, "tenant-a", userId = "alice", result = AuditResult.SUCCESS)
            audit.record(SecurityAuditType.POLICY_DENIAL, "tenant-a", userId = "bob", result = AuditResult.DENIED)
            // On an untouched chain, startup reconciliation passes without throwing.
            audit.reconcileAtStartup(emptyMap())
            assertTrue(audit.verifyChain())
            assertEquals(setOf("alice", "bob"), audit.listForTenant("tenant-a").mapNotNull { it.userId }.toSet())

            // This edit bypasses the service, so the stored chain no longer matches the row
            // contents.
            db.withConnection { c -> c.createStatement().use { it.executeUpdate("UPDATE security_audit_event SET user_id = 'mallory' WHERE user_id = 'bob'") } }
            assertEquals(false, audit.verifyChain())
            // A broken chain stops startup with a stable error code instead of continuing.
            val refused = assertFailsWith<HostedIdentityConfigurationException> { audit.reconcileAtStartup(emptyMap()) }
            assertEquals("SECURITY_AUDIT_RECONCILIATION_REQUIRED", refused.code)
        }
        // Deleted only after use{} has closed the database.
        dir.toFile().deleteRecursively()
    }
}
