/*
 * Serializable request data holding a new friendly name and an expected one.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
data class AccountDeviceRenameRequest(val friendlyName: String, val expectedFriendlyName: String)
