/*
 * Runs one executive portal message send exactly once per tenant and invocation key, recording its
 * progress as a JSON record in the idempotency table. execute claims that record, checks the
 * stored copy against the current request, then moves it through CLAIMED, GENERATED, COMPLETED or
 * FAILED while calling the hosted operations service to reserve, begin and settle the model call.
 * claim, read and update are the only writers and readers of the record, and update only replaces
 * the exact previous JSON. hostedCall turns a forwarded HTTP exchange into an
 * OperationsCallResponse, reporting every transport or contract problem as a denied response
 * instead of throwing.
 */
package app.host.account

import app.host.model.DevModelAdapter
import app.host.model.ModelAdapter
import app.host.module.auth.HttpResponseResult
import app.host.persistence.Database
import app.host.persistence.Dialect
import app.host.provider.actionFingerprint
import app.shared.contracts.http.ExecutiveModelIdentity
import app.shared.contracts.http.OperationsCallRequest
import app.shared.contracts.http.OperationsCallResponse
import app.shared.contracts.http.OperationsCallState
import java.sql.SQLException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory

internal class ExecutivePortalCallExecution(private val database: Database) {
    /**
     * encodeDefaults writes default phase and null fields explicitly, so every StoredCall encodes
     * to one full string that update can compare byte for byte.
     */
    private val json = Json { encodeDefaults = true }
    private val logger = LoggerFactory.getLogger(ExecutivePortalCallExecution::class.java)

