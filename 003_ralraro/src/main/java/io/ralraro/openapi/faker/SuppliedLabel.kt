/*
 * Implements Labeled by invoking the supplier again on every read of label.
 */
package io.ralraro.openapi.faker

class SuppliedLabel(private val supplier: () -> String) : Labeled {
    override val label: String get() = supplier()
}
