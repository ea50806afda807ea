/*
 * Decides how far to trust the key that sealed an archived entry, and opens legacy AES-GCM key
 * envelopes with keys derived from an identity's agreement secret. openEnvelope and openBook parse
 * a wrapped string, derive purpose-bound material through withAgreementKey, and pass it to
 * decrypt. teamKey returns a copy of that derived material itself. Agreement secrets and derived
 * material are zero-filled after use, and opened plaintext is zero-filled if a later check throws.
 */
package app.zenberex.shell.security

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

/** Legacy AEAD adapters for archived key envelopes. */
object NativeLegacyKeyAdapters {
  /** Classifies a sealer's public point against the account identity and the pins. */
  fun sealerTrust(
    account: String,
    identity: NativeLegacyIdentity,
    sealer: String,
    point: ByteArray,
    pins: NativeLegacyPublicPins,
  ): NativeLegacySealerTrust {
    // The sealer must be 1 to 128 letters, digits, underscores or hyphens.
    require(sealer.matches(Regex("[A-Za-z0-9_-]{1,128}")))
    NativeLegacyIdentity.requirePoint(point)
    pins.requireActive()
    // When the sealer is the account itself, the point must equal the identity's own public point,
    // or require throws.
    if (sealer == account) {
      require(MessageDigest.isEqual(identity.publicPoint(), point))
      return NativeLegacySealerTrust.SELF
    }
    // A sealer with no pin is not rejected; it is reported as an unverified legacy server key.
    val pin = pins.pointFor(sealer)
      ?: return NativeLegacySealerTrust.UNVERIFIED_LEGACY_SERVER_KEY
    NativeLegacyIdentity.requirePoint(pin)
    require(MessageDigest.isEqual(pin, point))
    return NativeLegacySealerTrust.PINNED
  }

  /** Opens one legacy envelope under the surface's fixed agreement label. */
  fun openEnvelope(
    identity: NativeLegacyIdentity,
    wrapped: String,
    sealer: String,
    point: ByteArray,
    surface: NativeLegacyKeySurface,
    reference: String? = null,
    epoch: Long? = null,
  ): ByteArray {
    // CONVERSATION and PETITION share one label, and any surface not listed here throws
    // NativeRecoveryRejected.
    val label =
      when (surface) {
      NativeLegacyKeySurface.CONVERSATION,
      NativeLegacyKeySurface.PETITION,
      -> "magpie:conversation-key:v1"
      NativeLegacyKeySurface.POST -> "magpie:post-key:v1"
      NativeLegacyKeySurface.BUSINESS_IDENTITY,
      NativeLegacyKeySurface.BUSINESS_TEAM,
      -> "pearl:business-key:v1"
        else -> throw NativeRecoveryRejected()
    }
    val envelope = wrapped.length
    // The wrapped string must be 16 to 4096 characters long.
    require(envelope >= 16 && envelope < 4097)
    val envelopeV2 = NativeArrivalEpoch.envelope(wrapped)
    require(envelopeV2["by"] == sealer)
    // Version 2 envelopes are accepted only for CONVERSATION, and they need a reference and epoch,
    // which are later handed to NativeArrivalEpoch.opened.
    if (envelopeV2["v"] == 2L) {
      require(
        surface == NativeLegacyKeySurface.CONVERSATION && reference != null && epoch != null,
      )
    }
    val iv = NativeWire.bytes(envelopeV2["iv"] as String, 12, 12)
    // The ciphertext upper bound is 48 for surfaces that are neither p256 nor BUSINESS_TEAM, and
    // 528 otherwise. Minus GCM's 16-byte tag, these match the 32-byte and up-to-512-byte plaintext
    // checks below.
    val ciphertext =
      NativeWire.bytes(
        envelopeV2["ct"] as String,
        48,
        if (
          !surface.p256 &&
            surface != NativeLegacyKeySurface.BUSINESS_TEAM
        ) {
          48
        } else {
          528
        },
      )
    val opened =
      withAgreementKey(identity, point, label) { material ->
        decrypt(material, iv, ciphertext)
      }
    // If the size check or the version 2 processing throws, the opened plaintext is zero-filled
    // before the exception propagates.
    try {
      require(
        when (surface) {
          NativeLegacyKeySurface.BUSINESS_IDENTITY,
          NativeLegacyKeySurface.BUSINESS_TEAM,
          -> opened.size in 32..512
          else -> opened.size == 32
        },
      )
      if (envelopeV2["v"] == 2L) {
        return NativeArrivalEpoch.opened(
          opened,
          envelopeV2,
          reference!!,
          epoch!!,
        )
      }
      return opened
    } catch (failure: Exception) {
      opened.fill(0)
      throw failure
    }
  }

