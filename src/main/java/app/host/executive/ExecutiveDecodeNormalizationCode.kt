package app.host.executive

/** Fixed normalization labels; never include model-supplied text. */
enum class ExecutiveDecodeNormalizationCode {
  /**
   * render() prints the constant name, so renaming one changes displayed text.
   */
  FENCE_REMOVED,
  NUMBER_WRITTEN_AS_TEXT,
  HOST_OWNED_FIELD_IGNORED,
}
