/*
 * Runtime exception with a fixed message for when the dedicated browser is unavailable.
 */
package app.host.account

class AuthBrowserUnavailable : RuntimeException("dedicated Tallowmere Incognito browser unavailable")
