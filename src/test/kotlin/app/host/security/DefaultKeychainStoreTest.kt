package app.host.security

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class DefaultKeychainStoreTest {
    @Test
    fun `a group read through the keychain helper is taken only as the ids before the first missing one`() {
        var answer = """{"values":{"a":"A"},"missingProviderId":"b"}"""
        val sent = mutableListOf<String>()
        val store = DefaultKeychainStore(
            { command, _ -> sent += command.drop(2).joinToString(" "); CredentialCommandResult(0, answer) },
            File("stubs/keychain-helper").absolutePath,
            "production",
        )
        assertTrue(store.supportsCredentialGroups)
        // The helper reports "b" as missing, so only "a" is returned.
        assertEquals(mapOf("a" to "A"), store.retrieveRequiredGroup(listOf("a", "b", "c")))
        // A probe precedes the group read, and all ids go in one JSON array.
        assertEquals(listOf("probe", """retrieve-group ["a","b","c"]"""), sent)
        // An answer holding an id after the missing one is refused.
        answer = """{"values":{"a":"A","c":"C"},"missingProviderId":"b"}"""
        assertFailsWith<SecureCredentialStoreException> { store.retrieveRequiredGroup(listOf("a", "b", "c")) }
    }
}