  /** Opens one book key under its account-bound AEAD context. */
  fun openBook(
    identity: NativeLegacyIdentity,
    wrapped: String,
    account: String,
  ): ByteArray {
    require(account.matches(Regex("[A-Za-z0-9_-]{1,128}")))
    require(wrapped.length in 32..256)
    val parts = wrapped.split('.')
    // The expected form is "b1.<iv>.<ciphertext>". A 48-to-80-byte ciphertext leaves a
    // 32-to-64-byte key after the 16-byte tag.
    require(parts.size == 3 && parts[0] == "b1")
    val iv = NativeWire.bytes(parts[1], 12, 12)
    val ciphertext = NativeWire.bytes(parts[2], 48, 80)
    // Agrees with the identity's own public point, and binds the account name as AAD, so a book
    // key wrapped for a different account fails GCM authentication.
    val opened =
      withAgreementKey(
        identity,
        identity.publicPoint(),
        "pearl:book-key:v1",
      ) { material ->
        decrypt(
          material,
          iv,
          ciphertext,
          "pearl:book:$account".toByteArray(Charsets.UTF_8),
        )
      }
    try {
      require(opened.size == 32 || opened.size == 64)
      return opened
    } catch (failure: Exception) {
      opened.fill(0)
      throw failure
    }
  }

  /** Derives the Business team key from the business identity's self-agreement. */
  fun teamKey(business: NativeLegacyIdentity): ByteArray =
    withAgreementKey(
      business,
      business.publicPoint(),
      "pearl:business-team:v1",
    ) { material -> material.copyOf() }

  /** Derives a purpose-bound key from the agreement secret and wipes both after use. */
  internal fun withAgreementKey(
    identity: NativeLegacyIdentity,
    peer: ByteArray,
    purpose: String,
    use: (ByteArray) -> ByteArray,
  ): ByteArray {
    // The shared secret is zeroed in finally, even when key derivation throws.
    val shared = identity.agree(peer)
    val material =
      try {
        NativeStorageKey.derive(shared, ByteArray(32), purpose.toByteArray())
      } finally {
        shared.fill(0)
      }
    // material is zeroed once use returns, so use must copy anything it keeps, as teamKey does
    // with copyOf.
    return try {
      use(material)
    } finally {
      material.fill(0)
    }
  }

  /**
   * Needs a 32-byte key, a 12-byte IV and at least 16 ciphertext bytes for the 128-bit tag. An
   * empty aad skips updateAAD, and a failed tag check throws from doFinal.
   */
  internal fun decrypt(
    material: ByteArray,
    iv: ByteArray,
    ciphertext: ByteArray,
    aad: ByteArray = ByteArray(0),
  ): ByteArray {
    require(material.size == 32 && iv.size == 12 && ciphertext.size >= 16)
    val key = SecretKeySpec(material, "AES")
    return try {
      Cipher
        .getInstance("AES/GCM/NoPadding").apply {
          init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
          if (aad.isNotEmpty()) {
            updateAAD(aad)
          }
        }.doFinal(ciphertext)
    } finally {
      // Any failure from destroy is swallowed, so it cannot replace the decrypt result or the
      // original exception.
      try {
        key.destroy()
      } catch (_: Exception) {
        // Borrowed-material lifetime remains caller-owned.
      }
    }
  }
}
