package app.host.account

import app.host.security.InMemoryCredentialStore
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * A control plane on a free local port for the account tests: [answer] is given each request and
 * its body, records what it needs, and returns the status and JSON answer (a 204 sends no body).
 */
internal fun recordingControlPlane(answer: (HttpExchange, String) -> Pair<Int, String>): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Context "/" matches every path, so each request reaches answer whatever route the host
        // mapped it to.
        createContext("/") { exchange ->
            val (status, body) = answer(exchange, exchange.requestBody.readBytes().decodeToString())
            exchange.responseHeaders.add("Content-Type", "application/json")
            // In this API a length of -1 means no body, and 0 would mean a chunked body, so a 204
            // must pass -1.
            exchange.sendResponseHeaders(status, if (status == 204) -1 else body.toByteArray().size.toLong())
            if (status != 204) exchange.responseBody.use { it.write(body.toByteArray()) }
            // Closing ends the exchange even when no body stream was opened, as on a 204.
            exchange.close()
        }
        // Port 0 takes a free port; callers read the bound one from address.port.
        start()
    }

/** Stores the session the coordinator keeps for Alice (account acct-1, workspace ws-1, device dev-1) once she is signed in. */
internal fun InMemoryCredentialStore.storeSignedInAlice() = mapOf(
    "colter-account-access" to "access-1", "colter-account-refresh" to "refresh-1", "colter-account-id-token" to "id-1",
    "colter-account-id" to "acct-1", "colter-account-display-name" to "Alice", "colter-account-personal-workspace-id" to "ws-1",
    "colter-account-expiry" to "1", "colter-account-session-family" to "fam-1", "colter-account-device-id" to "dev-1",
).forEach { (id, secret) -> store(id, secret) }
