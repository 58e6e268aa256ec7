/*
 * Runs a caller-supplied connection check on one daemon worker thread and lets concurrent callers
 * share a single in-flight attempt, so they do not each start their own. connection() either
 * returns a finished pending attempt or starts a new one, then waits up to 1.2 seconds for it. If
 * the attempt is still running, the caller gets HostedConnectionRecoveryInProgressException with
 * the recovery id, and a later call picks up the result. Each attempt logs a started line and then
 * a ready or failed line, keyed by that id. After close, a connection that was produced but never
 * claimed is closed, except the one passed to close(active).
 */
package app.host.persistence

import java.sql.Connection
import java.sql.SQLException
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.logging.Logger

class HostedConnectionRecovery : AutoCloseable {
    private data class Pending(
        val id: String,
        val future: CompletableFuture<Connection>,
    )

    private val executor =
        Executors.newSingleThreadExecutor { task ->
            Thread(task, "colter-hosted-sql-recovery").apply { isDaemon = true }
        }
    /**
     * The attempt callers share. Only the await that consumes its result or failure clears it,
     * under the instance lock, and only if it is still the same attempt.
     */
    @Volatile private var pending: Pending? = null
    @Volatile private var closed = false
    /**
     * The connection the owner keeps using after close; both close paths skip it.
     */
    @Volatile private var closingConnection: Connection? = null

    fun connection(check: () -> Connection): Connection {
        check(!closed) { "hosted connection recovery is closed" }
        val operation =
            synchronized(this) {
                // A finished attempt is returned from inside the lock and an unfinished one
                // throws, so no second check starts while one is running.
                pendingConnection()?.let { return it }
                start(check).also { pending = it }
            }
        // Waiting happens outside the lock, so other callers can still reach pendingConnection and
        // get the in-progress exception.
        return await(operation)
    }

    fun pendingConnection(): Connection? {
        val operation = pending ?: return null
        // This never blocks on a running attempt: only done futures reach await, so get returns at
        // once.
        if (!operation.future.isDone) {
            throw HostedConnectionRecoveryInProgressException(operation.id)
        }
        return await(operation)
    }

    private fun await(operation: Pending): Connection =
        try {
            val connection = operation.future.get(1_200, TimeUnit.MILLISECONDS)
            synchronized(this) { if (pending === operation) pending = null }
            connection
        } catch (_: TimeoutException) {
            throw HostedConnectionRecoveryInProgressException(operation.id)
        } catch (failure: ExecutionException) {
            // Clearing pending on failure lets the next call start a fresh attempt. An
            // SQLException cause is rethrown unchanged, and any other cause is wrapped.
            synchronized(this) { if (pending === operation) pending = null }
            val cause = failure.cause
            if (cause is SQLException) throw cause
            throw IllegalStateException("Hosted connection recovery failed", cause)
        } catch (failure: InterruptedException) {
            // Restores the interrupt flag so code further up this thread still sees it.
            Thread.currentThread().interrupt()
            throw SQLException("Hosted connection recovery wait interrupted", failure)
        }

    private fun start(check: () -> Connection): Pending {
        val id = UUID.randomUUID().toString()
        val started = System.nanoTime()
        logger.info("hosted_sql_recovery recoveryId=$id phase=started")
        val future =
            CompletableFuture.supplyAsync(
                {
                    try {
                        check().also {
                            val duration = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)
                            logger.info("hosted_sql_recovery recoveryId=$id phase=ready durationMs=$duration")
                        }
                    } catch (failure: SQLException) {
                        // Report the innermost SQL error that carries a vendor code
                        val sql =
                            generateSequence<Throwable>(failure) { it.cause }
                                .filterIsInstance<SQLException>()
                                .lastOrNull { it.errorCode != 0 } ?: failure
                        // If no SQLException in the chain has a nonzero code, the outer failure is
                        // used. For example, an outer code 0 wrapping an inner code 42 reports the
                        // inner exception's code and state.
                        val sqlState: String? = sql.sqlState
                        // Only 1 to 5 letters or digits are logged as the state; a null or any
                        // other value logs as unknown.
                        val state = sqlState?.takeIf { Regex("[A-Za-z0-9]{1,5}").matches(it) } ?: "unknown"
                        logger.warning("hosted_sql_recovery recoveryId=$id phase=failed sqlState=$state sqlCode=${sql.errorCode}")
                        throw failure
                    }
                },
                executor,
            )
        // A connection that completes after close has begun is closed here, since no caller will
        // claim it.
        future.whenComplete { candidate, _ ->
            if (closed && candidate != null && candidate !== closingConnection) closeUnused(candidate)
        }
        return Pending(id, future)
    }

    fun close(active: Connection) {
        closingConnection = active
        close()
    }

    override fun close() {
        closed = true
        // Closes a result that is already complete but unclaimed. A failed attempt is skipped, and
        // a still-running one is left to the whenComplete hook.
        pending?.future?.takeIf { it.isDone && !it.isCompletedExceptionally }?.getNow(null)
            ?.let { if (it !== closingConnection) closeUnused(it) }
        // shutdown lets a running check finish and does not interrupt it.
        executor.shutdown()
    }

    private fun closeUnused(connection: Connection) {
        try {
            // Locking on the connection makes the closed-check and close atomic when this runs
            // from both close() and the completion hook.
            synchronized(connection) { if (!connection.isClosed) connection.close() }
        } catch (failure: SQLException) {
            // Close failures are logged rather than thrown, so close() and the completion hook
            // finish normally.
            logger.warning("hosted_sql_recovery phase=close_failed sqlCode=${failure.errorCode}")
        }
    }

    private companion object {
        val logger: Logger = Logger.getLogger(HostedConnectionRecovery::class.java.name)
    }
}
