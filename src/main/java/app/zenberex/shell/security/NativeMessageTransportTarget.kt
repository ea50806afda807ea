/*
 * Maps each native endpoint to one fixed request path, all under the /api/native/draft/ prefix and
 * grouped by area: messages, control, handshakes, discovery, two archive families, ratchet3 and
 * confirmation. No two constants share a path. Constant names and path segments do not always
 * match, so the path must be read from the string rather than from the name.
 */
package app.zenberex.shell.security

enum class NativeMessageTransportTarget(val path: String) {
    BEGIN("/api/native/draft/messages/begin"),
    PAGE("/api/native/draft/messages/page"),
    CHUNK("/api/native/draft/messages/chunk"),
    PUBLISH("/api/native/draft/messages/publish"),
    RECEIVE("/api/native/draft/messages/receive"),
    MEMBERSHIP("/api/native/draft/messages/membership"),
    ACK("/api/native/draft/messages/ack"),
    /**
     * CONTROL_SEND maps to a path ending in control, not control-send, unlike its two siblings.
     */
    CONTROL_SEND("/api/native/draft/messages/control"),
    CONTROL_RECEIVE("/api/native/draft/messages/control-receive"),
    CONTROL_ACK("/api/native/draft/messages/control-ack"),
    /**
     * Handshake and discovery paths leave the messages segment and use their own area segment.
     */
    HANDSHAKE_OFFER("/api/native/draft/handshakes/offer"),
    HANDSHAKE_RECEIVE("/api/native/draft/handshakes/receive"),
    HANDSHAKE_ACK("/api/native/draft/handshakes/ack"),
    DISCOVERY_CONVERSATIONS("/api/native/draft/discovery/conversations"),
    DISCOVERY_CONVERSATION("/api/native/draft/discovery/conversation"),
    DISCOVERY_MEMBERS("/api/native/draft/discovery/members"),
    DISCOVERY_ROSTER("/api/native/draft/discovery/roster"),
    DISCOVERY_CHAIN("/api/native/draft/discovery/chain"),
    /**
     * ARCHIVE4_KEY_RECORD and ARCHIVE4_KEY are distinct paths: the first sits under inventory/key,
     * the second directly under archive4/key.
     */
    ARCHIVE4_HEAD("/api/native/draft/archive4/inventory/head"),
    ARCHIVE4_KEYS("/api/native/draft/archive4/inventory/keys"),
    ARCHIVE4_ARTIFACTS("/api/native/draft/archive4/inventory/artifacts"),
    ARCHIVE4_KEY_RECORD("/api/native/draft/archive4/inventory/key"),
    ARCHIVE4_BLOB("/api/native/draft/archive4/inventory/blob"),
    ARCHIVE4_START("/api/native/draft/archive4/start"),
    ARCHIVE4_UPLOAD_KEY("/api/native/draft/archive4/upload/key"),
    ARCHIVE4_UPLOAD_ARTIFACT("/api/native/draft/archive4/upload/artifact"),
    ARCHIVE4_COMPLETE("/api/native/draft/archive4/complete"),
    ARCHIVE4_MANIFEST("/api/native/draft/archive4/manifest"),
    ARCHIVE4_ACK("/api/native/draft/archive4/ack"),
    ARCHIVE4_KEY("/api/native/draft/archive4/key"),
    ARCHIVE4_ARTIFACT("/api/native/draft/archive4/artifact"),
    /**
     * The archive5 source endpoints sit under archive5/source, apart from the archive5 upload flow
     * below, which has a single upload path where archive4 has separate key and artifact uploads.
     */
    ARCHIVE5_SOURCE_START("/api/native/draft/archive5/source/start"),
    ARCHIVE5_SOURCE_HEAD("/api/native/draft/archive5/source/head"),
    ARCHIVE5_SOURCE_RECORDS("/api/native/draft/archive5/source/records"),
    ARCHIVE5_SOURCE_READ("/api/native/draft/archive5/source/read"),
    ARCHIVE5_START("/api/native/draft/archive5/start"),
    ARCHIVE5_UPLOAD("/api/native/draft/archive5/upload"),
    ARCHIVE5_COMPLETE("/api/native/draft/archive5/complete"),
    ARCHIVE5_MANIFEST("/api/native/draft/archive5/manifest"),
    ARCHIVE5_ACK("/api/native/draft/archive5/ack"),
    ARCHIVE5_KEY("/api/native/draft/archive5/key"),
    ARCHIVE5_ARTIFACT("/api/native/draft/archive5/artifact"),
    ARCHIVE5_SUPPLEMENT("/api/native/draft/archive5/supplement"),
    RATCHET3_PUBLISH("/api/native/draft/ratchet3/publish"),
    RATCHET3_BUNDLES("/api/native/draft/ratchet3/bundles"),
    RATCHET3_SEND("/api/native/draft/ratchet3/send"),
    RATCHET3_RECEIVE("/api/native/draft/ratchet3/receive"),
    RATCHET3_ACK("/api/native/draft/ratchet3/ack"),
    RATCHET3_PROTECTION("/api/native/draft/ratchet3/protection"),
    RATCHET3_ORDINARY_KEY("/api/native/draft/ratchet3/ordinary-key"),
    /**
     * RATCHET3_MEMBERSHIP and RATCHET3_MEMBERSHIPS differ only by the trailing s, in both name and
     * path.
     */
    RATCHET3_MEMBERSHIP("/api/native/draft/ratchet3/membership"),
    RATCHET3_MEMBERSHIPS("/api/native/draft/ratchet3/memberships"),
    RATCHET3_HANDOFF("/api/native/draft/ratchet3/handoff"),
    RATCHET3_ANCHOR("/api/native/draft/ratchet3/anchor"),
    RATCHET3_TOPUP("/api/native/draft/ratchet3/topup"),
    RATCHET3_RENEW("/api/native/draft/ratchet3/renew"),
    CONFIRM_PENDING("/api/native/draft/confirm/pending"),
    CONFIRM_ANSWER("/api/native/draft/confirm/answer"),
}
