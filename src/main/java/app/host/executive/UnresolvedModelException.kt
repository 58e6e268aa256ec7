/*
 * Unchecked exception that carries an executiveId alongside its message.
 */
package app.host.executive

class UnresolvedModelException(
    val executiveId: String,
    override val message: String,
) : RuntimeException(message)
