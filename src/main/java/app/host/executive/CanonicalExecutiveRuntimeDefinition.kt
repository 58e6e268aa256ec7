/*
 * Bundles an executive's manifest, charter and authority policy into one definition; the registry
 * keys it by the manifest id.
 */
package app.host.executive

import app.shared.domain.AuthorityPolicy
import app.shared.domain.ExecutiveCharter
import app.shared.domain.ExecutiveManifest

data class CanonicalExecutiveRuntimeDefinition(
    val manifest: ExecutiveManifest,
    val charter: ExecutiveCharter,
    val authorityPolicy: AuthorityPolicy,
)
