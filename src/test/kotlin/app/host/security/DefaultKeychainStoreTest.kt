package app.host.security

import java.io.File
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DefaultKeychainStoreTest {
    @Test
    fun `secrets and groups stored through the keychain helper come back and go away`() {
        val store = DefaultKeychainStore(
            CredentialCommandRunner(::runCredentialCommand),
            File("stubs/keychain-helper").absolutePath,
            "production",
        )
        assertTrue(store.isAvailable && store.supportsCredentialGroups)
        val id = "test-${UUID.randomUUID()}"
        val ref = store.store(id, "line one\nline two \u2713")
        assertEquals("line one\nline two \u2713", store.retrieve(ref))
        store.remove(ref)
        assertNull(store.retrieve(ref))

        store.storeGroup(mapOf("$id-a" to "A", "$id-b" to "B"))
        assertEquals(mapOf("$id-a" to "A"), store.retrieveRequiredGroup(listOf("$id-a", "$id-missing", "$id-b")))
        store.removeGroup(listOf("$id-a", "$id-b"))
        assertNull(store.retrieveByProviderId("$id-b"))
    }
}
