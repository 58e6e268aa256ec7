/*
 * Wraps the companion's applicationVersion call as a reusable no-argument String supplier.
 */
package app.host.account

internal class ApplicationVersionRef(private val receiver: AccountAuthCoordinator.Companion) : () -> String {
    override fun invoke(): String = receiver.applicationVersion()
}
