package app.host.account

/**
 * Context passed to an executive-composition call.
 *
 * [prompt] is the assembled prompt. [fallback] produces a locally generated
 * body.
 *
 * [renderReply] turns the backend's raw reply into the final body. By
 * default it calls [fallback] only when the reply starts with the
 * `[dev-local]` marker. Every other reply is returned unchanged.
 */
data class AccountExecutivePortalContext(
    val prompt: String,
    val fallback: () -> String,
    val renderReply: (rawReply: String) -> String = { rawReply ->
        if (rawReply.startsWith("[dev-local]")) (fallback() ?: rawReply) else rawReply
    },
)
