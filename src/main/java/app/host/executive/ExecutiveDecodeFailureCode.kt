package app.host.executive

/** Machine-readable failure codes; [ExecutiveDecodeFailure.render] is only a display projection. */
enum class ExecutiveDecodeFailureCode {
  /**
   * Callers match on these constants, so renaming one changes the machine-readable code.
   */
  OUTPUT_TOO_LARGE,
  EMPTY_OUTPUT,
  NOT_JSON,
  NOT_A_JSON_OBJECT,
  NESTING_TOO_DEEP,
  FENCE_NOT_ALLOWED,
  MISSING_KEY,
  UNKNOWN_KEY,
  WRONG_TYPE,
  INVALID_VALUE,
  INVALID_STRUCTURE,
}
