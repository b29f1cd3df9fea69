package io.ralraro.openapi.examples

import io.ralraro.core.HttpRequest
import io.ralraro.core.HttpResponse
import io.ralraro.core.Resolver
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.toValue
import java.util.UUID

/**
 * The virtual service's state: the resources of each collection path ("/orders"), each kept with
 * the ids it is found by. The handlers of this package share one store, seeded from the examples.
 */
class ExampleStore {
    class Record(private var body: JSONObjectValue, val ids: Map<String, Value>) {
        fun resourceBody(): JSONObjectValue = body

        /** Each parameter the resource holds, as a key of its body or as an id, has the given value. */
        fun matches(params: Map<String, Value>): Boolean = params.all { (key, value) ->
            val held = ids[key] ?: body.findFirstChildByPath(key) ?: return@all true
            held.toStringLiteral() == value.toStringLiteral()
        }

        internal fun replaceBody(newBody: JSONObjectValue) { body = newBody }
    }

    object ExampleKeys {
        fun extractId(idField: String, body: JSONObjectValue): String = body.findFirstChildByPath(idField)?.toStringLiteral().orEmpty()
    }

    private val records = mutableMapOf<String, MutableList<Record>>()
    private var nextMonitorId = 1

    @Synchronized
    fun addResource(path: String, body: JSONObjectValue, ids: Map<String, Value>) {
        records.getOrPut(path) { mutableListOf() }.add(Record(body, ids))
    }

    /** A resource created through POST, also found by the foreign keys it refers to. */
    fun insertResource(path: String, body: JSONObjectValue, ids: Map<String, Value>, foreignKeys: Map<String, Value>) =
        addResource(path, body, ids + foreignKeys)

    @Synchronized
    fun updateResource(path: String, body: JSONObjectValue, ids: Map<String, Value>) {
        findResource(path, ids)?.replaceBody(body) ?: addResource(path, body, ids)
    }

    @Synchronized
    fun findResource(path: String, params: Map<String, Value>): Record? = records[path]?.firstOrNull { it.matches(params) }

    fun exists(path: String, params: Map<String, Value>): Boolean = findResource(path, params) != null

    /** The bodies of the resources that hold the parameters, with only the asked keys when keys are asked. */
    @Synchronized
    fun findResources(path: String, keys: Set<String>, params: Map<String, Value>): io.ralraro.core.value.JSONArrayValue =
        io.ralraro.core.value.JSONArrayValue(records[path].orEmpty().filter { it.matches(params) }.map { it.resourceBody().removeKeysNotPresentIn(keys) })

    /** Empties the collection. */
    @Synchronized
    fun reset(path: String) {
        records.remove(path)
    }

    /** The id key under which a resource is found by a foreign key to the named collection. */
    fun foreignKeyReference(reference: String): String = "/" + reference.trimStart('/')

    /** A new id for a created resource: a number one above every number id held under that key, or else a UUID. */
    @Synchronized
    fun generateIdValue(idField: String, example: Value, resolver: Resolver): Value = when (example) {
        is NumberValue -> NumberValue((records.values.flatten().mapNotNull { (it.ids[idField] as? NumberValue)?.number?.toLong() }.maxOrNull() ?: 0L) + 1)
        else -> StringValue(UUID.randomUUID().toString())
    }

    /**
     * Records an accepted (202) request and the response it will have as a monitor under the
     * given path, and returns the monitor's id.
     */
    @Synchronized
    fun createMonitor(path: String, body: JSONObjectValue, response: HttpResponse, request: HttpRequest, resolver: Resolver, idField: String): Value {
        val id = NumberValue(nextMonitorId++)
        val monitor = JSONObjectValue(mapOf(
            "id" to id,
            "request" to toValue(mapOf("method" to request.method, "path" to request.path)),
            "response" to JSONObjectValue(mapOf("statusCode" to NumberValue(response.status), "body" to body)),
        ))
        addResource(path, monitor, mapOf("id" to id))
        return id
    }
}
