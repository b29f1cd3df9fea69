/*
 * Reads a license from a resource looked up by name through the current thread's context class
 * loader. It supplies LicenseProvider with the resource's text, its URL and a description.
 */
package io.ralraro.license.core.providers

import java.net.URL

/**
 * Uses an embedded file on the classpath to discover a v1 license.
 */
abstract class AbstractClasspathLicenseProvider(val classpathFile: String, priority: Int): LicenseProvider(priority) {
    init {
        // Construction throws IllegalArgumentException unless priority is below 1000: 999 passes,
        // and 1000 throws.
        require(priority < 1000) { "priority must be less than 1000, but was $priority" }
    }

    override val describe: String
        get() {
            val url = findClasspathResource()
            return if (url != null) {
                "classpath resource '$classpathFile' at $url"
            } else {
                "no license found (classpath resource '$classpathFile' not found)"
            }
        }

    private fun findClasspathResource(): URL? {
        // Each caller looks the resource up again, so describe, resourcePath and licenseText each
        // do their own lookup.
        return Thread.currentThread().contextClassLoader.getResource(classpathFile)
    }

    override val resourcePath: String?
        get() = findClasspathResource()?.toString()

    override val licenseText: String?
        get() {
            val url = findClasspathResource()
            // Decodes the whole resource as UTF-8, or gives null when the resource is not found.
            return url?.readBytes()?.toString(Charsets.UTF_8)
        }
}
