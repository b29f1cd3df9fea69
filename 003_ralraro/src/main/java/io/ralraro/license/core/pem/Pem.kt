/*
 * Wraps bytes in dash-delimited BEGIN/END armor around MIME Base64 text, and unwraps that armor
 * again. encodeArmored joins headerLine, the Base64 body and footerLine with newlines.
 * decodeArmored checks for the same armor, strips it and decodes the rest, throwing
 * IllegalArgumentException when either armor line is missing.
 */
package io.ralraro.license.core.pem

class Pem {
    companion object PemCodec {
        fun encodeArmored(data: ByteArray, label: String): String {
            return buildString {
                append(headerLine(label)).append("\n")
                append(encodeBase64(data)).append("\n")
                append(footerLine(label))
            }
        }

        fun encodeBase64(data: ByteArray): String {
            // The MIME encoder breaks its output into 76-character lines joined by CRLF, so the
            // body can span several lines.
            return java.util.Base64.getMimeEncoder().encodeToString(data).trim()
        }

        fun footerLine(label: String) =
            "----- END ${label.uppercase()} -----"

        fun headerLine(label: String) =
            "----- BEGIN ${label.uppercase()} -----"

        fun decodeArmored(text: String, label: String): ByteArray? {
            val trimmedText = text.trim()
            // The label is compared exactly as passed, with no uppercasing, so its case must match
            // the armor lines.
            if (trimmedText.startsWith("----- BEGIN $label -----") && trimmedText.endsWith("----- END $label -----")) {
                // strip the armor lines, then any other lines starting with dashes
                val raw = trimmedText
                    .trim()
                    .removePrefix("----- BEGIN $label -----")
                    .removeSuffix("----- END $label -----")
                    .replace(Regex("^---.*\$", RegexOption.MULTILINE), "")
                    .trim()

                // The MIME decoder skips line breaks and other characters outside the Base64
                // alphabet that remain in the body.
                return java.util.Base64.getMimeDecoder().decode(raw.toByteArray())
            } else {
                throw IllegalArgumentException("Don't know how to parse base64 string - missing header/footer\n$trimmedText")
            }
        }
    }
}