    /**
     * Callers pass the hosted call as a function, usually hostedCall, plus a fallback text source
     * and a builder taking text and an execution kind.
     */
    suspend fun execute(
        tenantId: String,
        accountId: String,
        executiveId: String,
        subjectKey: String,
        invocationKey: String,
        message: String,
        prompt: String,
        adapter: ModelAdapter,
        call: suspend (String, OperationsCallRequest) -> OperationsCallResponse,
        fallback: () -> String?,
        response: (String, String) -> AccountExecutiveMessageResponse,
    ): AccountAuthControlPlaneResult<AccountExecutiveMessageResponse> {
        // The record key depends only on tenant and invocation key, while the fingerprint also
        // covers account, executive, subject and message. Two sends with the same key but
        // different messages therefore share one record, and the second gets the key conflict
        // below.
        val scopedKey = "executive-portal-v2:" + actionFingerprint(tenantId, invocationKey)
        val fingerprint = actionFingerprint(
            tenantId,
            accountId,
            executiveId,
            subjectKey,
            invocationKey,
            message,
        )
        // Derive the model identity before claiming so invalid model configuration
        // fails before any custody is claimed.
        val identity = adapter.executionIdentity
        // The random owner lets a successful claimer confirm that the record it reads back is its
        // own.
        val candidate = StoredCall(
            fingerprint = fingerprint,
            owner = UUID.randomUUID().toString(),
            request = OperationsCallRequest(
                tenantId = tenantId,
                accountId = accountId,
                subjectKey = subjectKey,
                requestKey = scopedKey,
                inputDigest = actionFingerprint(
                    adapter.modelId,
                    adapter.provider.name,
                    json.encodeToString(ExecutiveModelIdentity.serializer(), identity),
                    prompt,
                ),
                modelId = adapter.modelId,
                providerKey = adapter.provider.name,
                null,
            ),
        )
        try {
            // claim is true only for the insert that created the record; every caller then reads
            // the stored record, so a losing caller works from the winner's state.
            val claimed = claim(scopedKey, candidate)
            var stored = read(scopedKey)
            if (stored.fingerprint != fingerprint) {
                return failure(
                    409,
                    "EXECUTIVE_MESSAGE_KEY_CONFLICT",
                    "This send key belongs to a different request.",
                )
            }
            // error and check failures throw IllegalStateException, which the outer handler turns
            // into a 503 custody conflict.
            if (claimed && stored.owner != candidate.owner) {
                error("Executive portal claim owner changed")
            }
            // The record key is tenant-scoped, yet the stored request is still compared field by
            // field before it is trusted.
            if (
                stored.request.tenantId != tenantId ||
                stored.request.accountId != accountId ||
                stored.request.subjectKey != subjectKey ||
                stored.request.requestKey != scopedKey
            ) {
                error("Executive portal request custody is invalid")
            }
            // Each phase allows one shape: CLAIMED has neither response nor failure, GENERATED
            // holds an AI_MODEL response, COMPLETED holds any response and FAILED holds only a
            // failure.
            val validOutcome = when (stored.phase) {
                "CLAIMED" -> stored.response == null && stored.failure == null
                "GENERATED" -> stored.response?.executionKind == "AI_MODEL" && stored.failure == null
                "COMPLETED" -> stored.response != null && stored.failure == null
                "FAILED" -> stored.response == null && stored.failure != null
                else -> false
            }
            if (!validOutcome) {
                error("Executive portal outcome custody is invalid")
            }
            // A saved response must match this exact send and the model recorded in the request
            // before it can be replayed or settled.
            stored.response?.let { saved ->
                if (
                    saved.schemaVersion != 2 ||
                    saved.invocationKey != invocationKey ||
                    saved.tenantId != tenantId ||
                    saved.accountId != accountId ||
                    saved.executiveId != executiveId ||
                    saved.subjectKey != subjectKey ||
                    saved.prompt != message ||
                    saved.modelId != stored.request.modelId ||
                    saved.modelProvider != stored.request.providerKey
                ) {
                    error("Executive portal response custody is invalid")
                }
            }
            // A stored failure is replayed unchanged, so every retry of a failed send gets the
            // same status, code and message.
            stored.failure?.let { return it.result() }
            if (stored.phase == "COMPLETED") {
                // An exact retry of a completed send returns the saved response.
                return AccountAuthControlPlaneResult.Success(checkNotNull(stored.response))
            }
            // At this point a non-claimer sees only CLAIMED or GENERATED; GENERATED skips straight
            // to settlement below.
            if (!claimed && stored.phase != "GENERATED") {
                // An invocation may have spent provider budget. Never issue another
                // model call after any lost or ambiguous invocation outcome.
                return failure(
                    409,
                    "EXECUTIVE_MESSAGE_OUTCOME_UNKNOWN",
                    "The original send has not finished. It will not be repeated.",
                )
            }
            // Only the caller whose insert created the record ever reaches the adapter.
            if (claimed) {
                // Dev mode is a deterministic local executive, not a paid model
                // provider. Use no hosted custody, admission, network, or provider quota.
                val deterministicLocal = adapter is DevModelAdapter
                if (!deterministicLocal) {
                    // Any state other than RESERVED, including denials that hostedCall creates for
                    // transport or contract problems, marks the record FAILED.
                    val reserved = call("reserve", stored.request)
                    if (reserved.state != OperationsCallState.RESERVED) {
                        return finishFailure(
                            scopedKey,
                            stored,
                            "EXECUTIVE_CALL_ADMISSION_DENIED",
                            "The model call was not admitted (${reserved.reasonCode ?: reserved.state.name}).",
                        )
                    }
                    // The reservation is handed back only after the service confirms RELEASED; the
                    // record stays CLAIMED, so retries later get the outcome-unknown response.
                    if (Thread.currentThread().isInterrupted) {
                        val released = call("release-unused", stored.request)
                        if (released.state != OperationsCallState.RELEASED) {
                            error("Unused admission release was not confirmed")
                        }
                        // InterruptedException is not caught by the outer handlers and reaches the
                        // caller.
                        throw InterruptedException("Executive send stopped before model invocation")
                    }
                    val begun = call("begin", stored.request)
                    // Begin must report INVOKED and permit invocation together; otherwise the send
                    // fails without the model being called.
                    if (begun.state != OperationsCallState.INVOKED || !begun.invocationPermitted) {
                        return finishFailure(
                            scopedKey,
                            stored,
                            "EXECUTIVE_CALL_BEGIN_UNCONFIRMED",
                            "The model call was not started. Its admission outcome remains protected.",
                        )
                    }
                }
                // The identity checks throw inside this try, so a changed model identity is
                // handled like any other failed generation below.
                val generated = try {
                    check(
                        adapter.executionIdentity == identity &&
                            adapter.modelId == stored.request.modelId &&
                            adapter.provider.name == stored.request.providerKey
                    ) { "Model identity changed before invocation" }
                    adapter.generate(prompt).also {
                        check(
                            adapter.executionIdentity == identity &&
                                adapter.modelId == stored.request.modelId &&
                                adapter.provider.name == stored.request.providerKey
                        ) { "Model identity changed during invocation" }
                    }
                } catch (error: CancellationException) {
                    // Cancellation before or during invocation is not a completed
                    // provider outcome. Keep the durable admission and release nothing.
                    throw error
                } catch (error: InterruptedException) {
                    // Interruption is rethrown for the same reason as cancellation, leaving the
                    // record in CLAIMED.
                    throw error
                } catch (error: Exception) {
                    // Only the exception class name is logged, not its message.
                    logger.warn(
                        "Executive portal model outcome is unknown for {} ({})",
                        scopedKey,
                        error::class.java.simpleName,
                    )
                    // With a fallback text, the send completes locally under
                    // DETERMINISTIC_FALLBACK_UNKNOWN and is never settled; without one, the record
                    // becomes FAILED.
                    val local = fallback()
                    if (local == null) {
                        return finishFailure(
                            scopedKey,
                            stored,
                            "MODEL_EXECUTION_FAILED",
                            "The model outcome is unknown. This send will not run again.",
                        )
                    }
                    val completed = response(local, "DETERMINISTIC_FALLBACK_UNKNOWN")
                    update(
                        scopedKey,
                        stored,
                        stored.copy(phase = "COMPLETED", response = completed),
                    )
                    return AccountAuthControlPlaneResult.Success(completed)
                }
                // The execution kind decides the next phase: DETERMINISTIC_LOCAL completes at
                // once, while AI_MODEL waits in GENERATED for settlement.
                val completed = response(
                    generated,
                    if (deterministicLocal) "DETERMINISTIC_LOCAL" else "AI_MODEL",
                )
                // The response is durable before settlement so an outage can never
                // cause a second model invocation with a different random completion.
                val next = stored.copy(
                    phase = if (deterministicLocal) "COMPLETED" else "GENERATED",
                    response = completed,
                )
                // stored must take the new value, because the later settlement update compares
                // against the record as now saved.
                update(scopedKey, stored, next)
                stored = next
                if (deterministicLocal) {
                    return AccountAuthControlPlaneResult.Success(completed)
                }
            }
            // Reached by the claimer after generating, and by any retry that finds the record in
            // GENERATED.
            val settled = call("settle", stored.request)
            // The record stays GENERATED, so a retry with the same send settles again and returns
            // the saved response without a new model call.
            if (settled.state != OperationsCallState.SETTLED) {
                return failure(
                    502,
                    "EXECUTIVE_CALL_SETTLEMENT_UNCONFIRMED",
                    "The response is saved, but usage confirmation is unavailable. Retry this same send.",
                )
            }
            // stored is the GENERATED record here, so its saved response is the one returned.
            update(scopedKey, stored, stored.copy(phase = "COMPLETED"))
            return AccountAuthControlPlaneResult.Success(checkNotNull(stored.response))
        } catch (error: SQLException) {
            logger.error("Executive portal custody unavailable for {}: {}", scopedKey, error.sqlState)
            return failure(
                503,
                "EXECUTIVE_MESSAGE_CUSTODY_UNAVAILABLE",
                "The send record is unavailable. Retry this same send.",
            )
        } catch (_: SerializationException) {
            logger.error("Executive portal custody invalid for {}", scopedKey)
            return failure(
                503,
                "EXECUTIVE_MESSAGE_CUSTODY_INVALID",
                "The send record could not be read. This send will not run again.",
            )
        } catch (_: IllegalStateException) {
            logger.error("Executive portal custody changed for {}", scopedKey)
            return failure(
                503,
                "EXECUTIVE_MESSAGE_CUSTODY_CONFLICT",
                "The send record changed. Retry this same send.",
            )
        }
    }

