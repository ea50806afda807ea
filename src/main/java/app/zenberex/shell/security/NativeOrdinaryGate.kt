/*
 * Guards the vaults opened for one custody record. Every check throws NativeVaultLocked once the
 * gate is closed or the root session is no longer active. A revision mismatch closes the gate for
 * good. requireTarget accepts only scopes with the same realm, account, device and epoch whose
 * vault is an ordinary role name.
 */
package app.zenberex.shell.security

import java.util.concurrent.atomic.AtomicBoolean

internal class NativeOrdinaryGate(
  override val source: NativeVaultScope,
  revision: NativeVaultRevision,
  private val root: NativeVaultSession,
) : NativeMessagingGate, AutoCloseable {
  private val expected = NativeVaultRevision(revision.bytes())
  private val closed = AtomicBoolean(false)

  override fun requireActive() {
    if (closed.get()) throw NativeVaultLocked()
    root.requireActive()
  }

  override fun requireTarget(scope: NativeVaultScope) {
    requireActive()
    require(
      scope.realm == source.realm &&
        scope.account == source.account &&
        scope.device == source.device &&
        scope.epoch == source.epoch &&
        NativeOrdinaryCustody.ROLES.values.contains(scope.vault),
    )
  }

  override fun requireRevision(actual: NativeVaultRevision?) {
    requireActive()
    if (!expected.matches(actual)) {
      close()
      throw NativeVaultLocked()
    }
  }

  override fun close() = closed.set(true)
}
