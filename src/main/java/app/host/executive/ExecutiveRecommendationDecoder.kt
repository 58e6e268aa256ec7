/*
 * Turns a model's text answer into an ExecutiveRecommendationDto, or into a list of failures that
 * each carry a path. decode checks the size and trims the text, then tries a strict read of the
 * whole text and strips at most one Markdown fence. It checks bracket depth before parsing the
 * text into a JSON tree, and the declared contractVersion decides which branch runs next. Version
 * 2 trees are rewritten (roster dropped, bare numbers quoted) and each rewrite is counted before a
 * strict read; version 1 answers must already be exact JSON. When strict reading fails, diagnose
 * compares the tree with the serializer's descriptor and reports each failure code at most once
 * per path.
 */
package app.host.executive

import app.shared.contracts.http.ExecutiveRecommendationDto
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Recovers one structured recommendation from the assistant content of a provider answer.
 */
object ExecutiveRecommendationDecoder {
    /**
     * Longest provider content that is decoded at all. Provider content is exact JSON for v1 and
     * one optional full-answer Markdown fence for v2.
     */
    const val MAX_OUTPUT_CHARS: Int = 1_048_576
    /**
     * Measured by nestingDepth on the text that would be parsed; deeper text is never turned into
     * a tree.
     */
    private const val MAX_NESTING = 64
    /**
     * inspect stops entering new elements once this many failures are held, but a single object
     * can still add several more.
     */
    private const val MAX_FAILURES = 40
    private const val VERSION_KEY = "contractVersion"
    /**
     * Removed from version 2 trees before the strict read.
     */
    private const val HOST_ROSTER_KEY = "contributions"
    /**
     * Apart from encodeDefaults, which only affects writing, the settings are defaults, so
     * decoding rejects keys that are not in the contract.
     */
    private val reader = Json { encodeDefaults = true }
    /**
     * Its descriptor also drives diagnose, so the inspector and the strict read share one
     * definition.
     */
    private val serializer: KSerializer<ExecutiveRecommendationDto> =
        ExecutiveRecommendationDto.serializer()

    /**
     * Opening fence line: three backticks and an optional language tag of up to 12 letters.
     */
    private val FENCE_OPEN = Regex("```[A-Za-z]{0,12}")

    /**
     * Outcomes are checked in a fixed order: size, emptiness, depth, tree shape, then version. For
     * example, "```json\n{...v1 object...}\n```" fails the strict read because of the backticks.
     * Its body parses and declares v1, so the answer is refused with FENCE_NOT_ALLOWED.
     */
    fun decode(raw: String): ExecutiveDecodeResult {
        // The check runs before trimming, so surrounding whitespace counts toward the bound.
        if (raw.length > MAX_OUTPUT_CHARS) {
            return refused(
                ExecutiveDecodeFailureCode.OUTPUT_TOO_LARGE,
                "$",
                "exceeds the size bound",
            )
        }
        val text = raw.trim()
        if (text.isEmpty()) {
            return refused(ExecutiveDecodeFailureCode.EMPTY_OUTPUT, "$", "is empty")
        }
        // A strict read of the whole text is kept as the fallback result for version 1 answers.
        val strictV1 = strictRead(text)
        // Null unless the whole text is exactly one fence around a non-empty body.
        val unfenced = unwrapSingleFence(text)
        // Depth is measured on the same text that would be parsed, which is the fence body when
        // there is one.
        val tree = if (nestingDepth(unfenced ?: text) > MAX_NESTING) {
            // Too deep to inspect: only a strict read that already succeeded is accepted.
            strictV1?.let { return ExecutiveDecodeResult(candidate = it) }
            return refused(
                ExecutiveDecodeFailureCode.NESTING_TOO_DEEP,
                "$",
                "nests deeper than $MAX_NESTING levels",
            )
        } else {
            // A parser fault on bad input becomes null here; it never changes the strict result above.
            try {
                reader.parseToJsonElement(unfenced ?: text)
            } catch (_: SerializationException) {
                null
            } catch (_: IllegalArgumentException) {
                null
            }
        }
        // A null tree means the text did not parse; a non-null tree here is an array or a
        // primitive.
        if (tree !is JsonObject) {
            // A successful strict read of the whole text still takes precedence over this shape
            // failure.
            strictV1?.let { return ExecutiveDecodeResult(candidate = it) }
            return refused(
                code = if (tree == null) ExecutiveDecodeFailureCode.NOT_JSON else
                    ExecutiveDecodeFailureCode.NOT_A_JSON_OBJECT,
                path = "$",
                detail = if (tree == null) "is not one JSON value" else "is not one JSON object",
            )
        }
        // Null when the key is absent or its value is not a JSON string.
        val version = declaredVersion(tree)
        // This branch comes before the strict fallback, so a version 2 answer is always
        // normalized, even one that already reads strictly.
        if (version == "executive-recommendation-v2") {
            return readVersionTwo(tree, fenced = unfenced != null)
        }
        // Any other version, or none, returns the strict result unchanged apart from the filled-in
        // default version.
        strictV1?.let {
            return ExecutiveDecodeResult(
                candidate = withHistoricalVersion(it, tree),
            )
        }
        // A non-null unfenced means a fenced answer that did not declare version 2, so the fence
        // alone refuses it.
        if (unfenced != null) {
            // The wording depends on the version: a missing version, a non-string version or v1
            // gets the version 1 message.
            return refused(
                ExecutiveDecodeFailureCode.FENCE_NOT_ALLOWED,
                "$",
                if (version != null && version != "executive-recommendation-v1") {
                    "is inside a Markdown fence, which only version 2 allows"
                } else {
                    "is a version 1 answer inside a Markdown fence, which version 1 does not allow"
                },
            )
        }
        // Only unfenced answers that are not version 2 and fail the strict read reach the
        // descriptor inspection.
        return ExecutiveDecodeResult(failures = explain(tree))
    }

