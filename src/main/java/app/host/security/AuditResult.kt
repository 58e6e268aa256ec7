/*
 * Lists the possible outcomes recorded for a security audit event.
 */
package app.host.security

enum class AuditResult { SUCCESS, DENIED, FAILURE, INFO }
