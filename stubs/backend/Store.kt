package stubs.backend

// Stand-in for the backend's Postgres tables as PostgREST exposes them: rows kept in memory,
// filtered, ordered, embedded and written the way the player's requests ask for.

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** A write refused by a unique key (PostgREST answers 409). */
class Conflict(message: String) : Exception(message)

/** The text of a scalar cell, or null for a missing or null cell. */
fun JsonObject.text(col: String): String? = (this[col] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

/** One PostgREST filter such as `eq.5`, `in.(a,b)` or `is.null`, applied to a row's column. */
fun matches(row: JsonObject, col: String, expr: String): Boolean {
    val value = expr.substringAfter('.')
    val cell = row.text(col)
    return when (expr.substringBefore('.')) {
        "eq" -> cell == value
        "in" -> cell in value.removeSurrounding("(", ")").split(',').map { it.trim().removeSurrounding("\"") }
        "is" -> if (value == "null") cell == null else cell == value
        else -> throw IllegalArgumentException("unsupported filter $col=$expr")
    }
}

/** PostgreSQL order: numbers by value, text by code point, nulls after everything. */
private fun compareCells(a: JsonElement?, b: JsonElement?): Int {
    val x = (a as? JsonPrimitive)?.takeUnless { it is JsonNull }
    val y = (b as? JsonPrimitive)?.takeUnless { it is JsonNull }
    if (x == null || y == null) return compareValues(x == null, y == null)
    val dx = x.content.toDoubleOrNull()
    val dy = y.content.toDoubleOrNull()
    return if (!x.isString && !y.isString && dx != null && dy != null) dx.compareTo(dy) else x.content.compareTo(y.content)
}

/** Splits on commas outside parentheses: `*,asset:media_assets(id,name)`. */
private fun splitTop(s: String): List<String> {
    val out = mutableListOf<String>()
    var depth = 0
    var start = 0
    s.forEachIndexed { i, c ->
        when (c) {
            '(' -> depth++
            ')' -> depth--
            ',' -> if (depth == 0) { out += s.substring(start, i); start = i + 1 }
        }
    }
    return out + s.substring(start)
}

class Store(seed: JsonObject) {
    private val tables = seed.mapValues { (_, rows) -> rows.jsonArray.map { it.jsonObject }.toMutableList() }.toMutableMap()

    /** Called after every row written: table, INSERT or UPDATE, the new row and the old one. */
    var onChange: (table: String, type: String, record: JsonObject, old: JsonObject?) -> Unit = { _, _, _, _ -> }

    private fun table(name: String) = tables.getOrPut(name) { mutableListOf() }

    @Synchronized
    fun rows(name: String): List<JsonObject> = table(name).toList()

    /** GET: filters (column to `op.value`), then `order`, `limit` and the `select` projection. */
    @Synchronized
    fun select(name: String, filters: List<Pair<String, String>>, select: String?, order: String?, limit: Int?): List<JsonObject> {
        var rows = table(name).filter { row -> filters.all { (col, expr) -> matches(row, col, expr) } }
        order?.split(',')?.reversed()?.forEach { term ->
            val parts = term.split('.')
            val cmp = Comparator<JsonObject> { a, b -> compareCells(a[parts[0]], b[parts[0]]) }
            rows = rows.sortedWith(if (parts.getOrNull(1) == "desc") cmp.reversed() else cmp)
        }
        if (limit != null) rows = rows.take(limit)
        return rows.map { project(it, select ?: "*") }
    }

    /** `*`, plain columns and `alias:table(cols)`, embedding the row that `<alias>_id` points at. */
    private fun project(row: JsonObject, select: String): JsonObject {
        val out = linkedMapOf<String, JsonElement>()
        for (item in splitTop(select).map { it.trim() }) {
            when {
                item == "*" -> out.putAll(row)
                '(' in item -> {
                    val head = item.substringBefore('(')
                    val alias = head.substringBefore(':')
                    val target = head.substringAfter(':')
                    val key = row.text("${alias}_id")
                    val linked = table(target).firstOrNull { key != null && it.text("id") == key }
                    out[alias] = linked?.let { project(it, item.substringAfter('(').removeSuffix(")")) } ?: JsonNull
                }
                else -> out[item] = row[item] ?: JsonNull
            }
        }
        return JsonObject(out)
    }

    /**
     * POST: new rows get an id and created_at when they lack them. With a resolution
     * (`merge-duplicates` or `ignore-duplicates`) a row matching on the conflict columns is
     * merged or skipped; otherwise any clash on a unique key is a [Conflict].
     */
    @Synchronized
    fun insert(name: String, rows: List<JsonObject>, onConflict: List<String>, resolution: String?): List<JsonObject> {
        val t = table(name)
        val written = mutableListOf<JsonObject>()
        for (input in rows) {
            val existing = t.indexOfFirst { old -> onConflict.all { old.text(it) != null && old.text(it) == input.text(it) } }
            if (resolution != null && existing >= 0) {
                if (resolution == "merge-duplicates") written += replace(name, existing, JsonObject(t[existing] + input))
                continue
            }
            val row = JsonObject(
                mapOf("id" to JsonPrimitive(UUID.randomUUID().toString()), "created_at" to JsonPrimitive(Instant.now().toString())) + input,
            )
            for (key in listOf(listOf("id"), onConflict) + UNIQUE[name].orEmpty()) {
                if (t.any { old -> key.all { old.text(it) != null && old.text(it) == row.text(it) } }) {
                    throw Conflict("duplicate key value violates unique constraint on $name($key)")
                }
            }
            t += row
            written += row
            onChange(name, "INSERT", row, null)
        }
        return written
    }

    /** PATCH: merges the body into every row the filters match. */
    @Synchronized
    fun update(name: String, filters: List<Pair<String, String>>, patch: JsonObject): List<JsonObject> {
        val t = table(name)
        return t.indices.filter { i -> filters.all { (col, expr) -> matches(t[i], col, expr) } }
            .map { i -> replace(name, i, JsonObject(t[i] + patch)) }
    }

    private fun replace(name: String, index: Int, row: JsonObject): JsonObject {
        val old = table(name)[index]
        table(name)[index] = row
        onChange(name, "UPDATE", row, old)
        return row
    }

    private companion object {
        /** Unique keys besides id. */
        val UNIQUE = mapOf(
            "screens" to listOf(listOf("device_id"), listOf("pairing_code")),
            "screen_tv_states" to listOf(listOf("device_id")),
            "screen_heartbeats" to listOf(listOf("device_id")),
            "alert_read_receipts" to listOf(listOf("alert_id", "screen_id")),
            "playlist_read_receipts" to listOf(listOf("playlist_id", "screen_id", "cycle_number")),
        )
    }
}