    /**
     * Keeps the strict result of a version 1 answer, filling in the historical version when the
     * answer omits the key.
     */
    private fun withHistoricalVersion(
        candidate: ExecutiveRecommendationDto,
        tree: JsonObject,
    ): ExecutiveRecommendationDto =
        if (tree.containsKey(VERSION_KEY)) candidate else {
            candidate.copy(contractVersion = "executive-recommendation-v1")
        }

    /**
     * Reads a version 2 answer: drops the host-owned roster, writes bare numbers as text, records
     * each normalization, then reads the result with the strict contract type.
     */
    private fun readVersionTwo(tree: JsonObject, fenced: Boolean): ExecutiveDecodeResult {
        // Keyed by code and path, with insertion order kept; repeated hits on the same pair raise
        // its count.
        val noted = LinkedHashMap<Pair<ExecutiveDecodeNormalizationCode, String>, Int>()
        // Recorded before any other rewrite, so the fence removal is listed first.
        if (fenced) noted.record(ExecutiveDecodeNormalizationCode.FENCE_REMOVED, "$")
        val transformed = normalizeVersionTwo(tree) { code, path -> noted.record(code, path) }
        val normalizations = noted.map { (key, count) ->
            ExecutiveDecodeNormalization(code = key.first, path = key.second, count = count)
        }
        // The strict reader and its exact-path inspector are the model-answer authorities.
        val candidate = strictRead(transformed.toString())
        return if (candidate != null) {
            ExecutiveDecodeResult(candidate = candidate, normalizations = normalizations)
        } else {
            // Normalizations are reported even when the answer is refused.
            ExecutiveDecodeResult(
                failures = explain(transformed),
                normalizations = normalizations,
            )
        }
    }

