/*
 * Tests how an async spec's server and schema registry are resolved. The config entry keyed by the
 * spec's normalized path is tried first, then the spec's own servers, then the
 * HOST_CONNECTION_STRING system property. The tests also check how actions are parsed and flipped
 * by execution mode, and how XML namespaces are collected from a schema file. Every case shares
 * one config that holds a KAFKA server, an amqp server and a CONFLUENT registry for
 * specs/orders.yaml.
 */
package io.ralraro.async

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.config.AsyncClientServerConfig
import io.ralraro.async.core.constants.SchemaRegistryKind
import io.ralraro.async.core.internal.spec.AsyncSpecification
import io.ralraro.async.core.internal.spec.SpecFile
import io.ralraro.async.core.internal.spec.server.ServerDefinition
import io.ralraro.async.core.result.operation.Action
import io.ralraro.async.core.xml.namespaces.Namespaces
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import kotlin.io.path.createTempFile

class AsyncCoreTest {
    private val servers = listOf(
        mapOf("host" to "broker-a:9092", "protocol" to "KAFKA", "client" to mapOf("acks" to "all")),
        mapOf("host" to "rabbit:5672", "protocol" to "amqp"),
    )
    private val config = RalraroConfig(
        testConfigs = mapOf(
            "specs/orders.yaml" to mapOf(
                "asyncapi" to mapOf("servers" to servers, "schemaRegistry" to mapOf("kind" to "CONFLUENT", "url" to "http://registry"))
            )
        )
    )

    /**
     * The path holds a ".." segment, so matching the "specs/orders.yaml" entry depends on
     * normalization; the servers passed in become the spec's own.
     */
    private fun spec(vararg servers: ServerDefinition) = AsyncSpecification(SpecFile("./specs/../specs/orders.yaml"), servers.toList())

    @Test
    fun `the configured server for a protocol is found by the spec's normalized path, ignoring case`() {
        // Asking for "kafka" finds the server declared as "KAFKA", and its protocol is returned as
        // the config spells it.
        val server = AsyncClientServerConfig.loadServer(config, spec(), "kafka", ExecutionMode.TEST)
        assertEquals("broker-a:9092" to "KAFKA", server.host to server.protocol)
        assertEquals("http://registry", AsyncClientServerConfig.loadSchemaRegistry(config, spec(), ExecutionMode.TEST)?.url)
        assertEquals(SchemaRegistryKind.CONFLUENT, AsyncClientServerConfig.loadSchemaRegistry(config, spec(), ExecutionMode.TEST)?.kind)
    }

    @Test
    fun `a protocol the config lacks falls back to the spec's servers, and fails when the spec lacks it too`() {
        // The config has no GooglePubSub server, so the spec's one is used, and its protocol comes
        // back as "googlepubsub", the spelling asked for.
        val fromSpec = AsyncClientServerConfig.loadServer(config, spec(ServerDefinition("pubsub:8085", "GooglePubSub")), "googlepubsub", ExecutionMode.TEST)
        assertEquals("pubsub:8085" to "googlepubsub", fromSpec.host to fromSpec.protocol)
        val e = assertThrows<ContractException> {
            AsyncClientServerConfig.loadServer(config, spec(ServerDefinition("rabbit:5672", "amqp")), "mqtt", ExecutionMode.TEST)
        }
        // The message quotes the spec path unnormalized and names the mode in lower case.
        assertEquals("No server found for protocol 'mqtt' in specification './specs/../specs/orders.yaml' [test]", e.message)
    }

    @Test
    fun `with no server anywhere the HOST_CONNECTION_STRING setting is the host, and without it the lookup fails`() {
        // The property is cleared in finally, so the next assertion, and any later test, sees no
        // host.
        System.setProperty("HOST_CONNECTION_STRING", "localhost:9092")
        try {
            assertEquals("localhost:9092", AsyncClientServerConfig.loadServer(RalraroConfig(), spec(), "kafka", ExecutionMode.MOCK).host)
        } finally {
            System.clearProperty("HOST_CONNECTION_STRING")
        }
        assertThrows<ContractException> { AsyncClientServerConfig.loadServer(RalraroConfig(), spec(), "kafka", ExecutionMode.MOCK) }
    }

    @Test
    fun `the default server takes the first spec server's protocol, and only test and mock modes read the config`() {
        // The first spec server is amqp, so the config's amqp host is picked instead of the spec's
        // own host "x".
        val server = AsyncClientServerConfig.loadServerByDefault(config, spec(ServerDefinition("x", "amqp"), ServerDefinition("y", "kafka")), ExecutionMode.TEST)
        assertEquals("rabbit:5672", server.host)
        assertEquals("broker-a:9092", AsyncClientServerConfig.loadServerByDefault(config, spec(), ExecutionMode.TEST).host)
        // In NONE mode there is no registry and no default server, even though the config holds
        // both.
        assertNull(AsyncClientServerConfig.loadSchemaRegistry(config, spec(), ExecutionMode.NONE))
        assertThrows<ContractException> { AsyncClientServerConfig.loadServerByDefault(config, spec(), ExecutionMode.NONE) }
    }

    @Test
    fun `an unknown schema registry kind is refused`() {
        // Only the upper-case kind name is accepted, so "confluent" makes loading throw.
        val bad = config.copy(testConfigs = mapOf("specs/orders.yaml" to mapOf("asyncapi" to mapOf("schemaRegistry" to mapOf("kind" to "confluent")))))
        assertThrows<IllegalArgumentException> { AsyncClientServerConfig.loadSchemaRegistry(bad, spec(), ExecutionMode.TEST) }
    }

    @Test
    fun `an action is read from its upper-case name only, kept in mock mode and flipped otherwise`() {
        assertEquals(Action.RECEIVE, Action.fromString("SEND").forMode(ExecutionMode.TEST))
        assertEquals(Action.SEND, Action.fromString("SEND").forMode(ExecutionMode.MOCK))
        // forTestType with "contracttest" flips RECEIVE to SEND, just as TEST mode flips SEND to
        // RECEIVE.
        assertEquals(Action.SEND, Action.RECEIVE.forTestType("contracttest"))
        assertThrows<ContractException> { Action.fromString("send") }
    }

    @Test
    fun `namespaces keep the first targetNamespace and the last declaration of a prefix`() {
        val xsd = createTempFile(suffix = ".xsd").toFile().apply { deleteOnExit() }
        // Prefix p is declared as urn:one and again as urn:two, and b and c each carry a
        // targetNamespace; the unprefixed default xmlns stays out of the prefix map.
        xsd.writeText(
            """<a xmlns="urn:default" xmlns:p="urn:one"><b targetNamespace="urn:target" xmlns:p="urn:two"/><c targetNamespace="urn:other"/></a>"""
        )
        val namespaces = Namespaces.parse(xsd.toURI().toString())
        assertEquals("urn:target", namespaces.targetNamespace)
        assertEquals("urn:two", namespaces.lookupNamespaceUri("p"))
        assertEquals(mapOf("p" to "urn:two"), namespaces.namespacePrefixLookupMap)
    }
}
