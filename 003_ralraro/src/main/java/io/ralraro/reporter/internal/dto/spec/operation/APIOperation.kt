/*
 * Empty marker type; CtrfOperation.from accepts it and branches on the concrete class.
 */
package io.ralraro.reporter.internal.dto.spec.operation

interface APIOperation
