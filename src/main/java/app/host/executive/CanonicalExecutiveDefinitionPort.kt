/*
 * Contract for any source that supplies a list of executive runtime definitions.
 */
package app.host.executive

interface CanonicalExecutiveDefinitionPort {
    fun definitions(): List<CanonicalExecutiveRuntimeDefinition>
}
