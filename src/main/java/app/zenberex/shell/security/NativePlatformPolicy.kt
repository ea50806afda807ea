package app.zenberex.shell.security

import org.json.JSONObject

/**
 * Platform privacy policy: which protections apply at an API level, how views are
 * guarded, how notifications are worded and what status is reported.
 */
internal object NativePlatformPolicy {
    const val ADVANCED_PROTECTION_API = 36

    /** Longest chip name printed into the status. */
    private const val MAX_CHIP = 40

    /** Longest notification text before it is cut with an ellipsis. */
    private const val MAX_NOTIFY_TEXT = 1000

    /** Longest release string printed into the status. */
    private const val MAX_RELEASE = 12

    /** Protections available at [api]; advanced protection only in strict mode. */
    fun protections(api: Int, strict: Boolean): List<NativePlatformProtection> =
        NativePlatformProtection.entries.filter {
            // Advanced protection also needs strict mode to count at this API level.
            api >= it.api &&
                (it != NativePlatformProtection.ADVANCED_PROTECTION || strict(api, strict))
        }

    fun guard(
        api: Int,
        confidential: Boolean,
        secret: Boolean,
        typing: Boolean,
        strict: Boolean,
    ): NativeViewGuard {
        // A confidential or secret view turns on every guard the API allows. Typing adds only the
        // recording notice.
        val constrained = confidential || secret
        val minimal = strict(api, strict)
        return NativeViewGuard(
            api >= NativePlatformProtection.SCREENSHOT_NOTICE.api &&
                (constrained || minimal),
            api >= NativePlatformProtection.RECORDING_NOTICE.api &&
                (constrained || typing || minimal),
            constrained,
            constrained,
        )
    }

    /**
     * Without a platform level, the hardware flag decides between TEE and software. Levels not
     * listed here give null.
     */
    fun keyLevel(platformLevel: Int?, insideSecureHardware: Boolean): NativeKeyLevel? = when {
        platformLevel == null ->
            if (insideSecureHardware) NativeKeyLevel.TEE else NativeKeyLevel.SOFTWARE
        platformLevel == 2 -> NativeKeyLevel.STRONGBOX
        platformLevel == 1 || platformLevel == -1 -> NativeKeyLevel.TEE
        platformLevel == 0 -> NativeKeyLevel.SOFTWARE
        else -> null
    }

    /**
     * The lowest ordinal wins; an empty list gives null.
     */
    fun weakest(levels: List<NativeKeyLevel>): NativeKeyLevel? = levels.minByOrNull { it.ordinal }

    /** Notification detail level: always "quiet" in strict mode, otherwise "name" unless the user chose quiet. */
    fun notifyDetail(choice: String, strict: Boolean): String =
        if (strict || choice == "quiet") "quiet" else "name"

    /** Whether message words may be shown in notifications. */
    fun notifyWords(choice: String, strict: Boolean): Boolean =
        !strict && choice == "message"

    fun linkPreviews(strict: Boolean): Boolean = !strict

    /**
     * The trimmed text of a text message for a notification, or null. Text longer
     * than the limit is cut, never inside a surrogate pair, and ends with an ellipsis.
     */
    fun notifyText(body: String): String? {
        // A body that is not a JSON object gives no notification text.
        val message = try {
            JSONObject(body)
        } catch (e: Exception) {
            return null
        }
        if (message.optString("kind") != "text") return null
        // A string that is not one and the one that is empty mean the same nothing.
        val text = (message.opt("text") as? String)?.trim().orEmpty()
        if (text.isEmpty()) return null
        if (text.length <= MAX_NOTIFY_TEXT) return text
        // With the limit 1000, a high surrogate at index 999 moves the cut to 999, keeping its
        // pair whole. The result is at most 1000 characters plus the ellipsis.
        val cut = if (Character.isHighSurrogate(text[MAX_NOTIFY_TEXT - 1])) {
            MAX_NOTIFY_TEXT - 1
        } else {
            MAX_NOTIFY_TEXT
        }
        return text.take(cut).trimEnd() + "…"
    }

    /**
     * Status as JSON. Release and chip are shortened and filtered to safe
     * characters; the chip is only reported for StrongBox keys.
     */
    fun status(
        api: Int,
        release: String,
        strict: Boolean,
        keys: NativeKeyLevel?,
        chip: String,
    ): String {
        // The JSON is built by hand, so every interpolated value passes a filter that admits no
        // quote or backslash.
        val on = protections(api, strict).joinToString(",") { "\"${it.id}\"" }
        // This shadows the parameter: a reported strict flag counts only from API 36.
        val strict = strict(api, strict)
        val level = if (keys == NativeKeyLevel.STRONGBOX) {
            chip.take(MAX_CHIP).filter { it.isLetterOrDigit() || it in " -._()" }
        } else {
            ""
        }
        val os = release.take(MAX_RELEASE).filter { it.isLetterOrDigit() || it == '.' || it == ' ' }
        return "{\"api\":$api,\"release\":\"$os\",\"on\":[$on]," +
            "\"strict\":$strict,\"keys\":${if (keys == null) "null" else "\"${keys.id}\""}," +
            "\"chip\":\"$level\"}"
    }

    /** Strict mode only counts from API 36 on. */
    fun strict(api: Int, reported: Boolean): Boolean =
        api >= NativePlatformProtection.STRICT_INTENTS.api && reported
}
