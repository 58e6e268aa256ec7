package app.host.account

/**
 * Outcome of synchronising a SharePoint/OneDrive source: when [verified] is false, [status] says
 * why and [syncedItems] is empty.
 */
data class GraphSyncResult(
    val verified: Boolean,
    val status: String,
    val connectorType: String,
    val externalUri: String,
    val syncedItems: List<GraphSyncedDocumentItem>,
    val message: String,
)
