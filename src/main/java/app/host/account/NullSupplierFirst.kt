/*
 * No-argument supplier typed Nothing? that always returns null, assignable wherever a nullable
 * supplier is expected.
 */
package app.host.account

internal object NullSupplierFirst : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
