/*
 * Lists the states a sign-out check can report before it proceeds.
 */
package app.host.account

enum class SignOutPreparation {
    Ready,
    AuthCompletionInProgress,
    ActionInProgress,
}
