/*
 * Keeps an account's ordinary custody record sealed under a random 32-byte root key. That root is
 * wrapped by a cipher from keys and stored in roots under the ROOT vault name. provision seals the
 * encoded record into durable at the snapshot's revision. open unseals and decodes it, then builds
 * one gate and one vault access per role, each role with a session derived from the root session.
 * If open fails, it closes everything it has opened so far before rethrowing.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.SecureRandom

internal class NativeOrdinaryCustody(
  private val keys: NativeOrdinaryKeys,
  private val roots: NativeVaultRoots,
  private val durable: NativeVaultDurableRecords,
  private val records: NativeAccountJournalRecords,
  private val clock: () -> Long = { System.nanoTime() },
) {
  fun provisioned(source: NativeVaultScope): Boolean {
    // Only the wrapped root in roots is checked here; whether a sealed record was committed to
    // durable is not checked.
    val scope = source.copy(vault = ROOT)
    return roots.read(scope) != null
  }

  fun provision(stores: NativeMessagingVaults) {
    // Passing true lets session create and store a new root key the first time an account is
    // provisioned.
    stores.ordinaryCustody().use { record ->
      session(record.source, true).use { session ->
        val scope = record.source.copy(vault = ROOT)
        val encoded = record.encoded()
        try {
          // The snapshot revision is handed to commit along with a callback that re-checks that
          // the session is still active.
          val snapshot = durable.snapshot(scope, setOf(RECORD))
          durable.commit(
            scope,
            snapshot.revision,
            mapOf(RECORD to session.seal(RECORD, encoded)),
          ) { session.requireActive() }
        } finally {
          // The plaintext record is wiped whether sealing or committing succeeds or throws.
          encoded.fill(0)
        }
      }
    }
  }

  fun open(source: NativeVaultScope): NativeMessagingVaults {
    require(source.vault == "account-authority")
    val session = session(source, false)
    val opened = mutableListOf<NativeVaultAccess>()
    var record: NativeOrdinaryRecord? = null
    try {
      val scope = source.copy(vault = ROOT)
      // A missing sealed record is reported as NativeVaultLocked, the same as a missing root.
      val image = durable.snapshot(scope, setOf(RECORD)).records[RECORD] ?: throw NativeVaultLocked()
      val encoded = session.open(RECORD, image)
      record =
        try {
          NativeOrdinaryRecord.decode(source, encoded)
        } finally {
          // The decrypted bytes are wiped even if decode rejects them; the record constructor
          // copies the agreement part it keeps.
          encoded.fill(0)
        }
      // The gate is pinned to the decoded revision, so later revision checks compare against this
      // value.
      val gate = NativeOrdinaryGate(source, record.revision, session)
      val accesses =
        NativeAccountPermit.ROLES.associateWith { role ->
          val roleScope = source.copy(vault = ROLES.getValue(role))
          val roleSession = session.deriveRole(roleScope)
          try {
            NativeVaultAccess(
              roleScope,
              roleSession,
              records.guarded(gate),
              NativeVaultLease {
                // The lease throws through the gate once the gate is closed or the root session is
                // no longer active; otherwise it grants access.
                gate.requireActive()
                true
              },
            ).also {
              opened += it
            }
          } catch (exception: Exception) {
            // This role session is not yet in opened, so it has to be closed here.
            roleSession.close()
            throw exception
          }
        }
      return NativeMessagingVaults.ordinary(
        holder = Holder(gate, record, session),
        records = records,
        peerTrust = accesses.getValue("peer-trust"),
        messageState = accesses.getValue("message-state"),
        messageHistory = accesses.getValue("message-history"),
      )
    } catch (exception: Exception) {
      // Accesses, record and root session are closed in that order before the original exception
      // is rethrown.
      opened.forEach(NativeVaultAccess::close)
      record?.close()
      session.close()
      throw exception
    }
  }

  private fun session(source: NativeVaultScope, create: Boolean): NativeVaultSession {
    require(source.vault == "account-authority")
    val scope = source.copy(vault = ROOT)
    val existing = roots.read(scope)
    // Stored root: magic, 12-byte IV and the sealed 32-byte root key.
    val root =
      if (existing == null) {
        if (!create) throw NativeVaultLocked()
        // A new root is made only when none is stored and create is true.
        val value = ByteArray(32).also(SecureRandom()::nextBytes)
        try {
          val cipher = keys.encrypt(scope, true)
          // The scope's root context is bound as AAD, so a wrapped root only unwraps under the
          // same scope.
          cipher.updateAAD(scope.rootContext())
          val wrapped = cipher.doFinal(value)
          // A 32-byte key plus 16 extra sealing bytes gives 48; with the 4-byte magic and the IV
          // this fills ROOT_BYTES, which is 64.
          require(cipher.iv.size == 12 && wrapped.size == 48)
          roots.create(
            scope,
            ByteBuffer.allocate(ROOT_BYTES)
              .putInt(ROOT_MAGIC)
              .put(cipher.iv)
              .put(wrapped)
              .array(),
          )
        } catch (exception: Exception) {
          // The fresh key is wiped if wrapping or storing it fails.
          value.fill(0)
          throw exception
        }
        value
      } else {
        // The stored root must be exactly 64 bytes and start with ROOT_MAGIC before it is
        // unwrapped.
        require(existing.size == ROOT_BYTES)
        val payload = ByteBuffer.wrap(existing)
        require(payload.getInt() == ROOT_MAGIC)
        val iv = ByteArray(12).also(payload::get)
        val wrapped = ByteArray(48).also(payload::get)
        val cipher = keys.decrypt(scope, iv)
        cipher.updateAAD(scope.rootContext())
        cipher.doFinal(wrapped)
      }
    try {
      check(root.size == 32)
      // The session gets a deadline five minutes past the current clock reading.
      return NativeVaultSession(scope, root, clock, clock() + MINUTE_NANOS * 5)
    } finally {
      // The root array is wiped once the session is built, whether or not construction succeeds.
      root.fill(0)
    }
  }

  private class Holder(
    override val gate: NativeOrdinaryGate,
    private val record: NativeOrdinaryRecord,
    private val root: NativeVaultSession,
  ) : NativeMessagingHolder {
    override val certificate: NativeDeviceCertificate
      get() = record.certificate

    override val roster: NativeDeviceRoster
      get() = record.roster

    override val stateScope: NativeVaultScope
      get() = gate.source.copy(vault = ROLES.getValue("message-state"))

    override fun agree(point: ByteArray): ByteArray = record.agree(point)

    /**
     * This holder never hands out its custody record.
     */
    override fun custody(): NativeOrdinaryRecord = throw NativeVaultLocked()

    override fun requireActive() = gate.requireActive()

    override fun close(vaults: NativeMessagingVaults) {
      // Each vault is closed on its own so that one failure doesn't skip the rest; after that the
      // gate, record and root session are closed.
      listOf(vaults.peerTrust, vaults.messageState, vaults.messageHistory).forEach {
        try {
          it.close()
        } catch (exception: Exception) {
          // Keep closing the remaining vaults.
        }
      }
      gate.close()
      record.close()
      root.close()
    }

    /**
     * Ending a session does nothing for ordinary custody; resources are released only by close.
     */
    override fun endSession() = Unit
  }

  companion object {
    const val ROOT = "ordinary-d1"
    private const val RECORD = "custody"
    private const val ROOT_MAGIC = 0x50564f31
    /**
     * Magic, IV and wrapped key: 4 + 12 + 48 = 64.
     */
    private const val ROOT_BYTES = 4 + 12 + 48
    private const val MINUTE_NANOS = 60_000_000_000L
    /**
     * Maps each permit role to its ordinary vault name. NativeOrdinaryGate uses these names to
     * accept target scopes.
     */
    val ROLES = NativeAccountPermit.ROLES.associateWith { it + "-o1" }
  }
}
