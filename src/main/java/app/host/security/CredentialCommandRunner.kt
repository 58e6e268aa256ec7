package app.host.security

/**
 * Runs credential provider commands. The command is passed as an argv list;
 * [input], when not null, is piped to the command's stdin.
 */
fun interface CredentialCommandRunner {
    /**
     * The argv list is passed as is, not parsed by a shell.
     */
    fun run(command: List<String>, input: String?): CredentialCommandResult
}
