/*
 * Maps each archive4 operation to its server path. HEAD, KEYS, ARTIFACTS, KEY_RECORD and BLOB
 * serve the inventory reads made by the source transport. The remaining entries cover starting,
 * uploading, completing, manifest, acknowledgement, key and artifact calls.
 */
package app.zenberex.shell.security

enum class NativeLegacyArchive4Target(val path: String) {
    HEAD("/api/native/draft/archive4/inventory/head"),
    KEYS("/api/native/draft/archive4/inventory/keys"),
    ARTIFACTS("/api/native/draft/archive4/inventory/artifacts"),
    KEY_RECORD("/api/native/draft/archive4/inventory/key"),
    BLOB("/api/native/draft/archive4/inventory/blob"),
    START("/api/native/draft/archive4/start"),
    UPLOAD_KEY("/api/native/draft/archive4/upload/key"),
    UPLOAD_ARTIFACT("/api/native/draft/archive4/upload/artifact"),
    COMPLETE("/api/native/draft/archive4/complete"),
    MANIFEST("/api/native/draft/archive4/manifest"),
    ACK("/api/native/draft/archive4/ack"),
    KEY("/api/native/draft/archive4/key"),
    ARTIFACT("/api/native/draft/archive4/artifact"),
}
