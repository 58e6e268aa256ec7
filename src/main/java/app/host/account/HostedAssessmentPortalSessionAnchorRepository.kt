/*
 * Stores and reads assessment-portal session anchors in the
 * hosted_assessment_portal_session_anchor table through JDBC prepared statements. Each row is
 * addressed by the triple of principal key hash, browser session hash and organisation context.
 * anchor reads one triple, the two list methods widen the match to one browser session or a whole
 * principal, and upsert writes a full record. revoke and markRevocationPending change only the
 * status and update time, and every read maps rows back through toAnchor.
 */
package app.host.account

import app.host.persistence.Database
import java.sql.ResultSet

/**
 * Single-statement methods run through database.withConnection, while upsert uses
 * database.transaction so its update and its conditional insert share one unit of work.
 */
class HostedAssessmentPortalSessionAnchorRepository(private val database: Database) {
    fun anchor(
        principalKeyHash: String,
        browserSessionHash: String,
        organisationContext: String,
    ): HostedAssessmentPortalSessionAnchor? = database.withConnection { connection ->
        connection.prepareStatement(
            """
            SELECT * FROM hosted_assessment_portal_session_anchor
            WHERE principal_key_hash = ? AND browser_session_hash = ? AND organisation_context = ?
            """.trimIndent(),
        ).use { statement ->
            statement.setString(1, principalKeyHash)
            statement.setString(2, browserSessionHash)
            statement.setString(3, organisationContext)
            // Only the first matching row is read; when nothing matches, the result is null.
            statement.executeQuery().use { results -> if (results.next()) results.toAnchor() else null }
        }
    }

    /**
     * Returns every organisation context anchored to one browser session, sorted by organisation
     * context; an unknown session gives an empty list, not null.
     */
    fun anchorsForBrowserSession(
        principalKeyHash: String,
        browserSessionHash: String,
    ): List<HostedAssessmentPortalSessionAnchor> = database.withConnection { connection ->
        connection.prepareStatement(
            """
            SELECT * FROM hosted_assessment_portal_session_anchor
            WHERE principal_key_hash = ? AND browser_session_hash = ?
            ORDER BY organisation_context
            """.trimIndent(),
        ).use { statement ->
            statement.setString(1, principalKeyHash)
            statement.setString(2, browserSessionHash)
            statement.executeQuery().use { results ->
                buildList {
                    while (results.next()) add(results.toAnchor())
                }
            }
        }
    }

    /**
     * Lists all anchors of a principal sorted by browser session hash and then organisation
     * context, so rows of one browser session come out next to each other.
     */
    fun anchorsForPrincipal(principalKeyHash: String): List<HostedAssessmentPortalSessionAnchor> = database.withConnection { connection ->
        connection.prepareStatement(
            """
            SELECT * FROM hosted_assessment_portal_session_anchor
            WHERE principal_key_hash = ?
            ORDER BY browser_session_hash, organisation_context
            """.trimIndent(),
        ).use { statement ->
            statement.setString(1, principalKeyHash)
            statement.executeQuery().use { results ->
                buildList {
                    while (results.next()) add(results.toAnchor())
                }
            }
        }
    }

