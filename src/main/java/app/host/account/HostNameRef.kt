/*
 * Wraps the companion's hostName call as a reusable no-argument String supplier.
 */
package app.host.account

internal class HostNameRef(private val receiver: AccountAuthCoordinator.Companion) : () -> String {
    override fun invoke(): String = receiver.hostName()
}
