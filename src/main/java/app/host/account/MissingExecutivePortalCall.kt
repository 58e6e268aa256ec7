/*
 * No-argument fallback that always throws IllegalStateException through error and never returns
 * normally.
 */
package app.host.account

internal object MissingExecutivePortalCall : () -> Nothing {
    override fun invoke(): Nothing = error("ExecutivePortalCallExecution must be supplied when HostRuntime database is not wired")
}