    /**
     * Update first and insert only when no row matched. On update created_at and the key columns
     * are left untouched, so the argument's createdAtMillis only counts for a new row.
     */
    fun upsert(anchor: HostedAssessmentPortalSessionAnchor) {
        database.transaction { connection ->
            val updated = connection.prepareStatement(
                """
                UPDATE hosted_assessment_portal_session_anchor
                SET account_id = ?, session_family_id = ?, device_id = ?, anchor_expires_at = ?,
                    status = ?, updated_at = ?
                WHERE principal_key_hash = ? AND browser_session_hash = ? AND organisation_context = ?
                """.trimIndent(),
            ).use { statement ->
                statement.setString(1, anchor.accountId)
                statement.setString(2, anchor.sessionFamilyId)
                statement.setString(3, anchor.deviceId)
                statement.setLong(4, anchor.anchorExpiresAtMillis)
                // Status is stored by enum name, which toAnchor reads back with valueOf.
                statement.setString(5, anchor.status.name)
                statement.setLong(6, anchor.updatedAtMillis)
                statement.setString(7, anchor.principalKeyHash)
                statement.setString(8, anchor.browserSessionHash)
                statement.setString(9, anchor.organisationContext)
                statement.executeUpdate()
            }
            // executeUpdate returns the matched row count; 0 means the triple has no row yet, so
            // the insert below adds it with both timestamps, e.g. createdAtMillis equal to
            // updatedAtMillis on a first write.
            if (updated == 0) {
                connection.prepareStatement(
                    """
                    INSERT INTO hosted_assessment_portal_session_anchor (
                        principal_key_hash, browser_session_hash, organisation_context,
                        account_id, session_family_id, device_id, anchor_expires_at,
                        status, created_at, updated_at
                    ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """.trimIndent(),
                ).use { statement ->
                    statement.setString(1, anchor.principalKeyHash)
                    statement.setString(2, anchor.browserSessionHash)
                    statement.setString(3, anchor.organisationContext)
                    statement.setString(4, anchor.accountId)
                    statement.setString(5, anchor.sessionFamilyId)
                    statement.setString(6, anchor.deviceId)
                    statement.setLong(7, anchor.anchorExpiresAtMillis)
                    statement.setString(8, anchor.status.name)
                    statement.setLong(9, anchor.createdAtMillis)
                    statement.setLong(10, anchor.updatedAtMillis)
                    statement.executeUpdate()
                }
            }
        }
    }

    /**
     * Sets REVOKED with revokedAtMillis as the new updated_at; expiry and identity columns keep
     * their values, and a triple with no row changes nothing and raises no error.
     */
    fun revoke(
        principalKeyHash: String,
        browserSessionHash: String,
        organisationContext: String,
        revokedAtMillis: Long,
    ) {
        updateStatus(
            principalKeyHash,
            browserSessionHash,
            organisationContext,
            HostedAssessmentPortalAnchorStatus.REVOKED,
            revokedAtMillis,
        )
    }

    /**
     * Sets REVOCATION_PENDING the same way, leaving expiry and identity columns unchanged.
     */
    fun markRevocationPending(
        principalKeyHash: String,
        browserSessionHash: String,
        organisationContext: String,
        updatedAtMillis: Long,
    ) {
        updateStatus(
            principalKeyHash,
            browserSessionHash,
            organisationContext,
            HostedAssessmentPortalAnchorStatus.REVOCATION_PENDING,
            updatedAtMillis,
        )
    }

    /**
     * One UPDATE on one key triple; the row count from executeUpdate is the expression result, but
     * both callers drop it.
     */
    private fun updateStatus(
        principalKeyHash: String,
        browserSessionHash: String,
        organisationContext: String,
        status: HostedAssessmentPortalAnchorStatus,
        updatedAtMillis: Long,
    ) = database.withConnection { connection ->
        connection.prepareStatement(
            """
            UPDATE hosted_assessment_portal_session_anchor
            SET status = ?, updated_at = ?
            WHERE principal_key_hash = ? AND browser_session_hash = ? AND organisation_context = ?
            """.trimIndent(),
        ).use { statement ->
            statement.setString(1, status.name)
            statement.setLong(2, updatedAtMillis)
            statement.setString(3, principalKeyHash)
            statement.setString(4, browserSessionHash)
            statement.setString(5, organisationContext)
            statement.executeUpdate()
        }
    }

    /**
     * Maps the current row by column name; a status string naming no
     * HostedAssessmentPortalAnchorStatus constant makes valueOf throw IllegalArgumentException,
     * and getLong reads a SQL NULL time as 0.
     */
    private fun ResultSet.toAnchor() = HostedAssessmentPortalSessionAnchor(
        principalKeyHash = getString("principal_key_hash"),
        browserSessionHash = getString("browser_session_hash"),
        organisationContext = getString("organisation_context"),
        accountId = getString("account_id"),
        sessionFamilyId = getString("session_family_id"),
        deviceId = getString("device_id"),
        anchorExpiresAtMillis = getLong("anchor_expires_at"),
        status = HostedAssessmentPortalAnchorStatus.valueOf(getString("status")),
        createdAtMillis = getLong("created_at"),
        updatedAtMillis = getLong("updated_at"),
    )
}
