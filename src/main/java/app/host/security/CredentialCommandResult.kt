/*
 * Pairs a credential command's exit code with its captured standard output.
 */
package app.host.security

data class CredentialCommandResult(val exit: Int, val stdout: String)
