/*
 * No-argument supplier that always returns null; its Nothing? type fits any nullable supplier
 * slot.
 */
package app.host.account

internal object NullSupplierSecond : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
