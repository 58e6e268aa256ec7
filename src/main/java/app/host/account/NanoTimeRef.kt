/*
 * Monotonic System.nanoTime supplier, meaningful only for measuring elapsed intervals, not
 * wall-clock time.
 */
package app.host.account

internal object NanoTimeRef : () -> Long {
    override fun invoke(): Long = System.nanoTime()
}
