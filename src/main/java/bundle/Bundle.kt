/*
 * Parses a length-prefixed bundle stream and loads it into the local store. BundleReader turns
 * each element into BundleMetadata, a NamedQueryElement, a BundleDocument or, for anything else,
 * its raw JSONObject, and counts bytes as it goes. BundleLoader takes the elements one at a time
 * with their byte sizes, buffers documents and named queries, and writes them all to the
 * LocalStore in one persistence task when applyChanges is called.
 */
package bundle

import app.Timestamp
import core.QueryData
import firestore.BundleElement
import java.io.DataInputStream
import java.io.InputStream
import java.time.Instant
import local.LocalStore
import org.json.JSONArray
import org.json.JSONObject

class BundleMetadata(val id: String, val createTime: Timestamp, val totalDocuments: Int, val totalBytes: Long)

class NamedQueryElement(val name: String, val bundledQuery: BundledQuery) {
    class BundledQuery(val target: QueryData, val limitType: String)
}

class BundleDocument(val key: String, val data: Map<String, Any?>)

/** Reads a bundle's elements: each a decimal byte count followed by that many bytes of JSON. */
class BundleReader(val input: InputStream) {
    var metadata: BundleMetadata? = null
    var bytesRead = 0L

    fun readNext(): Any? {
        val length = StringBuilder()
        // Reads digits up to the opening brace, which is consumed here and so is put back as
        // json[0]. An end of stream before any digit means there are no more elements; an end
        // inside a prefix fails the digit check.
        while (true) {
            val c = input.read()
            if (c == -1 && length.isEmpty()) return null
            if (c == '{'.code) break
            require(c in '0'.code..'9'.code) { "Expected a length before each bundle element" }
            length.append(c.toChar())
        }
        // The prefix counts the whole element, brace included: "12{...}" makes a 12-byte array,
        // readFully fills the other 11 or throws if the stream ends, and bytesRead grows by 2 + 12
        // = 14.
        val json = ByteArray(length.toString().toInt())
        json[0] = '{'.code.toByte()
        DataInputStream(input).readFully(json, 1, json.size - 1)
        bytesRead += length.length + json.size
        return element(JSONObject(String(json, Charsets.UTF_8)))
    }

    fun abort(reason: String) = input.close()

    private fun element(json: JSONObject): Any = when {
        json.has("metadata") -> json.getJSONObject("metadata").let {
            BundleMetadata(it.getString("id"), timestamp(it.getString("createTime")), it.getInt("totalDocuments"), it.getLong("totalBytes"))
        }
        json.has("namedQuery") -> json.getJSONObject("namedQuery").let { NamedQueryElement(it.getString("name"), bundledQuery(it.getJSONObject("bundledQuery"))) }
        // A document's key is its name after "/documents/", e.g. .../documents/rooms/a gives
        // rooms/a.
        json.has("document") -> json.getJSONObject("document").let {
            BundleDocument(it.getString("name").substringAfter("/documents/"), fields(it.optJSONObject("fields")))
        }
        else -> json // documentMetadata: nothing of it is loaded
    }

    private fun bundledQuery(json: JSONObject): NamedQueryElement.BundledQuery {
        val query = json.getJSONObject("structuredQuery")
        val from = query.getJSONArray("from").getJSONObject(0)
        // allDescendants marks a collection group: the path stays the parent and the collection id
        // becomes the group.
        val group = from.optBoolean("allDescendants")
        val parent = json.getString("parent").substringAfter("/documents").trimStart('/')
        // Empty parts are dropped, so parent "" and collectionId rooms give rooms.
        val path = if (group) parent else listOf(parent, from.getString("collectionId")).filter { it.isNotEmpty() }.joinToString("/")
        val target = QueryData(
            path,
            if (group) from.getString("collectionId") else null,
            plain(query.opt("where")),
            plain(query.opt("orderBy")),
            (query.opt("limit") as Number?)?.toLong(),
            plain(query.opt("startAt")),
            plain(query.opt("endAt")),
        )
        return NamedQueryElement.BundledQuery(target, json.optString("limitType", "FIRST"))
    }

    private fun timestamp(text: String) = Timestamp(Instant.parse(text))

    private fun plain(json: Any?): Any? = when (json) {
        is JSONObject -> json.keys().asSequence().associateWith { plain(json.get(it)) }
        is JSONArray -> List(json.length()) { plain(json.get(it)) }
        JSONObject.NULL -> null
        else -> json
    }

    private fun fields(json: JSONObject?): Map<String, Any?> =
        json?.keys()?.asSequence()?.associateWith { value(json.getJSONObject(it)) }.orEmpty()

    private fun value(json: JSONObject): Any? {
        // Only the first key is read and taken as the value's type. Integers arrive as strings and
        // become Long, and a missing values array yields an empty list.
        val type = json.keys().next()
        return when (type) {
            "nullValue" -> null
            "integerValue" -> json.getString(type).toLong()
            "doubleValue" -> json.getDouble(type)
            "mapValue" -> fields(json.getJSONObject(type).optJSONObject("fields"))
            "arrayValue" -> json.getJSONObject(type).optJSONArray("values").let { a -> List(a?.length() ?: 0) { value(a!!.getJSONObject(it)) } }
            else -> json.get(type)
        }
    }
}

class BundleLoader(private val store: LocalStore, private val metadata: BundleMetadata) {
    private val documents = LinkedHashMap<String, Map<String, Any?>>()
    private val queries = ArrayList<NamedQueryElement>()
    private var bytesLoaded = 0L

    /**
     * Every element's size counts toward bytesLoaded, but only a document returns progress; named
     * queries are kept and anything else is ignored.
     */
    fun addElement(element: Any, byteSize: Long): BundleElement? {
        bytesLoaded += byteSize
        if (element is NamedQueryElement) queries.add(element)
        if (element !is BundleDocument) return null
        documents[element.key] = element.data
        // A repeated key replaces the earlier data and counts once, e.g. the third distinct
        // document of 10 gives 3 of 10 with state 2.
        return BundleElement(documents.size, metadata.totalDocuments, bytesLoaded, metadata.totalBytes, null, 2)
    }

    fun applyChanges(): Map<String, Map<String, Any?>> {
        store.persistence.runTask("Apply bundle documents") {
            store.documents.putAll(documents)
            for (query in queries) store.namedQueries[query.name] = query
        }
        return documents
    }
}
