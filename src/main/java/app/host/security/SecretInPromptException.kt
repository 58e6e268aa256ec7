package app.host.security

/**
 * Raised by [SecretScrubGuard.requireClear] when one or more findings
 * surface. The exception carries the findings, whose samples are
 * already redacted.
 */
class SecretInPromptException(
    val findings: List<SecretScrubGuard.Finding>,
) : RuntimeException(
    "prompt rejected: ${findings.size} secret finding(s): " +
        findings.joinToString(", ") { "${it.kind}=${it.sample}" },
)
