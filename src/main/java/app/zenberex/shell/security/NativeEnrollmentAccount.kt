/*
 * Validates an enrollment account when it is constructed: the id must be 1 to 128 ASCII letters,
 * digits, underscores or hyphens. The username is held to a length range and a restricted set of
 * code points.
 */
package app.zenberex.shell.security

data class NativeEnrollmentAccount(val id: String, val username: String) {
    init {
        require(id.matches(Regex("^[A-Za-z0-9_-]{1,128}$")))
        // The length is counted in UTF-16 units, but the character test runs over code points, so
        // letters, digits, underscores and combining marks pass.
        require(username.length in 1..96 && username.codePoints().allMatch {
            Character.isLetterOrDigit(it) || it == 0x5F ||
                Character.getType(it) in listOf(
                    Character.NON_SPACING_MARK.toInt(),
                    Character.COMBINING_SPACING_MARK.toInt(),
                    Character.ENCLOSING_MARK.toInt()
                )
        })
    }
}
