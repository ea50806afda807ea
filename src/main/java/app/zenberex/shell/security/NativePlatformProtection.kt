/*
 * Lists each privacy protection with the lowest API level that offers it and the id
 * NativePlatformPolicy reports in its status.
 */
package app.zenberex.shell.security

internal enum class NativePlatformProtection(val api: Int, val id: String) {
    SENSITIVE_CLIPBOARD(33, "clipboard"),
    SCREENSHOT_NOTICE(34, "screenshot"),
    ACCESSIBILITY_PRIVATE(34, "accessibility"),
    RECORDING_NOTICE(35, "recording"),
    SHARE_HIDDEN(35, "sharing"),
    SHARE_SENDER_CHECKED(35, "sender"),
    STRICT_INTENTS(36, "intents"),
    ADVANCED_PROTECTION(36, "advanced"),
}