    /**
     * Returns true only when this call inserted the row, the only outcome that makes the caller
     * the claimer.
     */
    private fun claim(key: String, value: StoredCall): Boolean = database.transaction { connection ->
        val sql = if (database.hostDialect == Dialect.SQLITE) {
            "INSERT INTO idempotency([key],result,created_at) VALUES(?,?,?) ON CONFLICT([key]) DO NOTHING"
        } else {
            """INSERT INTO idempotency([key],result,created_at) SELECT ?,?,?
               WHERE NOT EXISTS (SELECT 1 FROM idempotency WITH (UPDLOCK,HOLDLOCK) WHERE [key]=?)"""
        }
        // On SQLite the conflict clause skips duplicates; otherwise the lock hints stop two
        // concurrent inserts from both passing the NOT EXISTS test, and the key is bound a second
        // time for it.
        connection.prepareStatement(sql).use { statement ->
            statement.setString(1, key)
            statement.setString(2, json.encodeToString(StoredCall.serializer(), value))
            statement.setString(3, Clock.System.now().toString())
            if (database.hostDialect != Dialect.SQLITE) {
                statement.setString(4, key)
            }
            statement.executeUpdate() == 1
        }
    }

    /**
     * A missing row fails the check, giving an IllegalStateException that execute reports as a
     * custody conflict.
     */
    private fun read(key: String): StoredCall = database.withConnection { connection ->
        connection.prepareStatement("SELECT result FROM idempotency WHERE [key]=?").use { statement ->
            statement.setString(1, key)
            statement.executeQuery().use { rows ->
                check(rows.next()) { "Executive portal claim is missing" }
                json.decodeFromString(StoredCall.serializer(), rows.getString(1))
            }
        }
    }

