/*
 * Wraps a license object of type b and exposes its values as read-only properties that call into
 * it on every access instead of caching. The companion's setup builds an instance from a public
 * key and a list of licensees.
 */
package io.ralraro.license.core

import io.ralraro.license.core.a.b
import java.security.PublicKey

class LicenseData(private val license: b) {
    val licensee get() = license.c()
    val startDate get() = license.d()
    val period get() = license.e()
    val licenseType get() = license.f()
    val rateLimit get()  = license.g()
    val remainingLimitValue get()  = license.j()
    val endDate get() = license.k()
    val organisationId get() = license.h()
    val insightsServerURL get() = license.i()

    fun utilize(product: LicensedProduct) { license.a(product) }
    fun exceedsLimit(limit: Int, product: LicensedProduct) { license.a(limit, product) }
    override fun toString(): String = license.toString()

    /**
     * Also returns true when the wrapped license itself equals other.
     */
    override fun equals(other: Any?): Boolean = super.equals(other) || license == other

    /**
     * Each step multiplies the running value by 31 and adds the next hash, so a license hash of 1
     * and a rateLimit of 5 give 36 after the first step. The two nullable fields add 0 when null.
     */
    override fun hashCode(): Int {
        var result = license.hashCode()
        result = 31 * result + rateLimit
        result = 31 * result + remainingLimitValue
        result = 31 * result + licensee.hashCode()
        result = 31 * result + startDate.hashCode()
        result = 31 * result + period.hashCode()
        result = 31 * result + licenseType.hashCode()
        result = 31 * result + endDate.hashCode()
        result = 31 * result + (organisationId?.hashCode() ?: 0)
        result = 31 * result + (insightsServerURL?.hashCode() ?: 0)
        return result
    }

    companion object {
        fun setup(publicKey: PublicKey, licensees: List<String>): LicenseData = b.a(publicKey, licensees)
    }
}
