package app.zenberex.shell.security

/** Signals an expired native group review; a controlled restart is required. */
public class NativeProtectedGroupReviewExpired :
    IllegalStateException("native group review expired; controlled restart required")