    /**
     * Compare-and-set on the whole serialized record: the write applies only if the row still
     * holds exactly the previous JSON.
     */
    private fun update(key: String, previous: StoredCall, next: StoredCall) {
        database.withConnection { connection ->
            connection.prepareStatement("UPDATE idempotency SET result=? WHERE [key]=? AND result=?").use { statement ->
                statement.setString(1, json.encodeToString(StoredCall.serializer(), next))
                statement.setString(2, key)
                statement.setString(3, json.encodeToString(StoredCall.serializer(), previous))
                // Zero rows updated still counts as success when the row already equals next, so
                // an identical concurrent write is accepted.
                if (statement.executeUpdate() != 1 && read(key) != next) {
                    error("Executive portal completion custody changed")
                }
            }
        }
    }

    /**
     * Every stored failure uses status 409, whatever step produced it.
     */
    private fun finishFailure(
        key: String,
        stored: StoredCall,
        code: String,
        message: String,
    ): AccountAuthControlPlaneResult.Failure {
        // Saving the failure before returning makes later retries replay it from the record.
        val failed = StoredFailure(409, code, message)
        update(key, stored, stored.copy(phase = "FAILED", failure = failed))
        return failed.result()
    }

    /**
     * Builds a failure that is not saved, so a retry evaluates the record again instead of
     * replaying this result.
     */
    private fun failure(
        status: Int,
        code: String,
        message: String,
    ): AccountAuthControlPlaneResult.Failure {
        logger.warn("Executive portal send denied: {}", code)
        return AccountAuthControlPlaneResult.Failure(status, code, message)
    }

    suspend fun hostedCall(
        action: String,
        request: OperationsCallRequest,
        forward: suspend (String, String) -> AccountAuthControlPlaneResult<HttpResponseResult>,
    ): OperationsCallResponse {
        // The request is serialized once and handed to forward with the action name, such as
        // "reserve" or "settle".
        val result = forward(action, json.encodeToString(OperationsCallRequest.serializer(), request))
        return when (result) {
            is AccountAuthControlPlaneResult.Failure -> OperationsCallResponse.denied(request, result.code)
            is AccountAuthControlPlaneResult.Success -> {
                val http = result.value
                // A timeout or non-OK reply becomes a denial carrying the status, for example
                // CONTROL_PLANE_HTTP_503.
                if (http.timedOut || !http.isOk) {
                    return OperationsCallResponse.denied(request, "CONTROL_PLANE_HTTP_${http.status}")
                }
                val parsed = try {
                    // Only the schema version 1 contract is accepted.
                    val version = Json.parseToJsonElement(http.body).jsonObject["schemaVersion"]?.jsonPrimitive
                    // The version must be a non-string primitive whose content is "1"; a quoted
                    // "1" or a missing field fails require and is reported as an unsupported
                    // contract.
                    require(version != null && !version.isString && version.content == "1")
                    Json.decodeFromString(OperationsCallResponse.serializer(), http.body)
                } catch (_: SerializationException) {
                    return OperationsCallResponse.denied(request, "CONTROL_PLANE_MALFORMED")
                } catch (_: IllegalArgumentException) {
                    return OperationsCallResponse.denied(request, "CONTROL_PLANE_UNSUPPORTED_CONTRACT")
                } catch (_: IllegalStateException) {
                    return OperationsCallResponse.denied(request, "CONTROL_PLANE_MALFORMED")
                }
                // The reply must echo the tenant, account, request key and input digest of this
                // request, or it is treated as unsafe.
                if (
                    parsed.tenantId == request.tenantId &&
                    parsed.accountId == request.accountId &&
                    parsed.requestKey == request.requestKey &&
                    parsed.inputDigest == request.inputDigest
                ) {
                    // Any state other than DENIED must carry a non-blank admission id.
                    if (parsed.state != OperationsCallState.DENIED && parsed.admissionId.isNullOrBlank()) {
                        return OperationsCallResponse.denied(request, "CONTROL_PLANE_UNSAFE_RESPONSE")
                    }
                    // && binds tighter than ||, so a reply passes if it forbids invocation, or if
                    // it is a begin reply in INVOKED; any other permitting reply is denied.
                    if (!parsed.invocationPermitted || action == "begin" && parsed.state == OperationsCallState.INVOKED) {
                        return parsed
                    }
                }
                OperationsCallResponse.denied(request, "CONTROL_PLANE_UNSAFE_RESPONSE")
            }
        }
    }

    /**
     * The durable send record; phase starts at CLAIMED, and response and failure are filled as the
     * send moves forward.
     */
    @Serializable
    private data class StoredCall(
        val fingerprint: String,
        val owner: String,
        val request: OperationsCallRequest,
        val phase: String = "CLAIMED",
        val response: AccountExecutiveMessageResponse? = null,
        val failure: StoredFailure? = null,
    )

    /**
     * A failure saved in the record so that retries can rebuild the same result.
     */
    @Serializable
    private data class StoredFailure(val status: Int, val code: String, val message: String) {
        fun result(): AccountAuthControlPlaneResult.Failure =
            AccountAuthControlPlaneResult.Failure(status, code, message)
    }

}
