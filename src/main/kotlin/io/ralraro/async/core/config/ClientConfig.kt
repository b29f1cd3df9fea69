package io.ralraro.async.core.config

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Client settings of a configured server; no setting is read yet, so any keys are accepted.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class ClientConfig
