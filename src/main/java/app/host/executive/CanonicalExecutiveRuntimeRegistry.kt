/*
 * Resolves executive runtime definitions by id from a swappable primary port, with overrides
 * layered on top. Overrides come from ServiceLoader providers, loaded once when the object first
 * initialises, and from register calls. An override wins over a primary definition with the same
 * id. compose swaps the port, while resetToCatalogueDefaults restores the catalogue port and drops
 * every override.
 */
package app.host.executive

import java.util.LinkedHashSet
import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap

/**
 * Composition root — optional [ServiceLoader] provider overrides.
 * Definitions from providers found via [ServiceLoader] override the primary port's definitions by id.
 */
object CanonicalExecutiveRuntimeRegistry {

    /**
     * Volatile so that a port set by compose is seen by readers on other threads.
     */
    @Volatile
    private var primaryPort: CanonicalExecutiveDefinitionPort = CatalogueCanonicalExecutiveDefinitionPort
    private val overridesById = ConcurrentHashMap<String, CanonicalExecutiveRuntimeDefinition>()

    init {
        // A later provider definition with the same id replaces an earlier one.
        ServiceLoader.load(CanonicalExecutiveDefinitionPort::class.java).forEach { port ->
            port.definitions().forEach { def -> overridesById[def.manifest.id] = def }
        }
    }

    fun compose(port: CanonicalExecutiveDefinitionPort) {
        primaryPort = port
    }

    fun register(definition: CanonicalExecutiveRuntimeDefinition) {
        overridesById[definition.manifest.id] = definition
    }

    fun resetToCatalogueDefaults() {
        primaryPort = CatalogueCanonicalExecutiveDefinitionPort
        overridesById.clear()
        // Does NOT reload ServiceLoader providers.
    }

    fun definition(executiveId: String): CanonicalExecutiveRuntimeDefinition? {
        // Only the input is trimmed and lowercased, while stored ids are compared as they are; for
        // example, " Axiom " finds the id "axiom".
        val key = executiveId.trim().lowercase()
        overridesById[key]?.let { return it }
        // Returns the first primary definition with a matching id, or null if there is none.
        return primaryPort.definitions().firstOrNull { it.manifest.id == key }
    }

    fun defaultModelId(executiveId: String): String? =
        definition(executiveId)?.manifest?.modelPolicy?.defaultModelId

    val definitions: List<CanonicalExecutiveRuntimeDefinition>
        get() {
            val base = primaryPort.definitions()
            if (overridesById.isEmpty()) return base
            val seen = LinkedHashSet<String>()
            // Keeps the base order and replaces each entry that has an override. Overrides with
            // new ids are appended after; for example, base [a,b] with overrides {b',c} gives
            // [a,b',c].
            val merged = base.map { def ->
                seen.add(def.manifest.id)
                overridesById[def.manifest.id] ?: def
            }
            return merged + overridesById.values.filter { it.manifest.id !in seen }
        }
}
