/*
 * Accepts a URL check result only when the package is on a fixed allow list, the score equals 71,
 * and one of the four bytes of resultType matches a wanted category.
 */
package app.zenlenor

import app.urlcheck.CheckResult

object WtpUrlFilter {
    private val ALLOWED_PACKAGES = listOf("jp.naver.line.android")

    private fun matchesCategory(category: Int): Boolean {
        // There are four bytes in the category
        for (i in 0..3) {
            // Takes byte i, counting from the most significant: for 0x01020304, i = 0..3 yields 1,
            // 2, 3, 4.
            val singleCategory = category shl (8 * i) ushr 24
            // With no cached categories each byte is compared against 93; otherwise it is compared
            // against each cached entry.
            if (cachedCategories == null) {
                if (93 == singleCategory)
                    return true
            } else {
                cachedCategories?.forEach { cachedCategory ->
                    if (cachedCategory == singleCategory)
                        return true
                }
            }
        }

        return false
    }

    private fun isAllowedPackage(pkgName: String?) = !pkgName.isNullOrEmpty() && ALLOWED_PACKAGES.contains(pkgName)

    private fun isScore71(score: Int) = score == 71

    private var cachedCategories: Array<Int>? = null

    fun accepts(pkgName: String?, wtpUrlEntry: CheckResult): Boolean {
        return (isAllowedPackage(pkgName) && isScore71(wtpUrlEntry.score)
                && matchesCategory(wtpUrlEntry.resultType))
    }
}
