package app.host.account

import kotlinx.serialization.Serializable

/** A Graph-synced document item with its access lists. */
@Serializable
data class GraphSyncedDocumentItem(
    val externalItemId: String,
    val title: String,
    val webUrl: String,
    val citationTag: String,
    val contentDigestSha256: String,
    val excerpt: String,
    /** e.g. INTERNAL_ENTERPRISE */
    val classification: String = "INTERNAL_ENTERPRISE",
    val allowedGroupIds: List<String> = emptyList(),
    val allowedRoles: List<String> = emptyList(),
    val allowedAccountIds: List<String> = emptyList(),
)
