package app.host.account

/** Thrown when model execution is denied for the current account state or plan. */
internal class PersonalExecutionDeniedException(
    val code: String,
    val status: Int,
    override val message: String,
) : RuntimeException(message)
