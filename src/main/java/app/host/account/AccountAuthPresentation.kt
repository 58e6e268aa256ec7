/*
 * Lists the ways sign-in can be presented, each paired with its wire string.
 */
package app.host.account

enum class AccountAuthPresentation(val wireValue: String) {
    Browser("browser"),
    NativeMacOSV1("native-macos-v1"),
    NativeInlineV1("native-inline-v1"),
}
