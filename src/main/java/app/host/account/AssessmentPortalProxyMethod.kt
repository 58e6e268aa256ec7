/*
 * The four HTTP methods a portal proxy request can carry.
 */
package app.host.account

enum class AssessmentPortalProxyMethod {
    GET,
    POST,
    PUT,
    PATCH,
}
