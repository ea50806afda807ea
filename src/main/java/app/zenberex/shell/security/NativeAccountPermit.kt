package app.zenberex.shell.security

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A device permit issued by an authorized account-authority access. It gates the derived role
 * vaults opened under it: each check re-tests the permit, the access that issued it and the
 * revision it was issued for. Closing the permit closes everything attached to it.
 */
class NativeAccountPermit private constructor(
  private val owner: NativeVaultAccess,
  override val source: NativeVaultScope,
  revision: NativeVaultRevision,
  val deviceCertificate: NativeDeviceCertificate,
  val deviceRoster: NativeDeviceRoster,
) : NativeMessagingGate, AutoCloseable {
  /**
   * A private copy of the revision, so it cannot change after issue.
   */
  private val expected = NativeVaultRevision(revision.bytes())
  private val closed = AtomicBoolean(false)
  private val attached = mutableSetOf<AutoCloseable>()

  val revision: NativeVaultRevision get() = NativeVaultRevision(expected.bytes())

  override fun requireActive() {
    if (closed.get()) throw NativeVaultLocked()
    owner.requireActive()
  }

  fun requireOwner(access: NativeVaultAccess) {
    requireActive()
    require(access === owner)
  }

  override fun requireTarget(scope: NativeVaultScope) {
    requireActive()
    // Targets share realm, account, device and epoch with the source, and are one of the vaults a
    // session may derive from the account authority.
    require(
      scope.realm == source.realm &&
        scope.account == source.account &&
        scope.device == source.device &&
        scope.epoch == source.epoch &&
        (scope.vault in DERIVED_ROLES.values || scope.vault in LEGACY_ROLES),
    )
  }

  override fun requireRevision(actual: NativeVaultRevision?) {
    requireActive()
    if (!expected.matches(actual)) {
      // A mismatch closes the permit for good, with everything attached to it.
      close()
      throw NativeVaultLocked()
    }
  }

  fun attach(resource: AutoCloseable) {
    synchronized(attached) {
      if (!closed.get()) {
        attached += resource
        return
      }
    }
    // Attaching to a closed permit closes the resource at once.
    resource.close()
    throw NativeVaultLocked()
  }

  fun detach(resource: AutoCloseable) {
    synchronized(attached) { attached -= resource }
  }

  override fun close() {
    if (!closed.compareAndSet(false, true)) return
    val held = synchronized(attached) { attached.toList().also { attached.clear() } }
    held.forEach { try { it.close() } catch (_: Exception) {} }
  }

  companion object {
    val ROLES = listOf("peer-trust", "message-state", "message-history")
    /**
     * Each role maps to its name plus "-d1", e.g. "message-state" → "message-state-d1".
     */
    val DERIVED_ROLES = ROLES.associateWith { it + "-d1" }
    private val LEGACY_ROLES = setOf("legacy-migration-d1", "legacy-pin-d1")

    /**
     * The permit is owned by the access that issued it, so closing that access closes the permit.
     */
    fun issue(
      access: NativeVaultAccess,
      source: NativeVaultScope,
      revision: NativeVaultRevision?,
      device: NativeDeviceCertificate,
      roster: NativeDeviceRoster,
    ): NativeAccountPermit {
      access.requireScope(source)
      require(source.vault == "account-authority")
      return access.own(NativeAccountPermit(access, source, requireNotNull(revision), device, roster))
    }
  }
}
