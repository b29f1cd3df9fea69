/*
 * Resolves the host, protocol, admin properties and client settings of a server, and the schema
 * registry settings, for an AsyncAPI specification. Every public method first reads the test or
 * stub config map for the spec, chosen by execution mode. It then converts that map with Jackson
 * into AsyncClientServerConfigs and picks a server by protocol. When the config has no match, it
 * falls back to servers declared in the specification. For loadServer, when the spec declares
 * none, it falls back to the HOST_CONNECTION_STRING value, and otherwise throws ContractException.
 */
package io.ralraro.async.core.config

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.internal.spec.AsyncSpecification
import io.ralraro.async.core.internal.spec.server.ServerDefinition
import io.ralraro.async.core.constants.AsyncProtocol
import io.ralraro.async.core.constants.read
import io.ralraro.async.core.withTag
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException

/**
 * Unknown keys in a server entry are ignored instead of failing the conversion.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class AsyncClientServerConfig(
    @JsonProperty("host") val host: String,
    @JsonProperty("protocol") val protocol: String,
    @JsonProperty("adminCredentials") val adminProps: Map<String, Any> = emptyMap(),
    @JsonProperty("client") val clientProps: ClientConfig = ClientConfig(),
) {

    companion object {
        /**
         * The Kotlin module lets absent keys take constructor defaults, such as an empty
         * adminProps map and a default ClientConfig.
         */
        private val objectMapper: ObjectMapper = ObjectMapper().registerKotlinModule()

        fun loadSchemaRegistry(
            config: RalraroConfig,
            spec: AsyncSpecification,
            mode: ExecutionMode
        ): SchemaRegistryProps? {
            // Yields null when the section has no schemaRegistry key, which includes every mode
            // other than TEST and MOCK, since their map is empty.
            return getConfigMap(config, spec, mode)
                .let { objectMapper.convertValue(it, AsyncClientServerConfigs::class.java).schemaRegistryProps }
        }

        // Falls back to the servers declared in the specification when the config has none for the protocol
        fun loadServer(
            config: RalraroConfig,
            spec: AsyncSpecification,
            protocol: String,
            mode: ExecutionMode
        ): AsyncClientServerConfig {
            val map = getConfigMap(config, spec, mode)
            // Any exception, including a Jackson conversion failure and not only the
            // missing-protocol ContractException, sends control to the specification fallback.
            return try {
                findServerByProtocol(map, protocol, mode, spec)
            } catch (e: Exception) {
                getServerFromSpec(spec, protocol, mode)
            }
        }

        // Uses the protocol of the first server in the specification, if any
        fun loadServerByDefault(config: RalraroConfig, spec: AsyncSpecification, mode: ExecutionMode) : AsyncClientServerConfig {
            val map  = getConfigMap(config, spec, mode)
            val serversFromSpec = spec.servers
            // Example: spec servers [kafka, amqp] give the default protocol kafka. With no spec
            // servers, the first configured server is returned whatever its protocol.
            val defaultProtocol = serversFromSpec.firstOrNull()?.protocol ?: return getFirstServer(map, mode, spec)
            return try {
                findServerByProtocol(map, defaultProtocol, mode, spec)
            } catch (e: Exception) {
               if (serversFromSpec.isEmpty()) {
                    getFirstServer(map, mode, spec)
                } else {
                   // The first spec server's own protocol is used, so the result matches the
                   // default protocol chosen above.
                   val definition = serversFromSpec.first()
                   serverFromDefinition(definition, definition.protocol)
                }
            }
        }

        private fun getFirstServer(
            map: Map<String, Any>,
            mode: ExecutionMode,
            spec: AsyncSpecification
        ): AsyncClientServerConfig {
            // An empty map and a map with an empty servers list give the same error; this check
            // skips the conversion.
            if (map.isEmpty()) {
                throw ContractException(
                    "No server configuration found in ${mode.name.lowercase()} config and no servers ${
                        withTag(
                            "defined in specification '${spec.specFile.filePathFromConfig}'",
                            mode
                        )
                    }"
                )
            }
            return objectMapper.convertValue(map, AsyncClientServerConfigs::class.java).servers.firstOrNull()
                ?: throw ContractException(
                    "No server configuration found in ${mode.name.lowercase()} config and no servers ${
                        withTag(
                            "defined in specification '${spec.specFile.filePathFromConfig}'",
                            mode
                        )
                    }"
                )

        }

        /**
         * The section is keyed by the spec's normalized path and the asyncapi type. An empty map
         * makes every server lookup fall back to the spec or fail.
         */
        private fun getConfigMap(
            config: RalraroConfig,
            spec: AsyncSpecification,
            mode: ExecutionMode
        ) = when (mode) {
            ExecutionMode.TEST -> {
                config.testConfigFor(spec.specFile.normalizedFilePathFromConfig, "asyncapi")
            }

            ExecutionMode.MOCK -> {
                config.stubConfigFor(spec.specFile.normalizedFilePathFromConfig, "asyncapi")
            }

            else -> emptyMap()
        }

        /**
         * Matching ignores case, so a configured "KAFKA" satisfies a requested "kafka", and the
         * first match in list order wins.
         */
        private fun findServerByProtocol(
            map: Map<String, Any>,
            protocol: String,
            mode: ExecutionMode,
            spec: AsyncSpecification
        ) = objectMapper.convertValue(map, AsyncClientServerConfigs::class.java).servers
            .firstOrNull { it.protocol.equals(protocol, true) }
            ?: throw ContractException(
                "No server configuration found for protocol '$protocol' in ${mode.name.lowercase()} ${
                    withTag(
                        "config for specification '${spec.specFile.filePathFromConfig}'",
                        mode
                    )
                }"
            )

        private fun getServerFromSpec(
            spec: AsyncSpecification,
            protocol: String,
            mode: ExecutionMode
        ): AsyncClientServerConfig {
            val serversFromSpec = spec.servers
            return if (serversFromSpec.isEmpty()) {
                // Reached only when the spec declares no servers. A non-empty value becomes the
                // host, with the requested protocol and default admin and client settings.
                return if (read("HOST_CONNECTION_STRING")
                        .isNotEmpty()
                ) AsyncClientServerConfig(host = read("HOST_CONNECTION_STRING"), protocol = protocol)
                else throw ContractException(
                    "No server configuration found in ${mode.name.lowercase()} config and no servers " +
                            "defined in specification '${spec.specFile.filePathFromConfig}' " +
                            withTag("for protocol '$protocol'", mode)
                )
            } else {
                // Protocol matching ignores case here too, and the first declared server that
                // matches is used.
                val serverDefinition = serversFromSpec.find { it.protocol.equals(protocol, true) }
                    ?: throw ContractException(
                        "No server found for protocol '$protocol' in specification ${
                            withTag(
                                "'${spec.specFile.filePathFromConfig}'",
                                mode
                            )
                        }"
                    )
                serverFromDefinition(serverDefinition, protocol)
            }
        }

       private fun serverFromDefinition(
            definition: ServerDefinition,
            protocol: String
        ): AsyncClientServerConfig {
            val host = definition.host
            // Replaces the given text with the matching AsyncProtocol entry's own value, compared
            // case-insensitively. first throws NoSuchElementException when no entry matches, and
            // loadServerByDefault's fallback does not catch it.
            val actualProtocol = AsyncProtocol.entries.first { it.value.equals(protocol, true) }
            // Only the host comes from the definition, so adminProps and clientProps keep their
            // defaults.
            return AsyncClientServerConfig(host, actualProtocol.value)
        }
    }
}
