/*
 * Mutable data holder whose ten fields start as null strings or zero integers, so any subset can
 * be filled in.
 */
package app.issue

data class IssueInfo(
    var appName: String? = null,
    var virusType: String? = null,
    var pkgName: String? = null,
    var fileType: Int = 0,
    var filePath: String? = null,
    var leakBits: String? = null,
    var virusName: String? = null,
    var newLeakBit: String? = null,
    var newLeakLevel: Int = 0,
    var privacyLevel: Int = 0
) {
    companion object
}
