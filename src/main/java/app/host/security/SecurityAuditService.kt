/*
 * Keeps an append-only security audit table in which each row's hash covers the previous row's
 * hash, so a verifier can walk the chain from the start. Rows without a reconciliation use a
 * pipe-joined hash at epoch 0. After reconcileAtStartup pins a digest of those rows in a singleton
 * reconciliation row, new rows use a length-prefixed canonical hash at epoch 1, and a singleton
 * head row tracks their count, last seq and tail hash. record, verifyChain and reconcileAtStartup
 * all run under one exclusive application lock on SQL Server. Only reconcileAtStartup creates the
 * reconciliation row, the genesis row and the guard triggers.
 */
package app.host.security

import app.host.persistence.Database
import java.security.MessageDigest
import java.sql.Connection
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Types
import java.time.Instant
import java.nio.ByteBuffer

/**
 * Tamper-evident security audit log. Each row commits the hash of its
 * predecessor (`prev_hash → row_hash`, rooted at "GENESIS") plus a content
 * digest over every field, so any post-hoc edit or row removal breaks the chain
 * and is caught by [verifyChain].
 */
class SecurityAuditService private constructor(
    private val connectionProvider: () -> Connection,
    private val database: Database?
) {
    /**
     * Without a Database, each withConnection call asks the provider for a connection, and the
     * connection's own transaction state decides how record and reconcileAtStartup behave.
     */
    constructor(connectionProvider: () -> Connection) : this(connectionProvider, database = null)

    /**
     * Because database is kept here, withConnection, record and reconcileAtStartup all go through
     * Database, and the provider lambda built here is not invoked by them.
     */
    constructor(database: Database) : this({ database.withConnection { it } }, database)

    private companion object {
        // Marks rows hashed with legacyHash. insert stores a null epoch as this value, and legacy
        // verification also accepts null.
        const val EPOCH_LEGACY = 0
        // Marks rows hashed with v2Hash. Once a reconciliation row exists, the guard triggers
        // reject inserts with any other epoch.
        const val EPOCH_V2 = 1
        // Stored in each reconciliation and bound into its commitment. verifiedAppendHead and
        // verifyChainLocked refuse a reconciliation carrying a different version.
        const val CANONICALIZATION_VERSION = 1
        // prevHash of the first row in both the legacy chain and the epoch-1 chain. lastHash also
        // returns it for an empty table.
        const val GENESIS = "GENESIS"

        // Genesis-row constants. isGenesis compares each one exactly, so changing any of them
        // makes existing genesis rows fail verification.
        const val SYSTEM_TENANT = "__security_audit__"
        const val GENESIS_ACTION = "AUDIT_CHAIN_RECONCILIATION_GENESIS"
        const val GENESIS_POLICY = "security-audit-reconciliation-v1"
        // Stored as the reconciliation's reason and covered by its commitment hash.
        const val RECONCILIATION_REASON = "LEGACY_CHAIN_MISMATCH_RECONCILIATION"

        // Resource names passed to sp_getapplock on SQL Server. Every writer and verifier must use
        // the same chain lock name to be serialised against the others.
        const val AUDIT_CHAIN_LOCK = "colter-security-audit-chain"
        const val AUDIT_SCHEMA_LOCK = "colter-security-audit-schema"
        // Milliseconds that sp_getapplock waits. A timeout returns a negative code, which
        // acquireApplicationLock turns into an SQLException.
        const val LOCK_TIMEOUT_MS = 15_000

        // Kinds reported by legacyMismatchKind. An operator's expected kind must be one of
        // MISMATCH_KINDS for fromEnv to accept it.
        const val EVENT_TYPE_INVALID = "EVENT_TYPE_INVALID"
        const val RESULT_INVALID = "RESULT_INVALID"
        const val CHAIN_EPOCH_INVALID = "CHAIN_EPOCH_INVALID"
        const val PREV_HASH_INVALID = "PREV_HASH_INVALID"
        const val ROW_HASH_INVALID = "ROW_HASH_INVALID"
        // Used in place of a tail hash that is null or not 64 hex digits, so the snapshot and the
        // configuration still have a value to compare.
        const val INVALID_TAIL_HASH = "INVALID"
        val MISMATCH_KINDS = setOf(
            EVENT_TYPE_INVALID,
            RESULT_INVALID,
            CHAIN_EPOCH_INVALID,
            PREV_HASH_INVALID,
            ROW_HASH_INVALID
        )
        // Requires a letter or digit, then 1 to 199 letters, digits, dots, underscores or hyphens,
        // for 2 to 200 characters in all. For example "r1" passes, while "r" and "-r1" fail. The
        // 200 limit matches the hosted reconciliation_id column width.
        val RECONCILIATION_ID = Regex("^[A-Za-z0-9][A-Za-z0-9._-]{1,199}$")
        // Exactly 64 hex digits of either case, the length of a SHA-256 digest in hex.
        val HEX_64 = Regex("^[0-9a-fA-F]{64}$")

        // Formats two lowercase digits per byte, so a 32-byte digest becomes 64 characters. A
        // negative byte formats as its unsigned value, e.g. -1 becomes "ff".
        fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
        // Gets a new MessageDigest on each call, so no digest state is shared between calls.
        fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).hex()
    }

    /**
     * Constructing the service touches the database: under the schema lock, it creates the three
     * tables and the chain_epoch column if they are absent.
     */
    init {
        withConnection { connection ->
            ensureSchema(connection)
        }
    }

    /**
     * With a Database, the block runs inside Database.withConnection. Otherwise the provider is
     * called once for each invocation.
     */
    private fun <T> withConnection(block: (Connection) -> T): T =
        if (database == null) block(connectionProvider()) else database.withConnection(block)

    /**
     * Appends one event and returns its seq. Before writing, it verifies the chain: the whole
     * legacy chain when no reconciliation exists, or only the commitment, head and last row at
     * epoch 1. The new row links to the current tail hash and is hashed with the scheme for its
     * epoch. A failed verification throws IllegalStateException before any insert.
     */
    fun record(
        type: SecurityAuditType,
        tenantId: String,
        userId: String? = null,
        executiveId: String? = null,
        actionType: String? = null,
        target: String? = null,
        policyVersion: String? = null,
        result: AuditResult,
        evidenceRefs: List<String> = emptyList(),
        detail: String? = null,
        now: Instant = Instant.now()
    ): Long {
        // Reading the tail, inserting and advancing the head all happen inside the chain lock, so
        // on SQL Server another writer cannot interleave between these steps.
        val write = { connection: Connection ->
            withAuditChainLock(connection) {
                // The reconciliation row selects the mode: null means legacy epoch 0, and non-null
                // means epoch 1.
                val reconciled = reconciliation(connection)
                val verifiedHead = if (reconciled == null) {
                    // In legacy mode, every append reloads and rehashes every row, so the cost of
                    // an append grows with the size of the table.
                    check(verifyChainLocked(connection)) { "Security audit chain integrity verification failed" }
                    null
                } else {
                    // Epoch 1 avoids a full rescan. The returned head is later passed to
                    // advanceChainHead as the state it expects to replace.
                    checkNotNull(verifiedAppendHead(connection, reconciled)) {
                        "Security audit chain integrity verification failed"
                    }
                }
                val epoch = if (reconciled == null) EPOCH_LEGACY else EPOCH_V2
                // Neither hash function reads seq or rowHash. The database assigns seq, and the
                // hash is filled in after it is computed. evidenceRefs is stored comma-joined,
                // which listForTenant splits again.
                val row = RawAuditRow(
                    seq = 0,
                    eventType = type.name,
                    tenantId = tenantId,
                    userId = userId,
                    executiveId = executiveId,
                    actionType = actionType,
                    target = target,
                    policyVersion = policyVersion,
                    result = result.name,
                    evidenceRefs = evidenceRefs.joinToString(","),
                    detail = detail,
                    prevHash = verifiedHead?.tailHash ?: lastHash(connection, null),
                    rowHash = "",
                    recordedAt = now.toString(),
                    chainEpoch = epoch
                )
                // Every field that the hash functions require is set from non-null parameters
                // here, so checkNotNull only narrows the nullable return type.
                val hash = checkNotNull(if (reconciled == null) legacyHash(row) else v2Hash(row))
                insert(connection, row.copy(rowHash = hash))
                // The highest seq after the insert is taken as the new row's seq. It is what
                // record returns and what the head records as maxSeq.
                val seq = lastSeq(connection)
                // Only epoch 1 maintains the head. Legacy appends leave the head table untouched.
                if (verifiedHead != null) advanceChainHead(connection, verifiedHead, seq, hash)
                seq
            }
        }
        // With a Database, an autocommit connection is wrapped in database.transaction so the
        // insert and the head update commit together. A connection already inside a transaction is
        // used as it is.
        return database?.withConnection { connection ->
            if (connection.autoCommit) database.transaction(write) else write(connection)
        } ?: withConnection { connection ->
            check(!(connection.isHostedTsql() && connection.autoCommit)) {
                "Hosted security audit writes require an outer transaction"
            }
            write(connection)
        }
    }

    /**
     * Returns up to limit events for one tenant, newest first, without checking any hashes.
     * maxRows caps the rows fetched before the filtering below, so skipped rows shrink the result.
     * For example, limit 200 with 3 unreadable rows among the newest 200 returns 197.
     */
    fun listForTenant(tenantId: String, limit: Int = 200): List<AuditRow> = withConnection { connection ->
        connection.prepareStatement(
            "SELECT * FROM security_audit_event WHERE tenant_id = ? ORDER BY seq DESC"
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.maxRows = limit
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        val row = rs.rawRow()
                        // A row with a null or unknown type or result is skipped with continue
                        // instead of failing the whole listing. The same applies below to a null
                        // tenant, prevHash, rowHash or recordedAt.
                        val type = row.eventType?.let {
                            runCatching { SecurityAuditType.valueOf(it) }.getOrNull()
                        } ?: continue
                        val result = row.result?.let {
                            runCatching { AuditResult.valueOf(it) }.getOrNull()
                        } ?: continue
                        add(
                            AuditRow(
                                seq = row.seq,
                                type = type,
                                tenantId = row.tenantId ?: continue,
                                userId = row.userId,
                                executiveId = row.executiveId,
                                actionType = row.actionType,
                                target = row.target,
                                policyVersion = row.policyVersion,
                                result = result,
                                evidenceRefs = row.evidenceRefs?.split(",")?.filter { it.isNotBlank() }
                                    ?: emptyList(),
                                detail = row.detail,
                                prevHash = row.prevHash ?: continue,
                                rowHash = row.rowHash ?: continue,
                                recordedAt = row.recordedAt ?: continue
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Under the chain lock, and on SQL Server an exclusive table lock, this branches three ways.
     * If already reconciled, it reinstalls the guard triggers and requires a valid chain. If the
     * legacy chain verifies, it changes nothing. Otherwise it needs seven environment values that
     * exactly match a snapshot of the current rows, then stores a reconciliation, installs the
     * triggers and writes the genesis row. Each refusal throws
     * HostedIdentityConfigurationException.
     */
    fun reconcileAtStartup(env: Map<String, String> = System.getenv()) {
        val reconcile: (Connection) -> Unit = { connection ->
            withAuditChainLock(connection) {
                // On SQL Server, the held table lock keeps other sessions from changing rows
                // between taking the snapshot and committing the reconciliation that pins it.
                withLegacyTableHoldLock(connection) {
                    val existing = reconciliation(connection)
                    if (existing != null) {
                        // The triggers are recreated on every start, so a dropped or altered
                        // trigger is restored before later writes.
                        installEpochGuardTrigger(connection)
                        if (!verifyChainLocked(connection)) invalidChain()
                        return@withLegacyTableHoldLock
                    }
                    val rows = rows(connection)
                    // The snapshot is computed before verifyLegacy, so its safeDetail can go into
                    // the exception an operator sees when the configuration is missing or wrong.
                    val snapshot = legacySnapshot(rows)
                    if (verifyLegacy(rows)) return@withLegacyTableHoldLock
                    // fromEnv returns null only when all seven variables are absent. Partial or
                    // malformed configuration throws inside fromEnv instead.
                    val config = ReconciliationConfig.fromEnv(env)
                        ?: throw HostedIdentityConfigurationException(
                            "SECURITY_AUDIT_RECONCILIATION_REQUIRED",
                            "Hosted security audit reconciliation authorization is required",
                            detail = snapshot.safeDetail()
                        )
                    // Every expected value, including the digest over all rows, must equal what is
                    // stored now. Consent given for one state of the table therefore cannot be
                    // applied to another state.
                    if (!config.matches(snapshot)) {
                        throw HostedIdentityConfigurationException(
                            "SECURITY_AUDIT_RECONCILIATION_EXPECTATION_MISMATCH",
                            "Hosted security audit reconciliation expectations do not match the durable audit snapshot",
                            detail = snapshot.safeDetail()
                        )
                    }
                    // createdAt is later reused as the genesis row's recordedAt, and hashes cover
                    // both, so it is generated once here and never regenerated.
                    val consented = Reconciliation(
                        reconciliationId = config.id,
                        canonicalizationVersion = CANONICALIZATION_VERSION,
                        legacyRowCount = snapshot.rowCount,
                        legacyMaxSeq = snapshot.maxSeq,
                        firstMismatchSeq = snapshot.firstMismatchSeq,
                        firstMismatchKind = snapshot.firstMismatchKind,
                        legacyDigest = snapshot.digest,
                        legacyTailHash = snapshot.tailHash,
                        reason = RECONCILIATION_REASON,
                        createdAt = Instant.now().toString(),
                        commitmentHash = ""
                    )
                    // The commitment is computed with commitmentHash blank and then stored.
                    // Verifiers recompute it by blanking the field the same way.
                    val audited = consented.copy(commitmentHash = reconciliationCommitment(consented))
                    // singleton_id is fixed at 1, so a second reconciliation insert fails on the
                    // primary key.
                    insertReconciliation(connection, audited)
                    // The epoch guard is installed before the genesis row is
                    // written, so the genesis insert itself is subject to it.
                    installEpochGuardTrigger(connection)
                    // Inserts the genesis row and creates the head with rowCount 1 pointing at it.
                    insertGenesis(connection, audited)
                    // A failure here throws out of the lock and transaction blocks, after the
                    // reconciliation, triggers and genesis row have been written on this
                    // connection.
                    if (!verifyChainLocked(connection)) invalidChain()
                }
            }
        }
        // With a Database, an autocommit connection gets its own transaction so that all
        // reconciliation writes commit together. The return skips the provider path.
        database?.let {
            it.withConnection { connection ->
                if (connection.autoCommit) it.transaction { tx -> reconcile(tx) } else reconcile(connection)
            }
            return
        }
        withConnection { connection ->
            if (connection.isHostedTsql() && connection.autoCommit) {
                throw IllegalStateException("Hosted security audit reconciliation requires an outer transaction")
            }
            reconcile(connection)
        }
    }

    /**
     * Pre-append check for epoch 1. It returns the stored head only when all of the following
     * hold: the reconciliation's version matches and its commitment recomputes; the head is at
     * epoch 1 with at least one row above legacyMaxSeq; the head's maxSeq and tailHash equal the
     * actual last row; and that row's v2 hash recomputes. Rows between genesis and the tail are
     * not rehashed here. Any failed condition gives null, which record turns into
     * IllegalStateException.
     */
    private fun verifiedAppendHead(connection: Connection, reconciliation: Reconciliation): ChainHead? {
        if (reconciliation.canonicalizationVersion != CANONICALIZATION_VERSION) return null
        if (reconciliationCommitment(reconciliation.copy(commitmentHash = "")) != reconciliation.commitmentHash) {
            return null
        }
        val head = chainHead(connection) ?: return null
        val tail = lastRow(connection) ?: return null
        if (head.chainEpoch != EPOCH_V2 || head.rowCount < 1 ||
            head.maxSeq <= reconciliation.legacyMaxSeq ||
            head.maxSeq != tail.seq || head.tailHash != tail.rowHash ||
            tail.chainEpoch != EPOCH_V2 || v2Hash(tail) != tail.rowHash
        ) return null
        // When the head holds a single row, that row must be this reconciliation's genesis, so no
        // other epoch-1 row is accepted as the first.
        if (head.rowCount == 1L && !isGenesis(tail, reconciliation)) return null
        return head
    }

    /**
     * Public full check. It takes the chain lock and then rehashes every row. A false result does
     * not say which check failed.
     */
    fun verifyChain(): Boolean = withConnection { connection ->
        withAuditChainLock(connection) { verifyChainLocked(connection) }
    }

    /**
     * The caller must hold the chain lock. Without a reconciliation, this is verifyLegacy over all
     * rows. With one, rows split at legacyMaxSeq. Legacy rows need not chain correctly, but their
     * snapshot must equal every value pinned in the reconciliation. Epoch-1 rows must start with
     * the genesis row, agree with the head and link hash to hash from GENESIS.
     */
    private fun verifyChainLocked(connection: Connection): Boolean = try {
        val rows = rows(connection)
        val reconciled = reconciliation(connection)
        if (reconciled == null) {
            verifyLegacy(rows)
        } else {
            // For example, legacyMaxSeq 40 puts seq 1–40 in legacy and seq 41 onward in v2. An
            // epoch-0 row at seq 45 then fails the check on the next line.
            val legacy = rows.filter { it.seq <= reconciled.legacyMaxSeq }
            val v2 = rows.filter { it.seq > reconciled.legacyMaxSeq }
            if (v2.any { it.chainEpoch != EPOCH_V2 }) return false
            val snapshot = legacySnapshot(legacy)
            val reconciliationBound = reconciled.canonicalizationVersion == CANONICALIZATION_VERSION &&
                snapshot.rowCount == reconciled.legacyRowCount &&
                snapshot.maxSeq == reconciled.legacyMaxSeq &&
                snapshot.firstMismatchSeq == reconciled.firstMismatchSeq &&
                snapshot.firstMismatchKind == reconciled.firstMismatchKind &&
                snapshot.digest == reconciled.legacyDigest &&
                snapshot.tailHash == reconciled.legacyTailHash &&
                reconciliationCommitment(reconciled.copy(commitmentHash = "")) == reconciled.commitmentHash
            if (!reconciliationBound) {
                false
            } else if (v2.isEmpty() || v2.first().seq <= snapshot.maxSeq || !isGenesis(v2.first(), reconciled)) {
                false
            } else {
                val head = chainHead(connection) ?: return false
                // The head must agree with the rows themselves. For example, 5 epoch-1 rows ending
                // at seq 45 require rowCount 5, maxSeq 45 and a tailHash equal to the stored hash
                // of seq 45.
                if (head.chainEpoch != EPOCH_V2 || head.rowCount != v2.size.toLong() ||
                    head.maxSeq != v2.last().seq || head.tailHash != v2.last().rowHash
                ) {
                    false
                } else {
                    // Walks forward from GENESIS. Each row's prevHash must equal the previous
                    // row's stored hash, and its stored hash must equal its recomputed v2 hash.
                    // all stops at the first failure.
                    var prev: String? = GENESIS
                    v2.all { row ->
                        val expected = v2Hash(row)
                        val ok = expected != null && row.prevHash == prev && row.rowHash == expected
                        prev = row.rowHash
                        ok
                    }
                }
            }
        }
    } catch (_: IllegalArgumentException) {
        false
    } catch (_: NullPointerException) {
        false
    }

    /**
     * Shared failure thrown by reconcileAtStartup when the chain does not verify after its steps.
     */
    private fun invalidChain(): Nothing =
        throw HostedIdentityConfigurationException(
            "SECURITY_AUDIT_CHAIN_INVALID",
            "Hosted security audit chain failed integrity verification"
        )

    /**
     * Writes the first epoch-1 row and binds it to the reconciliation through target (the id) and
     * detail (the commitment). Its recordedAt equals the reconciliation's createdAt, so every
     * hashed field is determined by the reconciliation. isGenesis checks these same values.
     */
    private fun insertGenesis(connection: Connection, reconciliation: Reconciliation) {
        val row = RawAuditRow(
            seq = 0,
            eventType = "SECURITY_EVENT",
            tenantId = SYSTEM_TENANT,
            userId = null,
            executiveId = null,
            actionType = GENESIS_ACTION,
            target = reconciliation.reconciliationId,
            policyVersion = GENESIS_POLICY,
            result = "INFO",
            evidenceRefs = "",
            detail = reconciliation.commitmentHash,
            prevHash = GENESIS,
            rowHash = "",
            recordedAt = reconciliation.createdAt,
            chainEpoch = EPOCH_V2
        )
        val rowHash = checkNotNull(v2Hash(row))
        insert(connection, row.copy(rowHash = rowHash))
        // The seq read right after the insert becomes the head's maxSeq, with rowCount 1.
        insertChainHead(connection, lastSeq(connection), rowHash)
    }

    /**
     * Compares every field except seq, recordedAt and rowHash. The genesis row's hash is checked
     * by the v2 hash recomputation in verifyChainLocked and verifiedAppendHead.
     */
    private fun isGenesis(row: RawAuditRow, reconciliation: Reconciliation): Boolean =
        row.eventType == "SECURITY_EVENT" &&
            row.tenantId == SYSTEM_TENANT &&
            row.userId == null &&
            row.executiveId == null &&
            row.actionType == GENESIS_ACTION &&
            row.target == reconciliation.reconciliationId &&
            row.policyVersion == GENESIS_POLICY &&
            row.result == "INFO" &&
            row.evidenceRefs == "" &&
            row.detail == reconciliation.commitmentHash &&
            row.prevHash == GENESIS &&
            row.chainEpoch == EPOCH_V2

    /**
     * Returns true for an empty list. Starting from GENESIS, each row must pass legacyMismatchKind
     * against the previous row's stored hash and must have a non-null rowHash.
     */
    private fun verifyLegacy(rows: List<RawAuditRow>): Boolean {
        var prev: String? = GENESIS
        return rows.all { row ->
            val isLegacyRow = legacyMismatchKind(row, prev) == null
            val rowHash = row.rowHash
            val nextPrev = rowHash != null
            prev = rowHash
            isLegacyRow && nextPrev
        }
    }

    /**
     * Builds a digest over a header and then every row, including seq and the stored rowHash, so
     * changing, removing or reordering any row changes the digest. maxSeq is 0 for no rows. The
     * tail goes through safeTailHash, so a corrupt tail still yields a value that can be compared.
     */
    private fun legacySnapshot(rows: List<RawAuditRow>): LegacySnapshot {
        val content = MessageDigest.getInstance("SHA-256")
        CanonicalEncoder(content).string("COLTER_SECURITY_AUDIT_LEGACY_SNAPSHOT").int(1)
        // A new encoder per row writes into the same digest. CanonicalEncoder holds no state
        // besides the digest, so this is equivalent to reusing one encoder.
        rows.forEach { canonicalRow(CanonicalEncoder(content), it, "legacy-row", true, true) }
        val mismatch = firstLegacyMismatch(rows)
        return LegacySnapshot(
            rowCount = rows.size.toLong(),
            maxSeq = rows.maxOfOrNull { it.seq } ?: 0L,
            firstMismatchSeq = mismatch?.seq,
            firstMismatchKind = mismatch?.kind,
            digest = content.digest().hex(),
            tailHash = safeTailHash(rows.lastOrNull()?.rowHash)
        )
    }

    /**
     * Follows the same walk as verifyLegacy but reports where it stops: the seq and kind of the
     * first failing row. A null rowHash is reported as ROW_HASH_INVALID at that row.
     */
    private fun firstLegacyMismatch(rows: List<RawAuditRow>): LegacyMismatch? {
        var previous: String? = GENESIS
        rows.forEach { row ->
            val kind = legacyMismatchKind(row, previous)
            if (kind != null) return LegacyMismatch(row.seq, kind)
            previous = row.rowHash ?: return LegacyMismatch(row.seq, ROW_HASH_INVALID)
        }
        return null
    }

    /**
     * Checks run in a fixed order, and the first one that fails is reported. For example, a row
     * with an unknown type and a wrong hash yields EVENT_TYPE_INVALID. A null or 0 epoch passes,
     * since rows present when ensureSchema added the column read back as null.
     */
    private fun legacyMismatchKind(row: RawAuditRow, previous: String?): String? = when {
        row.eventType == null ||
            runCatching { SecurityAuditType.valueOf(row.eventType) }.isFailure -> EVENT_TYPE_INVALID
        row.result == null ||
            runCatching { AuditResult.valueOf(row.result) }.isFailure -> RESULT_INVALID
        row.chainEpoch != null && row.chainEpoch != EPOCH_LEGACY -> CHAIN_EPOCH_INVALID
        row.prevHash != previous -> PREV_HASH_INVALID
        row.rowHash != legacyHash(row) -> ROW_HASH_INVALID
        else -> null
    }

    /**
     * For example, a 64-digit uppercase hex value is returned lowercased, while null or a 63-digit
     * value becomes INVALID_TAIL_HASH.
     */
    private fun safeTailHash(value: String?): String =
        if (value != null && HEX_64.matches(value)) value.lowercase() else INVALID_TAIL_HASH

    /** SHA-256 over the twelve pipe-joined legacy fields; null when a required field is missing. */
    private fun legacyHash(row: RawAuditRow): String? {
        // Any of the five required fields being null makes the result null. Optional fields are
        // written as empty strings, so a null value and an empty value give the same hash.
        val prevHash = row.prevHash ?: return null
        val eventType = row.eventType ?: return null
        val tenantId = row.tenantId ?: return null
        val result = row.result ?: return null
        val recordedAt = row.recordedAt ?: return null
        val canon = listOf(
            prevHash,
            eventType,
            tenantId,
            row.userId.orEmpty(),
            row.executiveId.orEmpty(),
            row.actionType.orEmpty(),
            row.target.orEmpty(),
            row.policyVersion.orEmpty(),
            result,
            row.evidenceRefs.orEmpty(),
            row.detail.orEmpty(),
            recordedAt
        ).joinToString("|")
        // Kotlin's toByteArray encodes as UTF-8 by default.
        return sha256(canon.toByteArray())
    }

    /**
     * Requires the same five fields as legacyHash. It hashes a domain tag and the epoch, then the
     * length-prefixed row without seq or rowHash, so the value can be computed before the database
     * assigns seq.
     */
    private fun v2Hash(row: RawAuditRow): String? {
        if (row.eventType == null || row.tenantId == null || row.result == null ||
            row.prevHash == null || row.recordedAt == null
        ) {
            return null
        }
        val digest = MessageDigest.getInstance("SHA-256")
        CanonicalEncoder(digest).string("COLTER_SECURITY_AUDIT_ROW").int(EPOCH_V2)
        canonicalRow(CanonicalEncoder(digest), row, "epoch-1-row", false, false)
        return digest.digest().hex()
    }

    /**
     * Starts with a tag and the current version, then covers every reconciliation field except
     * commitmentHash. Callers pass a copy with commitmentHash blank, so the stored value is never
     * part of its own input.
     */
    private fun reconciliationCommitment(row: Reconciliation): String {
        val digest = MessageDigest.getInstance("SHA-256")
        CanonicalEncoder(digest).string("COLTER_SECURITY_AUDIT_RECONCILIATION")
            .int(CANONICALIZATION_VERSION)
            .string(row.reconciliationId)
            .int(row.canonicalizationVersion)
            .long(row.legacyRowCount)
            .long(row.legacyMaxSeq)
            .nullableLong(row.firstMismatchSeq)
            .nullableString(row.firstMismatchKind)
            .string(row.legacyDigest)
            .string(row.legacyTailHash)
            .string(row.reason)
            .string(row.createdAt)
        return digest.digest().hex()
    }

    /**
     * The field order here is part of every stored epoch-1 hash and every legacy digest, so
     * reordering or adding fields invalidates existing data. includeSeq and includeComplete add
     * seq and the stored rowHash, and only legacySnapshot turns them on.
     */
    private fun canonicalRow(
        encoder: CanonicalEncoder,
        row: RawAuditRow,
        tag: String,
        includeSeq: Boolean,
        includeComplete: Boolean
    ) {
        encoder.string(tag)
        if (includeSeq) encoder.long(row.seq)
        encoder.nullableString(row.eventType)
            .nullableString(row.tenantId)
            .nullableString(row.userId)
            .nullableString(row.executiveId)
            .nullableString(row.actionType)
            .nullableString(row.target)
            .nullableString(row.policyVersion)
            .nullableString(row.result)
            .nullableString(row.evidenceRefs)
            .nullableString(row.detail)
            .nullableString(row.prevHash)
        if (includeComplete) encoder.nullableString(row.rowHash)
        encoder.nullableString(row.recordedAt)
            .nullableInt(row.chainEpoch)
    }

    /**
     * Loads the whole table in ascending seq order, which the prev-hash linking in every verifier
     * relies on.
     */
    private fun rows(connection: Connection): List<RawAuditRow> =
        connection.createStatement().use { st ->
            st.executeQuery("SELECT * FROM security_audit_event ORDER BY seq ASC").use { rs ->
                buildList {
                    while (rs.next()) add(rs.rawRow())
                }
            }
        }

    /**
     * Returns the row with the highest seq, or null for an empty table. maxRows 1 limits the
     * fetch.
     */
    private fun lastRow(connection: Connection): RawAuditRow? =
        connection.createStatement().use { st ->
            st.maxRows = 1
            st.executeQuery("SELECT * FROM security_audit_event ORDER BY seq DESC").use { rs ->
                if (rs.next()) rs.rawRow() else null
            }
        }

    private fun ResultSet.rawRow(): RawAuditRow {
        // getInt returns 0 for SQL NULL, so wasNull is checked right after it to keep a null epoch
        // distinct from legacy 0.
        val epochValue = getInt("chain_epoch")
        val epoch = if (wasNull()) null else epochValue
        return RawAuditRow(
            seq = getLong("seq"),
            eventType = getString("event_type"),
            tenantId = getString("tenant_id"),
            userId = getString("user_id"),
            executiveId = getString("executive_id"),
            actionType = getString("action_type"),
            target = getString("target"),
            policyVersion = getString("policy_version"),
            result = getString("result"),
            evidenceRefs = getString("evidence_refs"),
            detail = getString("detail"),
            prevHash = getString("prev_hash"),
            rowHash = getString("row_hash"),
            recordedAt = getString("recorded_at"),
            chainEpoch = epoch
        )
    }

    /**
     * seq is omitted so the database assigns it. A null epoch is stored as EPOCH_LEGACY.
     */
    private fun insert(connection: Connection, row: RawAuditRow) {
        connection.prepareStatement(
            "INSERT INTO security_audit_event\n               (event_type, tenant_id, user_id, executive_id, action_type, target, policy_version,\n                result, evidence_refs, detail, prev_hash, row_hash, recorded_at, chain_epoch)\n               VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
        ).use { ps ->
            ps.setString(1, row.eventType)
            ps.setString(2, row.tenantId)
            ps.setString(3, row.userId)
            ps.setString(4, row.executiveId)
            ps.setString(5, row.actionType)
            ps.setString(6, row.target)
            ps.setString(7, row.policyVersion)
            ps.setString(8, row.result)
            ps.setString(9, row.evidenceRefs)
            ps.setString(10, row.detail)
            ps.setString(11, row.prevHash)
            ps.setString(12, row.rowHash)
            ps.setString(13, row.recordedAt)
            ps.setInt(14, row.chainEpoch ?: EPOCH_LEGACY)
            ps.executeUpdate()
        }
    }

    /**
     * Returns the newest row's hash, or GENESIS when the table is empty or that hash is null. The
     * epoch filter applies only when epoch is non-null.
     */
    private fun lastHash(connection: Connection, epoch: Int?): String =
        connection.prepareStatement(
            if (epoch == null) {
                "SELECT row_hash FROM security_audit_event ORDER BY seq DESC"
            } else {
                "SELECT row_hash FROM security_audit_event WHERE chain_epoch = ? ORDER BY seq DESC"
            }
        ).use { ps ->
            if (epoch != null) ps.setInt(1, epoch)
            ps.maxRows = 1
            ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1) ?: GENESIS else GENESIS }
        }

    /**
     * Returns the highest seq, or 0 for an empty table.
     */
    private fun lastSeq(connection: Connection): Long =
        connection.createStatement().use { st ->
            st.maxRows = 1
            st.executeQuery("SELECT seq FROM security_audit_event ORDER BY seq DESC").use { rs ->
                if (rs.next()) rs.getLong(1) else 0L
            }
        }

    /**
     * Reads the singleton reconciliation row, or null when none exists.
     */
    private fun reconciliation(connection: Connection): Reconciliation? =
        connection.createStatement().use { st ->
            st.executeQuery("SELECT * FROM security_audit_chain_reconciliation WHERE singleton_id = 1").use { rs ->
                if (!rs.next()) return@use null
                val reconciliationId = rs.getString("reconciliation_id")
                val canonicalizationVersion = rs.getInt("canonicalization_version")
                val legacyRowCount = rs.getLong("legacy_row_count")
                val legacyMaxSeq = rs.getLong("legacy_max_seq")
                // wasNull refers to the most recent getter. It is evaluated in the argument list
                // before first_mismatch_kind is read, which keeps a null first_mismatch_seq
                // distinct from 0.
                val firstMismatchSeq = rs.getLong("first_mismatch_seq")
                Reconciliation(
                    reconciliationId,
                    canonicalizationVersion,
                    legacyRowCount,
                    legacyMaxSeq,
                    if (rs.wasNull()) null else firstMismatchSeq,
                    rs.getString("first_mismatch_kind"),
                    rs.getString("legacy_digest"),
                    rs.getString("legacy_tail_hash"),
                    rs.getString("reason"),
                    rs.getString("created_at"),
                    rs.getString("commitment_hash")
                )
            }
        }

    /**
     * Reads the singleton head row, or null before any genesis row has been written.
     */
    private fun chainHead(connection: Connection): ChainHead? =
        connection.createStatement().use { st ->
            st.executeQuery("SELECT * FROM security_audit_chain_head WHERE singleton_id = 1").use { rs ->
                if (!rs.next()) null
                else ChainHead(rs.getInt("chain_epoch"), rs.getLong("row_count"), rs.getLong("max_seq"), rs.getString("tail_hash"))
            }
        }

    /**
     * singleton_id is fixed at 1. The table's CHECK and primary key keep at most one
     * reconciliation.
     */
    private fun insertReconciliation(connection: Connection, row: Reconciliation) {
        connection.prepareStatement(
            "INSERT INTO security_audit_chain_reconciliation\n               (singleton_id, reconciliation_id, canonicalization_version, legacy_row_count, legacy_max_seq,\n                first_mismatch_seq, first_mismatch_kind, legacy_digest, legacy_tail_hash, reason, created_at, commitment_hash)\n               VALUES (1,?,?,?,?,?,?,?,?,?,?,?)"
        ).use { ps ->
            ps.setString(1, row.reconciliationId)
            ps.setInt(2, row.canonicalizationVersion)
            ps.setLong(3, row.legacyRowCount)
            ps.setLong(4, row.legacyMaxSeq)
            // A null mismatch seq is written as SQL NULL rather than 0, so reconciliation() reads
            // it back as null.
            if (row.firstMismatchSeq == null) ps.setNull(5, Types.BIGINT) else ps.setLong(5, row.firstMismatchSeq)
            ps.setString(6, row.firstMismatchKind)
            ps.setString(7, row.legacyDigest)
            ps.setString(8, row.legacyTailHash)
            ps.setString(9, row.reason)
            ps.setString(10, row.createdAt)
            ps.setString(11, row.commitmentHash)
            ps.executeUpdate()
        }
    }

    /**
     * Only insertGenesis calls this, which is why epoch is 1 and rowCount is 1.
     */
    private fun insertChainHead(connection: Connection, maxSeq: Long, tailHash: String) {
        connection.prepareStatement(
            "INSERT INTO security_audit_chain_head\n               (singleton_id, chain_epoch, row_count, max_seq, tail_hash)\n               VALUES (1,?,?,?,?)"
        ).use { ps ->
            ps.setInt(1, EPOCH_V2)
            ps.setLong(2, 1L)
            ps.setLong(3, maxSeq)
            ps.setString(4, tailHash)
            ps.executeUpdate()
        }
    }

    /**
     * Compare-and-set on the head. For example, a head with rowCount 3, maxSeq 10 and tail T
     * becomes rowCount 4, the new seq and the new hash, but only if the stored row still equals
     * (3, 10, T).
     */
    private fun advanceChainHead(
        connection: Connection,
        current: ChainHead,
        maxSeq: Long,
        tailHash: String
    ) {
        connection.prepareStatement(
            "UPDATE security_audit_chain_head\n               SET row_count = ?, max_seq = ?, tail_hash = ?\n               WHERE singleton_id = 1 AND chain_epoch = ? AND row_count = ? AND max_seq = ? AND tail_hash = ?"
        ).use { ps ->
            ps.setLong(1, current.rowCount + 1L)
            ps.setLong(2, maxSeq)
            ps.setString(3, tailHash)
            ps.setInt(4, EPOCH_V2)
            ps.setLong(5, current.rowCount)
            ps.setLong(6, current.maxSeq)
            ps.setString(7, current.tailHash)
            // Zero updated rows means the head no longer matches the state verified before the
            // insert. The exception then aborts the write.
            if (ps.executeUpdate() != 1) throw SQLException("Security audit chain head could not be advanced")
        }
    }

    /**
     * Creates the event, reconciliation and head tables if absent, under the schema lock. There is
     * one SQL Server dialect and one SQLite-style dialect, each with matching columns.
     */
    private fun ensureSchema(connection: Connection) {
        withSchemaLock(connection) {
            val hosted = connection.isHostedTsql()
            val eventTableSql = if (hosted) {
                """
                IF OBJECT_ID(N'dbo.security_audit_event', N'U') IS NULL
                   BEGIN CREATE TABLE dbo.security_audit_event (
                     seq BIGINT IDENTITY(1,1) NOT NULL PRIMARY KEY, event_type NVARCHAR(64) NOT NULL,
                     tenant_id NVARCHAR(450) NOT NULL, user_id NVARCHAR(450), executive_id NVARCHAR(450),
                     action_type NVARCHAR(450), target NVARCHAR(MAX), policy_version NVARCHAR(200),
                     result NVARCHAR(64) NOT NULL, evidence_refs NVARCHAR(MAX), detail NVARCHAR(MAX),
                     prev_hash NVARCHAR(64) NOT NULL, row_hash NVARCHAR(64) NOT NULL, recorded_at NVARCHAR(64) NOT NULL,
                     chain_epoch INT NULL) END
                """.trimIndent()
            } else {
                """
                CREATE TABLE IF NOT EXISTS security_audit_event (
                   seq INTEGER PRIMARY KEY AUTOINCREMENT, event_type TEXT NOT NULL, tenant_id TEXT NOT NULL,
                   user_id TEXT, executive_id TEXT, action_type TEXT, target TEXT, policy_version TEXT,
                   result TEXT NOT NULL, evidence_refs TEXT, detail TEXT, prev_hash TEXT NOT NULL,
                   row_hash TEXT NOT NULL, recorded_at TEXT NOT NULL, chain_epoch INTEGER NULL)
                """.trimIndent()
            }
            connection.createStatement().use { it.execute(eventTableSql) }
            // Adds chain_epoch as nullable to a table that lacks it, so existing rows read back
            // with a null epoch, which legacy checks accept.
            if (!connection.hasColumn("security_audit_event", "chain_epoch")) {
                connection.createStatement().use { st ->
                    st.execute("ALTER TABLE security_audit_event ADD chain_epoch ${if (hosted) "INT NULL" else "INTEGER NULL"}")
                }
            }
            val reconciliationTableSql = if (hosted) {
                """
                IF OBJECT_ID(N'dbo.security_audit_chain_reconciliation', N'U') IS NULL
                   BEGIN CREATE TABLE dbo.security_audit_chain_reconciliation (
                     singleton_id INT NOT NULL PRIMARY KEY CHECK (singleton_id = 1),
                     reconciliation_id NVARCHAR(200) NOT NULL, canonicalization_version INT NOT NULL,
                     legacy_row_count BIGINT NOT NULL, legacy_max_seq BIGINT NOT NULL, first_mismatch_seq BIGINT NULL,
                     first_mismatch_kind NVARCHAR(64) NULL, legacy_digest NVARCHAR(64) NOT NULL,
                     legacy_tail_hash NVARCHAR(64) NOT NULL, reason NVARCHAR(200) NOT NULL,
                     created_at NVARCHAR(64) NOT NULL, commitment_hash NVARCHAR(64) NOT NULL) END
                """.trimIndent()
            } else {
                """
                CREATE TABLE IF NOT EXISTS security_audit_chain_reconciliation (
                   singleton_id INTEGER NOT NULL PRIMARY KEY CHECK (singleton_id = 1), reconciliation_id TEXT NOT NULL,
                   canonicalization_version INTEGER NOT NULL, legacy_row_count INTEGER NOT NULL, legacy_max_seq INTEGER NOT NULL,
                   first_mismatch_seq INTEGER NULL, first_mismatch_kind TEXT NULL, legacy_digest TEXT NOT NULL,
                   legacy_tail_hash TEXT NOT NULL, reason TEXT NOT NULL, created_at TEXT NOT NULL, commitment_hash TEXT NOT NULL)
                """.trimIndent()
            }
            connection.createStatement().use { it.execute(reconciliationTableSql) }
            // The head table, like the reconciliation table, is limited to one row by CHECK
            // (singleton_id = 1) on its primary key.
            val chainHeadTableSql = if (hosted) {
                """
                IF OBJECT_ID(N'dbo.security_audit_chain_head', N'U') IS NULL
                   BEGIN CREATE TABLE dbo.security_audit_chain_head (
                     singleton_id INT NOT NULL PRIMARY KEY CHECK (singleton_id = 1),
                     chain_epoch INT NOT NULL, row_count BIGINT NOT NULL,
                     max_seq BIGINT NOT NULL, tail_hash NVARCHAR(64) NOT NULL) END
                """.trimIndent()
            } else {
                """
                CREATE TABLE IF NOT EXISTS security_audit_chain_head (
                   singleton_id INTEGER NOT NULL PRIMARY KEY CHECK (singleton_id = 1),
                   chain_epoch INTEGER NOT NULL, row_count INTEGER NOT NULL,
                   max_seq INTEGER NOT NULL, tail_hash TEXT NOT NULL)
                """.trimIndent()
            }
            connection.createStatement().use { it.execute(chainHeadTableSql) }
        }
    }

    /**
     * Installs database triggers that, once a reconciliation row exists, reject
     * inserts whose chain_epoch is not 1 and reject any update or delete of
     * audit events.
     */
    private fun installEpochGuardTrigger(connection: Connection) {
        // This branch uses SQLite trigger syntax, which has no CREATE OR ALTER. Existing triggers
        // are therefore dropped and recreated, which also replaces any altered definition.
        if (!connection.isHostedTsql()) {
            connection.createStatement().use { it.execute("DROP TRIGGER IF EXISTS security_audit_event_epoch_guard") }
            connection.createStatement().use { it.execute("DROP TRIGGER IF EXISTS security_audit_event_update_guard") }
            connection.createStatement().use { it.execute("DROP TRIGGER IF EXISTS security_audit_event_delete_guard") }
            connection.createStatement().use { st ->
                st.execute(
                    """
                    CREATE TRIGGER security_audit_event_epoch_guard
                       BEFORE INSERT ON security_audit_event
                       WHEN EXISTS (SELECT 1 FROM security_audit_chain_reconciliation)
                        AND (NEW.chain_epoch IS NULL OR NEW.chain_epoch <> $EPOCH_V2)
                       BEGIN SELECT RAISE(ABORT, 'security audit event epoch rejected'); END
                    """.trimIndent()
                )
            }
            connection.createStatement().use { st ->
                st.execute(
                    """
                    CREATE TRIGGER security_audit_event_update_guard
                       BEFORE UPDATE ON security_audit_event
                       WHEN EXISTS (SELECT 1 FROM security_audit_chain_reconciliation)
                       BEGIN SELECT RAISE(ABORT, 'security audit event mutation rejected'); END
                    """.trimIndent()
                )
            }
            connection.createStatement().use { st ->
                st.execute(
                    """
                    CREATE TRIGGER security_audit_event_delete_guard
                       BEFORE DELETE ON security_audit_event
                       WHEN EXISTS (SELECT 1 FROM security_audit_chain_reconciliation)
                       BEGIN SELECT RAISE(ABORT, 'security audit event mutation rejected'); END
                    """.trimIndent()
                )
            }
            return
        }
        // On SQL Server, CREATE TRIGGER must start its batch, so it runs through EXEC, and the
        // doubled quotes escape the message inside N'...'. The trigger fires after the insert and
        // rolls back the whole transaction, including the caller's work.
        val insertSql = """
            EXEC(N'CREATE OR ALTER TRIGGER dbo.security_audit_event_epoch_guard ON dbo.security_audit_event AFTER INSERT AS
               BEGIN
                 IF EXISTS (SELECT 1 FROM dbo.security_audit_chain_reconciliation)
                    AND EXISTS (SELECT 1 FROM inserted WHERE chain_epoch IS NULL OR chain_epoch <> $EPOCH_V2)
                 BEGIN; ROLLBACK TRANSACTION; THROW 51000, ''security audit event epoch rejected'', 1; END
               END')
        """.trimIndent()
        // On SQL Server, one trigger covers both update and delete. It rejects them only while a
        // reconciliation row exists.
        val mutationSql = """
            EXEC(N'CREATE OR ALTER TRIGGER dbo.security_audit_event_mutation_guard ON dbo.security_audit_event AFTER UPDATE, DELETE AS
               BEGIN
                 IF EXISTS (SELECT 1 FROM dbo.security_audit_chain_reconciliation)
                 BEGIN; ROLLBACK TRANSACTION; THROW 51001, ''security audit event mutation rejected'', 1; END
               END')
        """.trimIndent()
        connection.createStatement().use { statement ->
            statement.execute(insertSql)
            statement.execute(mutationSql)
        }
    }

    /**
     * Tries the dbo schema, then any schema, then uppercase names, because drivers differ in how
     * they store and match table and column names.
     */
    private fun Connection.hasColumn(table: String, column: String): Boolean {
        val columns = metaData
        return columns.getColumns(null, "dbo", table, column).use { it.next() } ||
            columns.getColumns(null, null, table, column).use { it.next() } ||
            columns.getColumns(null, null, table.uppercase(), column.uppercase()).use { it.next() }
    }

    /**
     * Serialises ensureSchema across processes on SQL Server only.
     */
    private fun <T> withSchemaLock(connection: Connection, block: () -> T): T =
        connection.withApplicationLock(AUDIT_SCHEMA_LOCK, block)

    private fun <T> withAuditChainLock(connection: Connection, block: () -> T): T =
        connection.withApplicationLock(AUDIT_CHAIN_LOCK, block)

    /**
     * Other engines run the block with no lock. On SQL Server, autocommit connections take a
     * session lock, released in finally. Connections already in a transaction take a transaction
     * lock, which SQL Server releases when that transaction commits or rolls back.
     */
    private fun <T> Connection.withApplicationLock(resource: String, block: () -> T): T {
        if (!isHostedTsql()) return block()
        val owner = if (autoCommit) "Session" else "Transaction"
        acquireApplicationLock(this, resource, owner)
        return try {
            block()
        } finally {
            if (owner == "Session") releaseApplicationLock(this, resource)
        }
    }

    /**
     * On SQL Server, TABLOCKX with HOLDLOCK takes an exclusive table lock held until the
     * transaction ends. The result set can be closed at once, because the lock outlives it.
     */
    private fun withLegacyTableHoldLock(connection: Connection, block: () -> Unit) {
        if (!connection.isHostedTsql()) return block()
        connection.createStatement().use { statement ->
            statement.executeQuery(
                "SELECT TOP (1) seq FROM dbo.security_audit_event " +
                    "WITH (TABLOCKX, HOLDLOCK) ORDER BY seq"
            ).use { }
        }
        block()
    }

    /**
     * SQL Server is detected from the driver's product name. Every other engine takes the
     * non-hosted paths.
     */
    private fun Connection.isHostedTsql(): Boolean =
        metaData.databaseProductName.contains("Microsoft SQL Server", ignoreCase = true)

    /**
     * sp_getapplock returns 0 or a positive code when granted and a negative code on timeout,
     * deadlock or error.
     */
    private fun acquireApplicationLock(connection: Connection, resource: String, owner: String) {
        connection.prepareCall("{? = call sys.sp_getapplock(?, ?, ?, ?)}").use { call ->
            call.registerOutParameter(1, Types.INTEGER)
            call.setString(2, resource)
            call.setString(3, "Exclusive")
            call.setString(4, owner)
            call.setInt(5, LOCK_TIMEOUT_MS)
            call.execute()
            if (call.getInt(1) < 0) throw SQLException("Could not acquire hosted security-audit lock")
        }
    }

    /**
     * Releases only session-owned locks. withApplicationLock calls it only for those, since
     * transaction-owned locks end with the transaction.
     */
    private fun releaseApplicationLock(connection: Connection, resource: String) {
        connection.prepareCall("{? = call sys.sp_releaseapplock(?, ?)}").use { call ->
            call.registerOutParameter(1, Types.INTEGER)
            call.setString(2, resource)
            call.setString(3, "Session")
            call.execute()
            if (call.getInt(1) < 0) throw SQLException("Could not release hosted security-audit lock")
        }
    }

    /**
     * Every column is nullable here, so rows that break expectations can still be loaded and
     * reported as mismatches instead of failing the read.
     */
    private data class RawAuditRow(
        val seq: Long,
        val eventType: String?,
        val tenantId: String?,
        val userId: String?,
        val executiveId: String?,
        val actionType: String?,
        val target: String?,
        val policyVersion: String?,
        val result: String?,
        val evidenceRefs: String?,
        val detail: String?,
        val prevHash: String?,
        val rowHash: String?,
        val recordedAt: String?,
        val chainEpoch: Int?
    )

    /**
     * safeDetail exposes only counts, seqs, the mismatch kind and hashes, which are exactly the
     * values an operator must supply as the seven expected environment variables.
     */
    private data class LegacySnapshot(
        val rowCount: Long,
        val maxSeq: Long,
        val firstMismatchSeq: Long?,
        val firstMismatchKind: String?,
        val digest: String,
        val tailHash: String
    ) {
        fun safeDetail(): String =
            "rowCount=$rowCount,maxSeq=$maxSeq,firstMismatchSeq=${firstMismatchSeq ?: "none"}," +
                "firstMismatchKind=${firstMismatchKind ?: "none"},storedDigest=$digest,tailHash=$tailHash"
    }

    /**
     * Mirrors one row of security_audit_chain_reconciliation. All fields except commitmentHash
     * feed reconciliationCommitment.
     */
    private data class Reconciliation(
        val reconciliationId: String,
        val canonicalizationVersion: Int,
        val legacyRowCount: Long,
        val legacyMaxSeq: Long,
        val firstMismatchSeq: Long?,
        val firstMismatchKind: String?,
        val legacyDigest: String,
        val legacyTailHash: String,
        val reason: String,
        val createdAt: String,
        val commitmentHash: String
    )

    /**
     * Mirrors the singleton head row. advanceChainHead uses all four fields as the expected
     * current state.
     */
    private data class ChainHead(
        val chainEpoch: Int,
        val rowCount: Long,
        val maxSeq: Long,
        val tailHash: String
    )

    private data class LegacyMismatch(
        val seq: Long,
        val kind: String
    )

    /**
     * Operator-supplied expectations read by fromEnv. fromEnv lowercases the hashes, so they
     * compare equal to the snapshot's lowercase hex.
     */
    private data class ReconciliationConfig(
        val id: String,
        val rowCount: Long,
        val maxSeq: Long,
        val mismatchSeq: Long,
        val mismatchType: String,
        val digest: String,
        val tailHash: String
    ) {
        /**
         * mismatchSeq is never null, so a snapshot with no mismatch never matches.
         * reconcileAtStartup only reaches this check after legacy verification has failed.
         */
        fun matches(snapshot: LegacySnapshot): Boolean = id.isNotBlank() &&
            rowCount == snapshot.rowCount &&
            maxSeq == snapshot.maxSeq &&
            mismatchSeq == snapshot.firstMismatchSeq &&
            mismatchType == snapshot.firstMismatchKind &&
            digest == snapshot.digest &&
            tailHash == snapshot.tailHash

        companion object {
            /**
             * Returns null when all seven variables are absent. Values are trimmed, so a
             * whitespace-only value counts as empty, and any empty or missing value among set ones
             * throws.
             */
            fun fromEnv(env: Map<String, String>): ReconciliationConfig? {
                val keys = listOf(
                    "COLTER_SECURITY_AUDIT_RECONCILIATION_ID",
                    "COLTER_SECURITY_AUDIT_EXPECTED_ROW_COUNT",
                    "COLTER_SECURITY_AUDIT_EXPECTED_MAX_SEQ",
                    "COLTER_SECURITY_AUDIT_EXPECTED_FIRST_MISMATCH_SEQ",
                    "COLTER_SECURITY_AUDIT_EXPECTED_FIRST_MISMATCH_KIND",
                    "COLTER_SECURITY_AUDIT_EXPECTED_LEGACY_DIGEST",
                    "COLTER_SECURITY_AUDIT_EXPECTED_LEGACY_TAIL_HASH"
                )
                val values = keys.map { env[it]?.trim() }
                if (values.all { it == null }) return null
                if (values.any { it.isNullOrEmpty() }) {
                    throw HostedIdentityConfigurationException(
                        "SECURITY_AUDIT_RECONCILIATION_CONFIGURATION_INVALID",
                        "Hosted security audit reconciliation configuration is incomplete or invalid"
                    )
                }
                val id = values[0]!!
                // Counts must parse as non-negative Longs, while the mismatch seq must be
                // positive. For example, "-1" or "0" as the mismatch seq is rejected.
                val rowCount = values[1]!!.toLongOrNull()?.takeIf { it >= 0 } ?: invalidConfiguration()
                val maxSeq = values[2]!!.toLongOrNull()?.takeIf { it >= 0 } ?: invalidConfiguration()
                val mismatchSeq = values[3]!!.toLongOrNull()?.takeIf { it > 0 } ?: invalidConfiguration()
                val mismatchType = values[4]!!
                val digest = values[5]!!
                val tailHash = values[6]!!
                // The id must match RECONCILIATION_ID, the kind must be a known mismatch kind, the
                // digest must be 64 hex digits, and the tail may instead be the literal
                // INVALID_TAIL_HASH.
                if (!RECONCILIATION_ID.matches(id) ||
                    mismatchType !in MISMATCH_KINDS ||
                    !HEX_64.matches(digest) ||
                    (!HEX_64.matches(tailHash) && tailHash != INVALID_TAIL_HASH)
                ) invalidConfiguration()
                return ReconciliationConfig(
                    id = id,
                    rowCount = rowCount,
                    maxSeq = maxSeq,
                    mismatchSeq = mismatchSeq,
                    mismatchType = mismatchType,
                    digest = digest.lowercase(),
                    tailHash = if (HEX_64.matches(tailHash)) tailHash.lowercase() else INVALID_TAIL_HASH
                )
            }

            private fun invalidConfiguration(): Nothing =
                throw HostedIdentityConfigurationException(
                    "SECURITY_AUDIT_RECONCILIATION_CONFIGURATION_INVALID",
                    "Hosted security audit reconciliation configuration is incomplete or invalid"
                )
        }
    }

    /**
     * Feeds values into a shared digest in an unambiguous form, so different field splits cannot
     * produce the same bytes. It returns itself so calls can be chained.
     */
    private class CanonicalEncoder(private val digest: MessageDigest) {
        fun string(value: String) = nullableString(value)
        fun nullableString(value: String?): CanonicalEncoder {
            // A presence byte precedes each value, followed by a big-endian 4-byte length and the
            // UTF-8 bytes. For example, "ab" adds 01 00 00 00 02 61 62, and null adds only 00.
            digest.update(if (value == null) 0 else 1)
            if (value != null) {
                val bytes = value.toByteArray(Charsets.UTF_8)
                digest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(bytes.size).array())
                digest.update(bytes)
            }
            return this
        }
        fun int(value: Int): CanonicalEncoder {
            digest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(value).array())
            return this
        }
        fun nullableInt(value: Int?): CanonicalEncoder {
            // Null writes 00. A value writes 01 followed by its 4 big-endian bytes, so null and 0
            // differ.
            digest.update(if (value == null) 0 else 1)
            if (value != null) int(value)
            return this
        }
        fun long(value: Long): CanonicalEncoder {
            digest.update(ByteBuffer.allocate(Long.SIZE_BYTES).putLong(value).array())
            return this
        }
        fun nullableLong(value: Long?): CanonicalEncoder {
            // Same presence scheme as nullableInt, but with 8 bytes for the value.
            digest.update(if (value == null) 0 else 1)
            if (value != null) long(value)
            return this
        }
    }
}
