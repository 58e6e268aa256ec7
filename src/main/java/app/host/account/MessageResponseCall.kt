package app.host.account

import app.host.model.ModelAdapter
import app.shared.domain.CanonicalExecutiveEntry

/**
 * Captures everything for a message response up front, so only the model's reply and its
 * execution kind, known later, are supplied at call time.
 */
internal class MessageResponseCall(
    private val tenantId: String,
    private val executive: CanonicalExecutiveEntry,
    private val authorized: AccountAuthCoordinator.AuthorizedExecutivePortalCaller,
    private val message: String,
    private val adapter: ModelAdapter,
    private val coordinator: AccountAuthCoordinator,
    private val schemaVersion: Int,
    private val invocationKey: String,
    private val portalContext: AccountExecutivePortalContext,
) : (String, String) -> AccountExecutiveMessageResponse {
    /**
     * Passes its arguments straight through to AccountAuthCoordinator.messageResponse; the two
     * strings are positional, so callers must keep the reply first.
     */
    override fun invoke(
        reply: String,
        executionKind: String
    ): AccountExecutiveMessageResponse =
        AccountAuthCoordinator.messageResponse(
        tenantId = tenantId,
        executive = executive,
        authorized = authorized,
        message = message,
        adapter = adapter,
        coordinator = coordinator,
        schemaVersion = schemaVersion,
        invocationKey = invocationKey,
        context = portalContext,
        reply = reply,
        executionKind = executionKind,
    )
}
