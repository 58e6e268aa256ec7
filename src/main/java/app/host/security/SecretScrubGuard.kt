package app.host.security

/**
 * Secret detector for LLM prompts.
 *
 * Detects credentials by category; [scan] returns one [Finding] per match
 * with a redacted sample, and [requireClear] rejects a prompt that has any.
 */
object SecretScrubGuard {

    /**
     * One findings record. The [sample] field is a redacted form of the
     * match: the first three and last two characters around `*****`, or
     * only the first character for matches of six characters or fewer.
     */
    data class Finding(val kind: String, val sample: String)

    /**
     * The lookarounds stop a key from matching inside a longer alphanumeric run, so a 20-character
     * key embedded in a longer token is not reported.
     */
    private val AWS_KEY_REGEX = Regex("(?<![A-Z0-9])AKIA[0-9A-Z]{16}(?![A-Z0-9])")
    private val GOOGLE_KEY_REGEX =
        Regex("(?<![A-Za-z0-9_])AIza[0-9A-Za-z_\\-]{35}(?![A-Za-z0-9_])")
    private val GITHUB_PAT_REGEX =
        Regex("(?<![A-Za-z0-9_])ghp_[A-Za-z0-9]{36}(?![A-Za-z0-9_])")
    private val GITHUB_FINEGRAINED_REGEX =
        Regex("(?<![A-Za-z0-9_])github_pat_[A-Za-z0-9_]{82}(?![A-Za-z0-9_])")
    private val SLACK_TOKEN_REGEX =
        Regex("(?<![A-Za-z0-9_])xox[abprs]-[A-Za-z0-9\\-]{10,}(?![A-Za-z0-9_])")
    private val STRIPE_KEY_REGEX =
        Regex("(?<![A-Za-z0-9_])(sk|rk)_(live|test)_[0-9a-zA-Z]{24,}(?![A-Za-z0-9_])")
    private val BEARER_TOKEN_REGEX = Regex(
        "(?i)Authorization\\s*:\\s*Bearer\\s+[A-Za-z0-9_\\-\\.=]{20,}",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Credit-card PAN — 13..19 digits with optional spaces or dashes.
     */
    private val CARD_NUMBER_REGEX =
        Regex("\\b(?:\\d[ -]*?){13,19}\\b")

    // Secret-reference shapes: keychain URIs and file URIs under a secrets/ directory.
    private val KEYCHAIN_REF_REGEX =
        Regex("keychain://[A-Za-z0-9_./\\-]{1,120}")
    /**
     * The path before secrets/ is unbounded, while the part after it is capped at 120 non-space
     * characters.
     */
    private val SECRET_FILE_REF_REGEX =
        Regex("file://[^\\s]*secrets/[^\\s]{1,120}", RegexOption.IGNORE_CASE)

    /**
     * Inline `KEY=value` patterns where the key is a known credential
     * variable. Only the key name goes into the finding's sample.
     */
    private val ENV_SECRET_REGEX = Regex(
        "(?i)\\b(AWS_SECRET_ACCESS_KEY|OPENAI_API_KEY|AZURE_CLIENT_SECRET|GITHUB_TOKEN|GH_TOKEN|STRIPE_SECRET_KEY|SLACK_BOT_TOKEN|GOOGLE_API_KEY|AZURE_OPENAI_KEY|COLTER_MAILBOX_PASSWORD|CP_BEARER_TOKEN|TENANT_ENCRYPTION_KEY)\\s*=\\s*\\S+",
    )

    /**
     * Scan [prompt] and return every detected secret. Empty list = clean.
     */
    fun scan(prompt: String): List<Finding> {
        /**
         * The categories are scanned independently, so one substring can produce several findings,
         * for example a Bearer header whose token also matches another pattern.
         */
        val findings = mutableListOf<Finding>()
        AWS_KEY_REGEX.findAll(prompt).forEach {
            findings += Finding("aws_access_key_id", redact(it.value))
        }
        GOOGLE_KEY_REGEX.findAll(prompt).forEach {
            findings += Finding("google_api_key", redact(it.value))
        }
        GITHUB_PAT_REGEX.findAll(prompt).forEach {
            findings += Finding("github_pat", redact(it.value))
        }
        GITHUB_FINEGRAINED_REGEX.findAll(prompt).forEach {
            findings += Finding("github_fine_grained_pat", redact(it.value))
        }
        SLACK_TOKEN_REGEX.findAll(prompt).forEach {
            findings += Finding("slack_token", redact(it.value))
        }
        STRIPE_KEY_REGEX.findAll(prompt).forEach {
            findings += Finding("stripe_secret_key", redact(it.value))
        }
        BEARER_TOKEN_REGEX.findAll(prompt).forEach {
            findings += Finding("bearer_token", redact(it.value))
        }
        // Credit-card PAN with Luhn validation as the false-positive guard.
        CARD_NUMBER_REGEX.findAll(prompt).forEach {
            val digits = it.value.filter(Char::isDigit)
            // Separators mean the regex can match more than 19 characters; the count of digits
            // only is checked again here. For example, "4111 1111 1111 1111" gives 16 digits,
            // which pass Luhn.
            if (digits.length in 13..19 && luhnValid(digits)) {
                findings += Finding("payment_card_number", redact(it.value))
            }
        }
        KEYCHAIN_REF_REGEX.findAll(prompt).forEach {
            findings += Finding("keychain_reference", redact(it.value))
        }
        SECRET_FILE_REF_REGEX.findAll(prompt).forEach {
            findings += Finding("secret_file_reference", redact(it.value))
        }
        ENV_SECRET_REGEX.findAll(prompt).forEach {
            // Only the key name and a fixed placeholder are redacted, so the secret value never
            // reaches the sample. For example, "GH_TOKEN=abc" becomes "GH_*****d>".
            findings += Finding("env_secret", redact("${it.groupValues[1]}=<redacted>"))
        }
        return findings
    }

    /**
     * Throw [SecretInPromptException] when the prompt contains any
     * detected secret.
     */
    fun requireClear(prompt: String) {
        val findings = scan(prompt)
        if (findings.isNotEmpty()) throw SecretInPromptException(findings)
    }

    /**
     * Anything of six characters or fewer keeps only its first character, so a short match never
     * shows most of itself; first() would throw on an empty string, but every pattern matches at
     * least one character.
     */
    private fun redact(s: String): String =
        if (s.length > 6) "${s.take(3)}*****${s.takeLast(2)}" else "${s.first()}*****"

    /**
     * Canonical Luhn checksum.
     */
    private fun luhnValid(digits: String): Boolean {
        var sum = 0
        var alt = false
        // Walking from the rightmost digit doubles every second digit. For "79927398713", the
        // doubled digits and the plain digits add up to 70, which passes because 70 % 10 == 0.
        for (i in digits.length - 1 downTo 0) {
            var d = digits[i] - '0'
            if (alt) {
                d *= 2
                if (d > 9) d -= 9
            }
            sum += d
            alt = !alt
        }
        return sum % 10 == 0
    }
}
