/*
 * Declares adopt, which takes local, account and cloud tenant ids, and a sign-out unadopt hook.
 */
package app.host.account

internal interface LocalWorkspaceAdopter {
    fun adopt(localTenantId: String, accountId: String, cloudTenantId: String): AdoptionResult

    fun unadoptOnSignOut()
}
