/*
 * Wall-clock supplier returning System.currentTimeMillis as a passable no-argument function.
 */
package app.host.account

internal object CurrentTimeMillisRef : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
