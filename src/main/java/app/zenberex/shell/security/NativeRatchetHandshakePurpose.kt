/*
 * The handshake role a proof plan belongs to. It decides which binding party's roster is read.
 */
package app.zenberex.shell.security

enum class NativeRatchetHandshakePurpose { PREKEY, INITIATOR }
