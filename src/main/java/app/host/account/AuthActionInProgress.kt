/*
 * Message-less runtime exception visible only within this file.
 */
package app.host.account

private class AuthActionInProgress : RuntimeException()
