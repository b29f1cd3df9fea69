/*
 * Base for license sources that read a named resource through the current thread's context class
 * loader and decode it as UTF-8.
 */
package io.ralraro.license.core.providers.remote

import java.net.URL

abstract class ClasspathLicenseSource(val resourcePath: String): LicenseSource() {
    override fun describe(): String {
        val resource = findResource()
        return if (resource != null) {
            "classpath resource '$resourcePath' at $resource"
        } else {
            "no license found (classpath resource '$resourcePath' not found)"
        }
    }

    /**
     * The lookup is not cached, so describe, location and readText each repeat the search.
     */
    private fun findResource(): URL? = Thread.currentThread().contextClassLoader.getResource(resourcePath)

    override fun location(): String? = findResource()?.toString()

    override fun readText(): String? = findResource()?.readBytes()?.let { bytes -> String(bytes, Charsets.UTF_8) }
}
