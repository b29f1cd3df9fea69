package io.ralraro.test

/** The address a client uses to reach a stub, e.g. "http://127.0.0.1:9000". */
class LegacyHttpClient(val baseURL: String)
