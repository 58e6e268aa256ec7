package app.host

import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.testApplication
import kotlin.test.Test
import kotlin.test.assertEquals

class ModuleTest {
    @Test
    fun `the module serves HTTP and answers an unknown path with 404`() = testApplication {
        application { module() }
        assertEquals(HttpStatusCode.NotFound, client.get("/nothing-here").status)
    }
}
