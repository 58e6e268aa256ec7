/*
 * Lists the two sign-in providers, each mapped to a lowercase wire string.
 */
package app.host.account

enum class AccountAuthProvider(val wireValue: String) {
    Apple("apple"),
    Google("google"),
}
