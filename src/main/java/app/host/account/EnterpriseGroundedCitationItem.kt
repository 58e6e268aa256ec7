/*
 * Serializable record of one grounded citation; only sourceId and contentDigestSha256 are
 * optional, defaulting to null.
 */
package app.host.account

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseGroundedCitationItem(
    val documentId: String,
    val sourceId: String? = null,
    val title: String,
    val citationTag: String,
    val sourceUri: String,
    val excerpt: String,
    val contentDigestSha256: String? = null
)