    /**
     * Only calculations[].statedResult and calculations[].inputs[].value are rewritten, and
     * entries that are not objects pass through unchanged. Paths use "[]" without an index, so
     * three quoted inputs become one normalization with count 3.
     */
    private fun normalizeVersionTwo(
        tree: JsonObject,
        note: (ExecutiveDecodeNormalizationCode, String) -> Unit,
    ): JsonObject {
        val fields = tree.toMutableMap()
        val roster = fields.remove(HOST_ROSTER_KEY)
        // && binds tighter than ||. The roster is always removed, but the removal is noted only
        // for a non-array value (JsonNull included) or a non-empty array. An absent key or []
        // produces no note.
        if (roster != null && roster !is JsonArray || (roster as? JsonArray)?.isEmpty() == false) {
            note(ExecutiveDecodeNormalizationCode.HOST_OWNED_FIELD_IGNORED, "$.$HOST_ROSTER_KEY")
        }
        (fields["calculations"] as? JsonArray)?.let { calculations ->
            fields["calculations"] = JsonArray(
                calculations.map { calculation ->
                    if (calculation !is JsonObject) return@map calculation
                    // Copied so the object's other keys keep their values and order.
                    val calculationFields = calculation.toMutableMap()
                    // Runs for any present value, including JsonNull, which numberAsText returns
                    // unchanged.
                    calculationFields["statedResult"]?.let { value ->
                        calculationFields["statedResult"] =
                            numberAsText(value, "$.calculations[].statedResult", note)
                    }
                    (calculationFields["inputs"] as? JsonArray)?.let { inputs ->
                        calculationFields["inputs"] = JsonArray(
                            inputs.map { input ->
                                if (input !is JsonObject || input["value"] == null) return@map input
                                // Map plus replaces "value" and keeps the input's other keys.
                                JsonObject(
                                    input + mapOf(
                                        "value" to numberAsText(
                                            input.getValue("value"),
                                            "$.calculations[].inputs[].value",
                                            note,
                                        ),
                                    ),
                                )
                            },
                        )
                    }
                    JsonObject(calculationFields)
                },
            )
        }
        return JsonObject(fields)
    }

    /**
     * Rewrites one unquoted plain decimal number as text. Values in any other representation remain
     * untouched for strict parsing, and no value is given an arithmetic meaning here.
     */
    private fun numberAsText(
        element: JsonElement,
        path: String,
        note: (ExecutiveDecodeNormalizationCode, String) -> Unit,
    ): JsonElement {
        // Arrays and objects are returned as they are.
        val primitive = element as? JsonPrimitive ?: return element
        // Example: unquoted 12.50 becomes the text "12.50" with its exact digits. 1e3 and unquoted
        // true do not match and stay as they are.
        if (primitive !is JsonNull && !primitive.isString &&
            PLAIN_DECIMAL.matches(primitive.content)
        ) {
            note(ExecutiveDecodeNormalizationCode.NUMBER_WRITTEN_AS_TEXT, path)
            return JsonPrimitive(primitive.content)
        }
        return element
    }

    /**
     * Optional leading minus, digits, and an optional fraction; no exponent, plus sign or bare
     * trailing point.
     */
    private val PLAIN_DECIMAL = Regex("-?[0-9]+(?:\\.[0-9]+)?")

    /**
     * Either exception becomes null, so callers only see success or absence.
     */
    private fun strictRead(text: String): ExecutiveRecommendationDto? = try {
        reader.decodeFromString(serializer, text)
    } catch (_: SerializationException) {
        null
    } catch (_: IllegalArgumentException) {
        null
    }

