package app.host.account

/** Enterprise runtime failure carrying an HTTP status and an error code. */
class EnterpriseRuntimeExecutionException(
  val status: Int,
  val code: String,
  override val message: String,
) : RuntimeException(message)
