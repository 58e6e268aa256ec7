/*
 * The three outcomes of an adoption attempt; only a new adoption also carries a backup identifier.
 */
package app.host.account

sealed interface AdoptionResult {
    data class Adopted(val mapping: LocalTenantMap, val backupId: String) : AdoptionResult
    data class AlreadyAdopted(val mapping: LocalTenantMap) : AdoptionResult
    data class Conflict(val existing: LocalTenantMap) : AdoptionResult
}
