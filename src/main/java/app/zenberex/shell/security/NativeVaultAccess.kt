/*
 * Gives callers scoped access to encrypted vault records, and every operation first checks the
 * lease and then the session. transaction builds a frozen id set, decrypts a snapshot of those
 * records into plaintext and hands a NativeVaultTransaction to the caller. It then reseals the
 * changes, commits them with the snapshot's revision and zeroes the plaintext. batch does the same
 * for several accesses with one commit. Live transactions and owned resources are tracked under
 * mutex so that close can shut them down, and openRole derives a child access whose lease needs
 * this access to stay active.
 */
package app.zenberex.shell.security

class NativeVaultAccess(
  private val scope: NativeVaultScope,
  private val session: NativeVaultSession,
  private val records: NativeVaultRecords,
  private val lease: NativeVaultLease,
  private val hardwareBinding: NativeHardwareDeviceBindingLookup? = null,
  private val onClosed: () -> Unit = {},
) : AutoCloseable {
  // Set only once, under mutex, by close; transactions and own check it so nothing registers after
  // shutdown.
  private var closed = false
  private val mutex = Any()
  private val transactions = mutableSetOf<NativeVaultTransaction>()
  private val resources = mutableSetOf<AutoCloseable>()

  // If either check throws NativeVaultLocked, this whole access closes (session, transactions,
  // resources) before the exception is rethrown; other exceptions pass through and leave it open.
  private fun authorize() {
    try {
      lease.requireActive()
      session.requireActive()
    } catch (locked: NativeVaultLocked) {
      close()
      throw locked
    }
  }

  fun <T> transaction(
    ids: Set<String>,
    operationLease: NativeVaultLease? = null,
    change: (NativeVaultTransaction) -> T,
  ): T {
    // This shadows the member authorize and is passed as a callback to records and the
    // transaction, so each stage also rechecks the per-operation lease.
    fun authorize() {
      this.authorize()
      operationLease?.requireActive()
    }
    // The copy keeps later changes to the caller's set out of the ids that were validated and
    // read.
    val frozen = ids.toSet()
    NativeVaultTransaction.validate(scope, frozen)
    authorize()
    val snapshot = records.authorizedSnapshot(scope, frozen, ::authorize)
    val original = mutableMapOf<String, ByteArray>()
    try {
      authorize()
      // The snapshot may return fewer records than requested, but never ids outside the frozen
      // set.
      require(snapshot.records.keys.all { it in frozen })
      // For example, three 6 MiB records reach 18 MiB on the third and fail the require; the outer
      // finally still zeroes the two already opened.
      var bytes = 0L
      snapshot.records.forEach { (id, box) ->
        authorize()
        val plain = session.open(id, box)
        original[id] = plain
        bytes += plain.size.toLong()
        // At most 16 MiB of plaintext per transaction.
        require(bytes <= 16_777_216L)
      }
      authorize()
      // Registration rechecks closed because close may have run since the last authorize.
      val transaction = synchronized(mutex) {
        if (closed) throw NativeVaultLocked()
        NativeVaultTransaction(frozen, original, snapshot.revision, ::authorize).also(transactions::add)
      }
      try {
        val result = change(transaction)
        authorize()
        records.validateAccess(scope, ::authorize)
        val staged = transaction.sealed(session)
        authorize()
        // If nothing was staged, no commit happens, but access is still revalidated.
        if (staged.isNotEmpty()) {
          records.commit(scope, snapshot.revision, staged, ::authorize)
        }
        records.validateAccess(scope, ::authorize)
        authorize()
        return result
      } finally {
        // The transaction is closed and unregistered whether change returns or throws.
        transaction.close()
        synchronized(mutex) { transactions.remove(transaction) }
      }
    } finally {
      // Zeroes every decrypted buffer opened here, on success or failure.
      original.values.forEach { it.fill(0) }
    }
  }

  fun requireActive() = authorize()

  fun requireScope(expected: NativeVaultScope) {
    // Authorizing first means a locked vault reports NativeVaultLocked, not a scope mismatch.
    authorize()
    require(scope == expected)
  }

  internal fun hardwareBindingLookup(): NativeHardwareDeviceBindingLookup? {
    authorize()
    // Only the account-authority vault may reach the hardware binding; other scopes get
    // IllegalArgumentException.
    require(scope.vault == "account-authority")
    return hardwareBinding
  }

  internal fun hardwareIdentityStage(): NativeHardwareDeviceIdentityStage {
    authorize()
    require(scope.vault == "account-authority")
    val snapshot = records.authorizedSnapshot(
      scope,
      setOf("account/device-identity"),
    ) { authorize() }
    return NativeHardwareDeviceIdentityStage.fromSnapshot(scope, snapshot).also {
      authorize()
    }
  }

  // The permit must belong to this access and name the target, and its source must equal this
  // scope; if building or owning the child throws, the derived session is closed.
  internal fun openRole(
    permit: NativeAccountPermit,
    target: NativeVaultScope,
    records: NativeAccountJournalRecords,
  ): NativeVaultAccess {
    permit.requireOwner(this)
    permit.requireTarget(target)
    requireScope(permit.source)
    val derived = session.deriveRole(target)
    var created: NativeVaultAccess? = null
    try {
      val access = NativeVaultAccess(
        scope = target,
        session = derived,
        records = records.guarded(permit),
        lease = NativeVaultLease {
          // The child stays usable only while both the permit and this parent are active.
          permit.requireActive(); requireActive(); true
        },
        onClosed = { created?.let { permit.detach(it); forget(it) } },
      )
      created = access
      permit.attach(access)
      // Owning the child means closing the parent also closes it.
      return own(access)
    } catch (failure: Exception) {
      derived.close()
      throw failure
    }
  }

  // A caller keeps no untracked open resource: if the access is locked or closed, or already holds
  // 32 resources, the resource is closed and the error rethrown.
  fun <T : AutoCloseable> own(resource: T): T {
    try {
      authorize()
      synchronized(mutex) {
        if (closed) throw NativeVaultLocked()
        require(resources.size < 32)
        resources += resource
      }
      return resource
    } catch (failure: Exception) {
      try {
        resource.close()
      } catch (ignored: Exception) {
      }
      throw failure
    }
  }

  // Removing before closing keeps a later close of this access from closing it again.
  fun release(resource: AutoCloseable) {
    forget(resource)
    resource.close()
  }

  fun forget(resource: AutoCloseable) {
    synchronized(mutex) { resources.remove(resource) }
  }

  override fun close() {
    // The lease is closed on every call, even a repeated one, before the closed flag makes the
    // rest run only once.
    lease.close()
    val (stopping, ordinary) = synchronized(mutex) {
      if (closed) return
      closed = true
      // The lists are copied and cleared inside the lock, and closing happens outside it.
      transactions.toList() to resources.toList().also {
        transactions.clear()
        resources.clear()
      }
    }
    try {
      session.close()
      stopping.forEach { it.close() }
      // Errors from owned resources are swallowed, while transaction errors propagate; onClosed
      // runs either way.
      ordinary.forEach { try { it.close() } catch (ignored: Exception) {} }
    } finally {
      onClosed()
    }
  }

  companion object {
    internal fun <T> batch(
      records: NativeVaultBatchRecords,
      requests: Map<NativeVaultAccess, Set<String>>,
      operationLease: NativeVaultLease?,
      change: (Map<NativeVaultAccess, NativeVaultTransaction>) -> T,
    ): T {
      val frozen = requests.mapValues { (_, ids) -> ids.toSet() }
      val scopes = frozen.mapKeys { (access, _) -> access.scope }
      // Snapshots and staged writes are keyed by scope, so two accesses sharing a scope would
      // collapse and are rejected.
      require(scopes.size == frozen.size)
      NativeVaultBatchBounds.requests(scopes)
      fun authorize() {
        // A lock on any one access closes that access and fails the whole batch.
        frozen.keys.forEach(NativeVaultAccess::authorize)
        operationLease?.requireActive()
      }
      authorize()
      val snapshots = records.snapshotBatch(scopes, ::authorize)
      require(snapshots.keys == scopes.keys)
      val transactions = linkedMapOf<NativeVaultAccess, NativeVaultTransaction>()
      var result: T? = null
      try {
        var bytes = 0L
        frozen.forEach { (access, ids) ->
          authorize()
          val snapshot = snapshots.getValue(access.scope)
          require(snapshot.records.keys.all { it in ids })
          val originals = linkedMapOf<String, ByteArray>()
          try {
            snapshot.records.forEach { (id, box) ->
              authorize()
              originals[id] = access.session.open(id, box).also {
                bytes += it.size.toLong()
                // At most 16 MiB of plaintext across the batch.
                require(bytes <= 16_777_216L)
              }
            }
            synchronized(access.mutex) {
              if (access.closed) throw NativeVaultLocked()
              transactions[access] = NativeVaultTransaction(ids, originals, snapshot.revision, ::authorize)
                  .also(access.transactions::add)
            }
          } catch (failure: Exception) {
            originals.values.forEach { it.fill(0) }
            throw failure
          }
        }
        result = change(transactions.toMap())
        authorize()
        // The plaintext limit is checked again after change, across all transactions; scopes with
        // no writes are then dropped.
        val staged = buildMap {
          var aggregate = 0L
          transactions.values.forEach { aggregate += it.bytes() }
          require(aggregate <= 16_777_216L)
          transactions.forEach { (access, transaction) ->
            put(access.scope, transaction.sealed(access.session))
          }
        }.filterValues { it.isNotEmpty() }
        var ciphertextBytes = 0L
        staged.values.forEach { write ->
          ciphertextBytes += write.values.fold(0L) { total, box ->
            total + (box?.body()?.size?.toLong() ?: 0L)
          }
        }
        require(ciphertextBytes <= 16_785_408L)
        authorize()
        records.commitBatch(
          snapshots.mapValues { (_, snapshot) -> snapshot.revision },
          staged,
          ::authorize,
        )
        authorize()
        // result was set by change before any path reaches here.
        return result as T
      } finally {
        transactions.forEach { (access, transaction) ->
          transaction.close()
          synchronized(access.mutex) { access.transactions.remove(transaction) }
        }
      }
    }
  }
}
