/*
 * Scans an XML document once with a SAX parser, collecting the first targetNamespace attribute
 * found and every prefixed namespace declaration. parse fills two local variables from the
 * handler's startElement callbacks and wraps them in a Namespaces value. lookupNamespaceUri then
 * answers prefix queries from that map.
 */
package io.ralraro.async.core.xml.namespaces

import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler
import javax.xml.parsers.SAXParserFactory

data class Namespaces(
    val targetNamespace: String?,
    val namespacePrefixLookupMap: Map<String, String>,
) {
    /**
     * Returns null for a prefix that was never declared with an xmlns: attribute.
     */
    fun lookupNamespaceUri(prefix: String) =
        namespacePrefixLookupMap[prefix]

    companion object {
        fun parse(uri: String): Namespaces {
            val saxParserFactory = SAXParserFactory.newInstance()
            // Namespace declarations can be read without resolving external entities or DTDs
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            val saxParser = saxParserFactory.newSAXParser()
            var targetNamespace: String? = null
            val namespacePrefixLookupMap: MutableMap<String, String> = mutableMapOf()
            saxParser.parse(uri, object : DefaultHandler() {
                override fun startElement(namespaceUri: String?, localName: String?, qName: String?, attributes: Attributes) {
                    if (targetNamespace == null)
                        // Attributes.getValue returns null when the attribute is absent, so the
                        // search goes on until some element supplies targetNamespace; later values
                        // are ignored.
                        targetNamespace = attributes.getValue("targetNamespace")

                    // Prefixed namespace declarations show up as xmlns:prefix attributes
                    for (index in 0 until attributes.length) {
                        val attributeName = attributes.getQName(index)
                        if (attributeName.startsWith("xmlns:"))
                            // A prefix declared again on a later element overwrites the earlier
                            // URI, so the last declaration in document order wins. A plain xmlns
                            // default declaration has no colon and is not recorded.
                            namespacePrefixLookupMap[attributeName.removePrefix("xmlns:")] = attributes.getValue(index)
                    }
                }
            })
            return Namespaces(targetNamespace = targetNamespace, namespacePrefixLookupMap = namespacePrefixLookupMap)
        }
    }
}