    /**
     * A present non-string version is treated as version 1 so its type error points at that key.
     */
    private fun declaredVersion(root: JsonObject): String? =
        (root[VERSION_KEY] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Removes exactly one full-answer Markdown fence. Returns null when the text is not wrapped in
     * one, when the body holds another fence, or when the body is empty.
     */
    private fun unwrapSingleFence(text: String): String? {
        // Both ends must be fences after trimming; text that is only "```" fails at the newline
        // check below.
        if (!text.startsWith("```") || !text.endsWith("```")) return null
        val header = text.indexOf('\n')
        // The whole first line must be the opening fence: "```json" passes, while "```json5" fails
        // because the tag allows letters only.
        if (header < 0 || !FENCE_OPEN.matches(text.substring(0, header).trim())) return null
        // The body runs from after the first line up to the closing backticks.
        val body = text.substring(header + 1, text.length - "```".length)
        // Any further fence inside the body means the text is not treated as one full-answer
        // fence.
        if (body.contains("```")) return null
        // A blank body such as "```\n```" yields null, so decode parses the fenced text as it is.
        return body.trim().ifEmpty { null }
    }

    /**
     * Deepest bracket nesting, ignoring brackets inside JSON strings.
     */
    private fun nestingDepth(text: String): Int {
        // Example: {"a":[1,{"b":"]"}]} gives 3, because the "]" inside a string is skipped.
        var depth = 0
        var maxDepth = 0
        var inside = false
        var escaped = false
        for (character in text) {
            if (inside) {
                when {
                    // The character after a backslash is consumed, so an escaped quote does not
                    // end the string.
                    escaped -> escaped = false
                    character == '\\' -> escaped = true
                    character == '"' -> inside = false
                }
                continue
            }
            when (character) {
                '"' -> inside = true
                '{', '[' -> {
                    depth += 1
                    if (depth > maxDepth) maxDepth = depth
                }
                '}', ']' -> depth -= 1
                else -> Unit
            }
        }
        return maxDepth
    }

    private fun refused(code: ExecutiveDecodeFailureCode, path: String, detail: String) =
        ExecutiveDecodeResult(failures = listOf(ExecutiveDecodeFailure(code, path, detail)))

    /**
     * Called once strict parsing has failed; falls back to a generic failure when the inspector
     * finds none.
     */
    private fun explain(tree: JsonElement): List<ExecutiveDecodeFailure> =
        diagnose(tree).ifEmpty {
            // This fallback only appears when the inspector records nothing, and it is reported at
            // the root.
            listOf(
                ExecutiveDecodeFailure(
                    ExecutiveDecodeFailureCode.INVALID_STRUCTURE,
                    "$",
                    "does not match the contract",
                ),
            )
        }

    /**
     * Walks the exact generated-contract descriptor, not a copied list of keys.
     */
    internal fun diagnose(tree: JsonElement): List<ExecutiveDecodeFailure> {
        // Keyed by code and path, so five bad items in one list, which share the "[]" path, give
        // one failure; the first detail is kept.
        val failures = LinkedHashMap<Pair<ExecutiveDecodeFailureCode, String>, ExecutiveDecodeFailure>()
        inspect(serializer.descriptor, tree, "$", failures)
        return failures.values.toList()
    }

    private fun inspect(
        descriptor: SerialDescriptor,
        element: JsonElement,
        path: String,
        failures: MutableMap<Pair<ExecutiveDecodeFailureCode, String>, ExecutiveDecodeFailure>,
    ) {
        if (failures.size >= MAX_FAILURES) return
        // Null is decided before kind, so any nullable descriptor accepts it.
        if (element is JsonNull) {
            if (!descriptor.isNullable) inspectWrongType(path, descriptor, element, failures)
            return
        }
        when (descriptor.kind) {
            PrimitiveKind.STRING -> if (element !is JsonPrimitive || !element.isString) {
                inspectWrongType(path, descriptor, element, failures)
            }
            // The content must look like a whole number; toIntOrNull then checks the range, so
            // 3000000000 gives INVALID_VALUE rather than WRONG_TYPE.
            PrimitiveKind.INT -> when {
                element is JsonPrimitive && WHOLE_NUMBER.matches(element.content) ->
                    if (element.content.toIntOrNull() == null) {
                        inspectAdd(
                            failures,
                            ExecutiveDecodeFailureCode.INVALID_VALUE,
                            path,
                            "the whole number is outside the supported range",
                        )
                    }
                else -> inspectWrongType(path, descriptor, element, failures)
            }
            // Only unquoted true or false passes; the text "true" is a wrong type.
            PrimitiveKind.BOOLEAN -> if (
                element !is JsonPrimitive || element.isString ||
                (element.content != "true" && element.content != "false")
            ) {
                inspectWrongType(path, descriptor, element, failures)
            }
            SerialKind.ENUM -> {
                if (element !is JsonPrimitive || !element.isString) {
                    inspectWrongType(path, descriptor, element, failures)
                } else {
                    // Compared with the descriptor's serial names, which are the spellings the
                    // strict reader accepts.
                    val names = (0 until descriptor.elementsCount).map(descriptor::getElementName)
                    if (names.none { it == element.content }) {
                        inspectAdd(
                            failures,
                            ExecutiveDecodeFailureCode.INVALID_VALUE,
                            path,
                            "expected ${expected(descriptor)}",
                        )
                    }
                }
            }
            StructureKind.LIST -> if (element !is JsonArray) {
                inspectWrongType(path, descriptor, element, failures)
            } else {
                element.forEach { child ->
                    inspect(descriptor.getElementDescriptor(0), child, "$path[]", failures)
                }
            }
            StructureKind.MAP -> if (element !is JsonObject) {
                inspectWrongType(path, descriptor, element, failures)
            } else {
                element.values.forEach { child ->
                    inspect(descriptor.getElementDescriptor(1), child, "$path{}", failures)
                }
            }
            StructureKind.CLASS -> {
                if (element !is JsonObject) {
                    inspectWrongType(path, descriptor, element, failures)
                } else {
                    // Maps each contract key name to its element index.
                    val children = (0 until descriptor.elementsCount)
                        .associateBy(descriptor::getElementName)
                    // Reported once at the object's own path, however many extra keys there are.
                    if (element.keys.any { it !in children }) {
                        inspectAdd(
                            failures,
                            ExecutiveDecodeFailureCode.UNKNOWN_KEY,
                            path,
                            "contains a key outside the contract",
                        )
                    }
                    children.forEach { (name, index) ->
                        val child = element[name]
                        if (child == null) {
                            // Optional elements may be absent; only required ones produce
                            // MISSING_KEY at the child path.
                            if (!descriptor.isElementOptional(index)) {
                                inspectAdd(
                                    failures,
                                    ExecutiveDecodeFailureCode.MISSING_KEY,
                                    "$path.$name",
                                    "required key is absent",
                                )
                            }
                        } else {
                            inspect(descriptor.getElementDescriptor(index), child, "$path.$name", failures)
                        }
                    }
                }
            }
            else -> Unit
        }
    }

    /**
     * The enum names are enumerated from the contract descriptor, not duplicated here.
     */
    private fun expected(descriptor: SerialDescriptor): String {
        // The same suffix is appended to every kind's wording.
        val nullable = if (descriptor.isNullable) " or null" else ""
        return when (descriptor.kind) {
            PrimitiveKind.STRING -> "text$nullable"
            PrimitiveKind.INT -> "a whole number$nullable"
            PrimitiveKind.BOOLEAN -> "true or false$nullable"
            SerialKind.ENUM ->
                "one of ${(0 until descriptor.elementsCount).joinToString(", ", transform = descriptor::getElementName)}$nullable"
            StructureKind.LIST -> "a list$nullable"
            StructureKind.MAP -> "an object of text values$nullable"
            else -> "an object$nullable"
        }
    }

    /**
     * Describes the JSON shape that was found, for use in wrong-type messages.
     */
    private fun found(element: JsonElement): String = when (element) {
        JsonNull -> "null"
        is JsonPrimitive -> when {
            element.isString -> "text"
            // Because strings were handled first, this only matches unquoted literals.
            element.content == "true" || element.content == "false" -> "true or false"
            WHOLE_NUMBER.matches(element.content) -> "a whole number"
            // Exponent forms such as 2.5e3 are called decimals here.
            JSON_NUMBER.matches(element.content) -> "a decimal number"
            else -> "a value that is not valid JSON"
        }
        is JsonArray -> "a list"
        is JsonObject -> "an object"
    }

    private fun MutableMap<Pair<ExecutiveDecodeNormalizationCode, String>, Int>
        .record(code: ExecutiveDecodeNormalizationCode, path: String) {
        // The first occurrence of a pair stores 1, and each later one adds 1.
        merge(code to path, 1, Int::plus)
    }

    private fun inspectAdd(
        failures: MutableMap<Pair<ExecutiveDecodeFailureCode, String>, ExecutiveDecodeFailure>,
        code: ExecutiveDecodeFailureCode,
        at: String,
        detail: String,
    ) {
        // putIfAbsent keeps the first detail for a given code and path.
        failures.putIfAbsent(code to at, ExecutiveDecodeFailure(code, at, detail))
    }

    private fun inspectWrongType(
        path: String,
        descriptor: SerialDescriptor,
        element: JsonElement,
        failures: MutableMap<Pair<ExecutiveDecodeFailureCode, String>, ExecutiveDecodeFailure>,
    ) {
        inspectAdd(
            failures,
            ExecutiveDecodeFailureCode.WRONG_TYPE,
            path,
            "expected ${expected(descriptor)}, found ${found(element)}",
        )
    }

    /**
     * Shared by the INT check and found; it matches whatever text an element holds, quoted or not.
     */
    private val WHOLE_NUMBER = Regex("-?[0-9]+")
    /**
     * Wider than PLAIN_DECIMAL: it adds an optional exponent and is used only to describe what was
     * found.
     */
    private val JSON_NUMBER = Regex("-?[0-9]+(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?")
}
