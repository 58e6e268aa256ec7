/*
 * Holds a warning as a code plus a message, compared by value.
 */
package app.host.account

data class AccountAdoptionWarning(
    val code: String,
    val message: String,
)
