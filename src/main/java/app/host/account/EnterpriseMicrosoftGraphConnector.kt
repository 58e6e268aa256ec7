/*
 * Checks that a bearer token can read a SharePoint or OneDrive drive through Microsoft Graph. It
 * then lists the drive root's children and turns each item it can read into a document record
 * carrying the groups, accounts and roles allowed to see it. syncAuthorizedDriveItems first calls
 * verifyConnectorPermissions and reuses the drive id that call found to build its base URL. It
 * then follows listing pages and, for each item, fetches permissions and, when no inline text
 * exists, the content. Each request URL built in the class goes through
 * RealMicrosoftGraphHttpTransport.validateSafeMicrosoftGraphUrl before transport.executeGet. The
 * companion functions normalize connector types, percent-encode path segments and map an external
 * URI to a drive metadata URL.
 */
package app.host.account

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Verifies Microsoft Graph SharePoint/OneDrive permissions.
 *
 * Synchronizes Microsoft Graph SharePoint/OneDrive items into ACL-scoped enterprise document records.
 */
class EnterpriseMicrosoftGraphConnector(
    private val transport: MicrosoftGraphHttpTransport = RealMicrosoftGraphHttpTransport(),
) {
    /**
     * The transport's own test flag decides, everywhere in this class, whether URL validation runs
     * with production enforcement; enforceProduction is the negation of this value.
     */
    fun hasCustomGraphTransport(): Boolean = transport.isCustomTestTransport()

    /**
     * Missing credentials and non-2xx responses come back as unverified results rather than
     * exceptions. Exceptions can still escape from URL validation or from
     * buildGraphDriveMetadataUrl, for example for an unsupported connector type.
     */
    fun verifyConnectorPermissions(connectorType: String, externalUri: String, accessToken: String?): GraphVerificationResult {
        val normalizedType = normalizeGraphConnectorType(connectorType)
        if (externalUri.trim().startsWith("http://", ignoreCase = true) || externalUri.trim().startsWith("https://", ignoreCase = true)) {
            RealMicrosoftGraphHttpTransport.validateSafeMicrosoftGraphUrl(externalUri.trim(), enforceProduction = !transport.isCustomTestTransport())
        }
        // Trims, removes one case-sensitive "Bearer " prefix and trims again, so "  Bearer abc "
        // becomes "abc"; a null or whitespace-only token returns the credentials-missing result
        // before any request is made.
        val clean = accessToken?.trim()?.removePrefix("Bearer ")?.trim()
        if (clean.isNullOrBlank()) {
            return GraphVerificationResult(
                false,
                "UNVERIFIED_LIVE_M365_CREDENTIALS_MISSING",
                normalizedType,
                externalUri,
                message = "Microsoft Graph OAuth bearer token is not configured",
            )
        }
        val url = buildGraphDriveMetadataUrl(normalizedType, externalUri)
        RealMicrosoftGraphHttpTransport.validateSafeMicrosoftGraphUrl(url, enforceProduction = !transport.isCustomTestTransport())
        val (status, body) = transport.executeGet(url, clean)
        if (status !in 200..299) {
            // 401 and 403 both map to GRAPH_PERMISSION_DENIED; any other non-2xx code is embedded,
            // so a 404 yields GRAPH_ENDPOINT_HTTP_404.
            val failureStatus = if (status in setOf(401, 403)) "GRAPH_PERMISSION_DENIED" else "GRAPH_ENDPOINT_HTTP_$status"
            return GraphVerificationResult(
                false,
                failureStatus,
                normalizedType,
                externalUri,
                httpStatus = status,
                message = "Microsoft Graph drive verification returned HTTP $status.",
            )
        }
        // A 2xx body that does not parse as a JSON object is treated as empty, so verification
        // still succeeds, with null drive id, site id and display name.
        val json = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull() ?: buildJsonObject { }
        // The drive id comes from "id", else "driveId"; the site id comes from top-level "siteId",
        // else the nested "sharePointIds.siteId".
        val driveId = json["id"]?.jsonPrimitive?.contentOrNull ?: json["driveId"]?.jsonPrimitive?.contentOrNull
        val siteId = json["siteId"]?.jsonPrimitive?.contentOrNull
            ?: (json["sharePointIds"] as? JsonObject)?.get("siteId")?.jsonPrimitive?.contentOrNull
        val ownerObject = json["owner"] as? JsonObject
        // The display name prefers the drive's own "name", then the owner's user displayName, then
        // the owner's group displayName.
        val displayName = json["name"]?.jsonPrimitive?.contentOrNull ?: ownerObject?.let { owner ->
            (owner["user"] as? JsonObject)?.get("displayName")?.jsonPrimitive?.contentOrNull
                ?: (owner["group"] as? JsonObject)?.get("displayName")?.jsonPrimitive?.contentOrNull
        }
        return GraphVerificationResult(
            true,
            "VERIFIED_GRAPH_PERMISSIONS",
            normalizedType,
            externalUri,
            graphDriveId = driveId,
            graphSiteId = siteId,
            resolvedDisplayName = displayName,
            httpStatus = status,
            message = "Microsoft Graph verified read permissions on ${normalizedType} drive ${driveId ?: externalUri}.",
        )
    }

    /**
     * HTTP failure on any listing page fails the whole sync and discards items already collected.
     * Failures on a single item's permissions request only drop that item.
     */
    fun syncAuthorizedDriveItems(connectorType: String, externalUri: String, accessToken: String?): GraphSyncResult {
        val verification = verifyConnectorPermissions(connectorType, externalUri, accessToken)
        if (!verification.verified) return GraphSyncResult(false, verification.status, verification.connectorType, externalUri, emptyList(), verification.message)
        // The non-null assertion holds because verification succeeds only after the cleaned token
        // was non-blank; the token is cleaned here exactly as verification did.
        val clean = accessToken!!.trim().removePrefix("Bearer ").trim()

        val graphDriveId = verification.graphDriveId
        // With a drive id the base is /v1.0/drives/{encoded id}, and an id containing '/', '?' or
        // similar makes validateAndEncodeGraphSegment throw a 403 exception. Without an id, the
        // metadata URL is rebuilt from the connector type and URI.
        val driveBaseUrl = if (!graphDriveId.isNullOrBlank()) {
            "https://graph.microsoft.com/v1.0/drives/${validateAndEncodeGraphSegment(graphDriveId, "graphDriveId")}"
        } else {
            buildGraphDriveMetadataUrl(verification.connectorType, externalUri)
        }
        // Only the root's direct children are requested; no call here descends into subfolders.
        val childrenUrl = "$driveBaseUrl/root/children"
        RealMicrosoftGraphHttpTransport.validateSafeMicrosoftGraphUrl(childrenUrl, enforceProduction = !transport.isCustomTestTransport())
        val (childStatus, childBody) = transport.executeGet(childrenUrl, clean)
        if (childStatus !in 200..299) return GraphSyncResult(
            false,
            if (childStatus in setOf(401, 403)) "GRAPH_PERMISSION_DENIED" else "GRAPH_SYNC_HTTP_$childStatus",
            verification.connectorType,
            externalUri,
            emptyList(),
            "Microsoft Graph children listing returned HTTP $childStatus.",
        )

        val childRoot = runCatching { Json.parseToJsonElement(childBody).jsonObject }.getOrNull() ?: buildJsonObject { }
        // The listing reads "value" and falls back to "items"; a missing array yields zero synced
        // items with success status. Further pages are followed through "@odata.nextLink".
        val pagedValues = ((childRoot["value"] as? JsonArray) ?: (childRoot["items"] as? JsonArray) ?: JsonArray(emptyList())).toMutableList()
        var nextLink = childRoot["@odata.nextLink"]?.jsonPrimitive?.contentOrNull
        // Paging stops at the first page without a non-blank "@odata.nextLink"; each next link is
        // validated like any other URL before it is fetched.
        while (true) {
            val pageUrl = nextLink?.takeIf { it.isNotBlank() } ?: break
            RealMicrosoftGraphHttpTransport.validateSafeMicrosoftGraphUrl(pageUrl, enforceProduction = !transport.isCustomTestTransport())
            val (pageStatus, pageBody) = transport.executeGet(pageUrl, clean)
            if (pageStatus !in 200..299) return GraphSyncResult(
                false,
                if (pageStatus in setOf(401, 403)) "GRAPH_PERMISSION_DENIED" else "GRAPH_SYNC_HTTP_$pageStatus",
                verification.connectorType,
                externalUri,
                emptyList(),
                "Microsoft Graph children listing returned HTTP $pageStatus.",
            )
            // A page that does not parse contributes no items and, having no next link, ends the
            // loop with the items gathered so far.
            val pageRoot = runCatching { Json.parseToJsonElement(pageBody).jsonObject }.getOrNull() ?: buildJsonObject { }
            ((pageRoot["value"] as? JsonArray) ?: (pageRoot["items"] as? JsonArray))?.let { pagedValues.addAll(it) }
            nextLink = pageRoot["@odata.nextLink"]?.jsonPrimitive?.contentOrNull
        }
        val values = JsonArray(pagedValues)
        // The index runs over the combined list of all pages, so fallback ids and citation tags
        // number items across pages, starting at 1.
        val synced = values.mapIndexedNotNull { index, item ->
            val obj = item as? JsonObject ?: return@mapIndexedNotNull null
            // Keys are tested for presence: an entry with "folder", no "file", and no "excerpt" or
            // "content" key is skipped, while a folder entry that carries inline text is kept.
            val isFolderOnly = obj.containsKey("folder") && !obj.containsKey("file") && obj["excerpt"] == null && obj["content"] == null
            if (isFolderOnly) return@mapIndexedNotNull null
            // An entry without "id" gets a positional id, e.g. "item-3" for the third entry.
            val rawItemId = obj["id"]?.jsonPrimitive?.contentOrNull ?: "item-${index + 1}"
            // An id that fails segment validation drops only this item instead of failing the
            // sync. The stored id is the trimmed raw value, and the encoded form is used only
            // inside URLs.
            val safeItemId = runCatching { validateAndEncodeGraphSegment(rawItemId, "itemId") }.getOrNull() ?: return@mapIndexedNotNull null
            val itemId = rawItemId.trim()
            val title = obj["name"]?.jsonPrimitive?.contentOrNull ?: obj["title"]?.jsonPrimitive?.contentOrNull ?: itemId
            val webUrl = obj["webUrl"]?.jsonPrimitive?.contentOrNull ?: "$externalUri/$title"
            // Linked sets drop duplicate principals gathered across several permission entries and
            // keep their first-seen order in the stored lists.
            val inheritedGroups = linkedSetOf<String>()
            val inheritedAccounts = linkedSetOf<String>()
            val inheritedRoles = linkedSetOf<String>()
            val permissionsUrl = "$driveBaseUrl/items/$safeItemId/permissions"
            RealMicrosoftGraphHttpTransport.validateSafeMicrosoftGraphUrl(permissionsUrl, enforceProduction = !transport.isCustomTestTransport())
            val (permissionsStatus, permissionsBody) = transport.executeGet(permissionsUrl, clean)
            // A non-2xx, blank or unparseable permissions response drops the item, so no record is
            // produced without its permission data.
            if (permissionsStatus !in 200..299 || permissionsBody.isBlank()) return@mapIndexedNotNull null
            val permissionsRoot = runCatching { Json.parseToJsonElement(permissionsBody).jsonObject }.getOrNull() ?: return@mapIndexedNotNull null
            val permissionValues = (permissionsRoot["value"] as? JsonArray) ?: JsonArray(emptyList())
            var explicitOrgWideReadGrant = false
            permissionValues.forEach { permissionElement ->
                val permission = permissionElement as? JsonObject ?: return@forEach
                val isOrganizationReadGrant = permission.extractGraphPermissionPrincipals(inheritedGroups, inheritedAccounts, inheritedRoles)
                if (isOrganizationReadGrant) explicitOrgWideReadGrant = true
            }
            // An item with no group, account or role is dropped unless some permission was an
            // organization-scoped link; that case grants only the role EMPLOYEE.
            if (inheritedGroups.isEmpty() && inheritedAccounts.isEmpty() && inheritedRoles.isEmpty()) {
                if (!explicitOrgWideReadGrant) return@mapIndexedNotNull null
                inheritedRoles += "EMPLOYEE"
            }
            // Inline text is taken from the first present of excerpt, content, summary and
            // description.
            var excerpt = obj["excerpt"]?.jsonPrimitive?.contentOrNull
                ?: obj["content"]?.jsonPrimitive?.contentOrNull
                ?: obj["summary"]?.jsonPrimitive?.contentOrNull
                ?: obj["description"]?.jsonPrimitive?.contentOrNull
            // The content endpoint is called only when no inline text exists. A failed or blank
            // response leaves the excerpt empty, and the placeholder text is used instead of
            // dropping the item.
            if (excerpt.isNullOrBlank()) {
                val contentUrl = "$driveBaseUrl/items/$safeItemId/content"
                RealMicrosoftGraphHttpTransport.validateSafeMicrosoftGraphUrl(contentUrl, enforceProduction = !transport.isCustomTestTransport())
                val (contentStatus, contentBody) = transport.executeGet(contentUrl, clean)
                if (contentStatus in 200..299 && contentBody.isNotBlank()) excerpt = contentBody
            }
            val safeExcerpt = excerpt?.trim()?.ifBlank { null } ?: "Synced Microsoft 365 document: $title"
            // The excerpt is capped at 4,000 characters, and the digest below is computed over the
            // capped text.
            val truncatedExcerpt = safeExcerpt.take(4_000)
            // The digest covers id, title and capped excerpt joined by '|'; changing the web URL
            // or permissions alone leaves it unchanged.
            val sha = graphSha256("$itemId|$title|$truncatedExcerpt")
            // The citation tag keeps the id's letters and digits, takes the first 12 and
            // uppercases them: "01ab-cd!" gives "[CIT-M365-01ABCD]". An id with none falls back to
            // the 1-based index.
            GraphSyncedDocumentItem(
                externalItemId = itemId,
                title = title,
                webUrl = webUrl,
                citationTag = "[CIT-M365-${itemId.filter { it.isLetterOrDigit() }.take(12).uppercase().ifEmpty { "${index + 1}" }}]",
                contentDigestSha256 = sha,
                excerpt = truncatedExcerpt,
                allowedGroupIds = inheritedGroups.toList(),
                allowedRoles = inheritedRoles.toList(),
                allowedAccountIds = inheritedAccounts.toList(),
            )
        }
        // Success is reported even when every item was skipped, giving a count of zero.
        return GraphSyncResult(true, "SYNCED_VERIFIED_GRAPH_ITEMS", verification.connectorType, externalUri, synced, "Synchronized ${synced.size} ACL-scoped document items from Microsoft Graph.")
    }

    /**
     * Adds principals from this permission entry into the caller's sets, which accumulate across
     * all entries of one item. It returns true only for an organization-scoped sharing link.
     */
    private fun JsonObject.extractGraphPermissionPrincipals(
        groups: MutableSet<String>,
        accounts: MutableSet<String>,
        roles: MutableSet<String>,
    ): Boolean {
        (this["allowedGroupIds"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull?.trim()?.takeIf(String::isNotBlank) }?.forEach(groups::add)
        (this["allowedAccountIds"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull?.trim()?.takeIf(String::isNotBlank) }?.forEach(accounts::add)
        (this["allowedRoles"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull?.trim()?.takeIf(String::isNotBlank) }?.forEach { roles += it.uppercase() }

        val linkObject = this["link"] as? JsonObject
        val linkScope = linkObject?.get("scope")?.jsonPrimitive?.contentOrNull?.trim()?.lowercase()
        val linkType = linkObject?.get("type")?.jsonPrimitive?.contentOrNull?.trim()?.lowercase()
        // Scope and type are compared after trimming and lowercasing, so "Organization" with
        // "Edit" qualifies; a missing type also qualifies, while any other scope or type does not.
        val explicitOrganizationReadGrant = linkScope == "organization" && (linkType == null || linkType == "view" || linkType == "read" || linkType == "edit")

        // A group id is read from "group" or "siteGroup" ("id", then "groupId"). A user id is read
        // from "user" or "siteUser" ("id", then "accountId", then "email"). An "enterpriseRole" is
        // added uppercased.
        fun processIdentity(identity: JsonObject) {
            val groupObj = (identity["group"] as? JsonObject) ?: (identity["siteGroup"] as? JsonObject)
            val groupId = groupObj?.get("id")?.jsonPrimitive?.contentOrNull
                ?: groupObj?.get("groupId")?.jsonPrimitive?.contentOrNull
            if (!groupId.isNullOrBlank()) groups += groupId.trim()
            val userObj = (identity["user"] as? JsonObject) ?: (identity["siteUser"] as? JsonObject)
            val userId = userObj?.get("id")?.jsonPrimitive?.contentOrNull
                ?: userObj?.get("accountId")?.jsonPrimitive?.contentOrNull
                ?: userObj?.get("email")?.jsonPrimitive?.contentOrNull
            if (!userId.isNullOrBlank()) accounts += userId.trim()
            identity["enterpriseRole"]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf(String::isNotBlank)?.let { roles += it.uppercase() }
        }

        (this["grantedToV2"] as? JsonObject)?.let(::processIdentity)
        (this["grantedTo"] as? JsonObject)?.let(::processIdentity)
        (this["grantedToIdentitiesV2"] as? JsonArray)?.forEach { (it as? JsonObject)?.let(::processIdentity) }
        (this["grantedToIdentities"] as? JsonArray)?.forEach { (it as? JsonObject)?.let(::processIdentity) }

        // The returned flag does not depend on whether any principal was found in this entry.
        return explicitOrganizationReadGrant
    }

    /**
     * Yields the 64-character lowercase hex SHA-256 of the UTF-8 bytes.
     */
    private fun graphSha256(input: String): String =
        MessageDigest.getInstance("SHA-256").digest(input.toByteArray(StandardCharsets.UTF_8)).joinToString("") { byte -> "%02x".format(byte) }

    companion object {
        /**
         * Known aliases collapse to ONEDRIVE or SHAREPOINT; any other value is returned trimmed
         * and uppercased, and null becomes an empty string, which buildGraphDriveMetadataUrl then
         * rejects.
         */
        fun normalizeGraphConnectorType(raw: String?): String = when (raw?.trim()?.uppercase()) {
            "ONEDRIVE", "MICROSOFT_ONEDRIVE", "M365_ONEDRIVE" -> "ONEDRIVE"
            "SHAREPOINT", "MICROSOFT_SHAREPOINT", "M365_SHAREPOINT" -> "SHAREPOINT"
            else -> raw?.trim()?.uppercase().orEmpty()
        }

        /**
         * Accepted values are form-encoded with '+' turned into "%20", so "My Site" becomes
         * "My%20Site"; rejected values throw a 403 exception naming the field.
         */
        fun validateAndEncodeGraphSegment(rawSegment: String, fieldName: String): String {
            val trimmed = rawSegment.trim()
            val lower = trimmed.lowercase()
            // Rejects empty input, dot segments, any "..", slashes, backslashes, '?' and '#', and
            // percent-encoded dots, slashes or backslashes in either letter case.
            val hasUnsafeCharacters = trimmed.isEmpty() ||
                trimmed == "." ||
                trimmed == ".." ||
                trimmed.contains('/') ||
                trimmed.contains('\\') ||
                trimmed.contains("..") ||
                trimmed.contains('?') ||
                trimmed.contains('#') ||
                lower.contains("%2e") ||
                lower.contains("%2f") ||
                lower.contains("%5c")
            if (hasUnsafeCharacters) {
                throw EnterpriseRuntimeExecutionException(
                    403,
                    "UNSAFE_GRAPH_ENDPOINT_REJECTED",
                    "Microsoft Graph identifier '$fieldName' contains disallowed path or query characters.",
                )
            }
            return URLEncoder.encode(trimmed, StandardCharsets.UTF_8).replace("+", "%20")
        }

        /**
         * Maps a connector type and external reference to a drive metadata endpoint on
         * graph.microsoft.com. It throws a 400 exception for types other than SHAREPOINT and
         * ONEDRIVE.
         */
        fun buildGraphDriveMetadataUrl(connectorType: String, externalUri: String): String {
            val type = normalizeGraphConnectorType(connectorType)
            val clean = externalUri.trim()
            if (clean.startsWith("http://", ignoreCase = true) || clean.startsWith("https://", ignoreCase = true)) {
                RealMicrosoftGraphHttpTransport.validateSafeMicrosoftGraphUrl(clean, enforceProduction = false)
            }
            val resolvedUrl = when (type) {
                "SHAREPOINT" -> when {
                    // A Graph URL is passed through with "/drive" appended unless already present,
                    // e.g. ".../sites/abc/" becomes ".../sites/abc/drive".
                    clean.startsWith("https://graph.microsoft.com/", ignoreCase = true) -> {
                        val normalized = clean.trimEnd('/')
                        if (normalized.endsWith("/drive")) normalized else "$normalized/drive"
                    }
                    clean.startsWith("https://", ignoreCase = true) -> {
                        val uri = java.net.URI(clean)
                        val host = uri.host
                        val safePath = uri.path?.trimEnd('/').orEmpty()
                        if (safePath.isNotBlank() && safePath != "/") {
                            val segments = safePath.trim('/')
                                .split('/')
                                .filter { it.isNotBlank() }
                                .joinToString("/") { validateAndEncodeGraphSegment(it, "sitePath") }
                            "https://graph.microsoft.com/v1.0/sites/$host:/$segments:/drive"
                        } else {
                            "https://graph.microsoft.com/v1.0/sites/$host/drive"
                        }
                    }
                    else -> {
                        val siteRef = clean.removePrefix("sharepoint://").trim('/').ifBlank { "root" }
                        val safeSiteRef = validateAndEncodeGraphSegment(siteRef, "siteRef")
                        "https://graph.microsoft.com/v1.0/sites/$safeSiteRef/drive"
                    }
                }
                "ONEDRIVE" -> when {
                    // A OneDrive Graph URL is only stripped of trailing slashes; unlike
                    // SharePoint, nothing is appended.
                    clean.startsWith("https://graph.microsoft.com/", ignoreCase = true) -> clean.trimEnd('/')
                    clean.startsWith("https://", ignoreCase = true) -> {
                        val segments = java.net.URI(clean).path?.trim('/')?.split('/')?.filter { it.isNotBlank() }.orEmpty()
                        // A web URL with a "drives" segment uses the segment after it as drive id.
                        // Otherwise it falls back to the token owner's drive at /me/drive.
                        val driveIndex = segments.indexOf("drives")
                        if (driveIndex >= 0 && driveIndex + 1 < segments.size) {
                            "https://graph.microsoft.com/v1.0/drives/${validateAndEncodeGraphSegment(segments[driveIndex + 1], "driveId")}"
                        } else {
                            "https://graph.microsoft.com/v1.0/me/drive"
                        }
                    }
                    else -> {
                        val driveId = clean.removePrefix("onedrive://").removePrefix("drives/").trim('/').takeIf { it.isNotBlank() && it != "me" }
                        driveId?.let { "https://graph.microsoft.com/v1.0/drives/${validateAndEncodeGraphSegment(it, "driveId")}" } ?: "https://graph.microsoft.com/v1.0/me/drive"
                    }
                }
                else -> throw EnterpriseRuntimeExecutionException(
                    400,
                    "UNSUPPORTED_GRAPH_CONNECTOR_TYPE",
                    "Connector type '$connectorType' is not a Microsoft Graph SharePoint or OneDrive connector.",
                )
            }
            // The built URL is validated with production enforcement off; callers in this class
            // validate it again with their own flag before making requests.
            RealMicrosoftGraphHttpTransport.validateSafeMicrosoftGraphUrl(resolvedUrl, enforceProduction = false)
            return resolvedUrl
        }
    }
}
