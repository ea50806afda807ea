/*
 * Names the two kinds of grant authority and their wire strings.
 */
package app.zenberex.shell.security

enum class ConfidentialWorkAuthorityKind(val wire: String) {
    COMMERCIAL("commercial"),
    ORGANIZATION("organization"),
}
