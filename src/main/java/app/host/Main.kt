package app.host

import app.host.persistence.Database
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationStopped
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import java.io.File

/**
 * Starts the local host: opens the SQLite store under APP_DATA_DIR (migrations run inside
 * Database.open) and serves HTTP on HOST_PORT until the process is stopped.
 */
fun main() {
    val dataDir = File(
        System.getenv("APP_DATA_DIR")?.trim()?.takeIf { it.isNotEmpty() }
            ?: File(System.getProperty("user.home"), "Library/Application Support/Colter").absolutePath,
    )
    dataDir.mkdirs()
    val database = Database.open(File(dataDir, "colter.db").absolutePath)
    val port = System.getenv("HOST_PORT")?.trim()?.toIntOrNull() ?: 8790
    embeddedServer(Netty, port = port) {
        monitor.subscribe(ApplicationStopped) { database.close() }
        module()
    }.start(wait = true)
}

/** The one place that installs the program's plugins and routes; tests run the same module. */
fun Application.module() {
    install(ContentNegotiation) { json() }
}
