/*
 * Keeps a per-conversation group membership record: the party holding authority, the current epoch
 * with its digest, and signed membership packets stored in a ring of epoch slots. Incoming packets
 * are checked first: the issuer is read from the packet, its roster certificate is checked, and
 * NativeMessagingFanoutMembership verifies the signature. accept then checks epoch chaining and
 * any handoff proof. Its final transaction compares the stored current header, the stored
 * authority and the removed directory records with the values read earlier, and fails with
 * NativeVaultConflict on any change. Every read path (epoch, current, at) verifies the stored
 * packet again. prepare and prepareHandoff only build drafts for the local device and never write.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

/**
 * 群组成员关系与 authority 的本地存储与验证。
 */
class NativeRatchet3Groups(private val stores: NativeMessagingVaults) {

 /**
  * The local scope is captured once, and all later account, realm and device comparisons use it.
  */
 private val local = stores.localMessagingScope()

 /**
  * The input must be 1 to 128 characters from the allowed set, otherwise require throws
  * IllegalArgumentException. It is then hashed, so key length does not depend on the conversation,
  * and kind keeps the authority, current and epoch keys apart.
  */
 private fun id(c:String, kind:String): String {
  require(Regex("[A-Za-z0-9_:-]{1,128}").matches(c))
  return "ratchet3/group-$kind/${NativeRatchet3.hex(NativeRatchetCrypto.hash(c.toByteArray(Charsets.US_ASCII)))}"
 }

 /**
  * The local account resolves to the local device roster; any other account goes through
  * stores.peers.ordinary.
  */
 private fun roster(authorityAccount:String): NativeDeviceRoster =
  if(authorityAccount == local.account) stores.localDeviceRoster() else stores.peers.ordinary(authorityAccount)

 /**
  * Throws NativeGroupAuthorityUnapproved when policy does not treat the party as current, and
  * IllegalArgumentException when its device is absent from the roster.
  */
 private fun certificate(party: NativeRatchetParty): NativeDeviceCertificate {
  val roster = roster(party.scope.account)
  if (!NativeRatchet3Policy.current(party, roster)) throw NativeGroupAuthorityUnapproved()
  return requireNotNull(roster.device(party.device))
 }

 /** 首次为会话写入 authority 时返回 true；已存有不同 authority 时要求转移证明。 */
 fun adoptAuthority(conversation:String, authority: NativeRatchetParty): Boolean {
  stores.requireActive()
  require(authority.scope.realm == local.realm)
  certificate(authority)
  val bytes = NativeMessagingFanoutMembership.partyBytes(authority)
  // The first write wins. Repeating the call with the same scope, device and certificate returns
  // false, a different party throws, and the stored bytes are zeroed on both paths.
  return stores.messageState.transaction(setOf(id(conversation,"authority"))){ vault ->
   vault[id(conversation,"authority")]?.let{ previous ->
    try {
     val held = NativeMessagingFanoutMembership.party(ByteBuffer.wrap(previous))
     if(held.scope != authority.scope || held.device != authority.device || held.certificate != authority.certificate)
      throw NativeGroupAuthorityHandoffRequired()
    } finally { previous.fill(0) }
    false
   } ?: run { vault.put(id(conversation,"authority"), bytes); true }
  }
 }

 /**
  * Returns null when no authority is stored for the conversation.
  */
 private fun held(conversation:String): NativeRatchetParty? = stores.messageState
  .transaction(setOf(id(conversation,"authority"))){ it[id(conversation,"authority")] }?.let {
   try { NativeMessagingFanoutMembership.party(ByteBuffer.wrap(it)) } finally { it.fill(0) }
  }

 private fun same(a: NativeRatchetParty, b: NativeRatchetParty) =
  a.scope == b.scope && a.device == b.device && a.certificate == b.certificate

 /**
  * Builds the local party from the local roster: device certificate digest, roster revision and
  * roster digest, all hex where hashed.
  */
 private fun signer(): NativeRatchetParty {
  val roster = stores.localDeviceRoster()
  return NativeRatchetParty(roster.scope, local.device,
   NativeRatchet3.hex(requireNotNull(roster.device(local.device)).digest()), roster.revision,
   NativeRatchet3.hex(roster.digest()))
 }

 /**
  * Skips the fixed outer fields in order and decodes the party from the inner header. A wrong
  * leading format value fails require before any party is read.
  */
 private fun issuer(packet: ByteArray): NativeRatchetParty = with(NativeRatchetCrypto) {
  // 只截取签名成员关系的签名者以选择 authority；完整签名由 NativeMessagingFanoutMembership.verify 验证。
  val outer = ByteBuffer.wrap(ByteBuffer.wrap(packet).bytes(2048))
  require(outer.int == 1346850120 && outer.int == 1 && outer.int == 2)
  outer.bytes(256)
  outer.bytes(128)
  outer.long
  outer.bytes(64)
  val header = ByteBuffer.wrap(outer.bytes(1024))
  NativeMessagingFanoutMembership.party(header)
 }

 private fun verify(c:String, packet: ByteArray, pages:List<ByteArray>): NativeVerifiedMembership {
  val authority = issuer(packet)
  // The receipt binds realm, conversation and the hash of the authority encoding, and
  // certificate(authority) makes the issuer pass roster policy too.
  val receipt = NativeGroupAuthorityApprovalReceipt.approved(local.realm,c,authority,NativeRatchet3.hex(NativeRatchetCrypto.hash(NativeMessagingFanoutMembership.partyBytes(authority))))
  val membership = NativeMessagingFanoutMembership.verify(receipt,certificate(authority),packet,pages)
  require(membership.conversation == c)
  return membership
 }

 /** 仅作安装前预览；不写入本地状态。 */
 fun prepare(conversation:String, epoch:Long, previous:String, targets:List<NativeRatchetParty>): NativeRatchet3MembershipDraft {
  stores.requireActive()
  val me = signer(); val held = held(conversation)
  // The chaining rule applies only when another account holds authority. If the local account
  // holds it or nothing is held, any epoch may be drafted.
  if(held != null && held.scope.account != local.account){
   val current = current(conversation)
   // 由其他帐号持有 authority 时，新 epoch 必须紧接当前 epoch。
   require(current != null && current.epoch + 1L == epoch)
  }
  // Every target must pass the certificate check, so one unapproved device fails the whole draft.
  targets.forEach(::certificate)
  // The local device entry is replaced by the freshly built signer, so its certificate and roster
  // fields match the current local roster.
  val wire = targets.map { if(it.scope == me.scope && it.device == me.device) me else it }
  val (header, pages) = NativeMessagingFanoutMembership.unsigned(conversation, epoch, previous, me, wire)
  // The two counts are distinct accounts and total targets: A/d1, A/d2 and B/d1 give 2 and 3.
  return NativeRatchet3MembershipDraft(conversation,epoch,header,pages,me.scope,targets.map{it.scope.account}.toSet().size,targets.size)
 }

 /** 由当前 authority 本机签名、把管理权转给成员帐号的转移证明。 */
 fun prepareHandoff(conversation:String, account:String): NativeRatchet3HandoffDraft {
  stores.requireActive()
  // Unlike id, this pattern has no colon. Handing off to the local account is rejected.
  require(Regex("[A-Za-z0-9_-]{1,128}").matches(account) && account != local.account)
  val authority=signer(); val held=current(conversation) ?: throw NativeOutgoingUnavailable()
  // Only the current authority's own device may hand off, and only to an account already among the
  // targets.
  if(!same(held.authority,authority) || held.targets.none{it.scope.account == account}) throw IllegalArgumentException("Failed requirement.")
  // The draft targets the next epoch: with held epoch 7 the statement binds epoch 8 and the
  // current digest.
  return NativeRatchet3HandoffDraft(conversation,held.epoch + 1L,held.digest,account,handoffStatement(authority,conversation,held.epoch + 1L,held.digest,account))
 }

 /** authority 换到其他帐号时，要求旧 authority 签名的转移证明。 */
 private fun succeed(c:String,held:NativeRatchetParty?,next:NativeVerifiedMembership,handoff:ByteArray?) {
  // Proof is needed only when the account changes. A device switch within the same account passes
  // without one.
  if(held != null && !same(held,next.authority) && held.scope.account != next.authority.scope.account){
   if(handoff == null) throw NativeGroupAuthorityHandoffRequired()
   // If the old authority no longer passes policy, its signature cannot be checked, so the handoff
   // is refused.
   val oldCertificate = try { certificate(held) } catch(_:NativeGroupAuthorityUnapproved) { throw NativeGroupAuthorityHandoffRequired() }
   // The statement is rebuilt from the incoming epoch and previous digest, so it must match
   // exactly what prepareHandoff signed.
   if(!NativeP256.verify(oldCertificate.signingPublic(),handoffStatement(held,c,next.epoch,next.previous,next.authority.scope.account),handoff)) throw NativeGroupAuthorityHandoffRequired()
  }
 }

 fun accept(conversation:String, packet: ByteArray, pages:List<ByteArray>, handoff: ByteArray? = null): NativeVerifiedMembership {
  stores.requireActive(); val next=verify(conversation,packet,pages); val current=current(conversation)
  // Resubmitting the same signed epoch is idempotent and returns the stored version without
  // touching state.
  if(current != null && current.digest == next.digest) return current // 同一签名 epoch 重复提交时直接返回。
  val held=held(conversation); succeed(conversation,held,next,handoff)
  // With current epoch 5 and digest D, the next packet must be epoch 6 with previous D. The first
  // install may use any epoch.
  require(current == null || next.epoch == current.epoch + 1 && next.previous == current.digest)
  // Devices dropped by the new membership, except the local device, are mapped to their directory
  // record keys.
  val removed=(current?.targets.orEmpty())
   .filterNot { old -> next.targets.any { it.scope == old.scope && it.device == old.device } }
   .filterNot { it.scope.account == local.account && it.device == local.device }
   .map{NativeRatchet3Directory.record(conversation,it.scope.account,it.device)}
  // 任一对象与先前读取时不同都必须失败；删除旧记录与安装新 authority 在同一个事务内提交。
  val removedPrevious=if(removed.isEmpty()) emptyMap() else stores.messageState.transaction(removed.toSet()){ vault-> removed.associateWith{vault[it]} }
  // Each entry in a removed record also loses its outgoing state and start keys.
  val deletedOutgoing=removedPrevious.values.filterNotNull().flatMap{ NativeRatchet3Directory.decode(it).entries.flatMap{e -> listOf("ratchet3/state/${e.id}", "ratchet3/start/${e.id}")} }.toSet()
  val slot=slot(conversation,next.epoch)
  // Every key read or written must be declared in this set.
  stores.messageState.transaction(setOf(id(conversation,"current"),id(conversation,"authority"),slot) + removed + deletedOutgoing){ vault ->
   vault[id(conversation,"current")]?.let{ header ->
    try {
     val b=ByteBuffer.wrap(header)
     require(b.int == 1347569475 && b.int == 1)
     // A stored epoch different from the one read earlier means a concurrent install.
     if(current == null || b.long != current.epoch) throw NativeVaultConflict()
     val digest=ByteArray(32); b.get(digest)
     if(NativeRatchet3.hex(digest) != current.digest) throw NativeVaultConflict()
    } finally { header.fill(0) }
   } ?: require(current == null)
   // 存储的 authority 必须仍与读取时持有的一致。
   vault[id(conversation,"authority")]?.let{ old ->
    try {
     val previous = NativeMessagingFanoutMembership.party(ByteBuffer.wrap(old))
     // The stored authority must equal the one read earlier, by value or by scope, device and
     // certificate.
     if(!(previous == held || held != null && same(previous,held))) throw NativeVaultConflict()
    } finally { old.fill(0) }
   } ?: run { if(held != null) throw NativeVaultConflict() }
   removedPrevious.forEach { (key, expected) ->
    val actual = vault[key]
    try {
     // Two nulls match. Otherwise the bytes are compared through NativeRatchetCrypto.same.
     val matches = if(actual == null || expected == null) actual == null && expected == null
      else NativeRatchetCrypto.same(actual, expected)
     if(!matches) throw NativeVaultConflict()
    } finally { actual?.fill(0) }
    vault.remove(key)
   }
   deletedOutgoing.forEach(vault::remove)
   vault.put(id(conversation,"authority"), NativeMessagingFanoutMembership.partyBytes(next.authority))
   // Layout: format int, version 1, epoch, then the 32-byte digest. epoch() and the check above
   // read this layout.
   vault.put(id(conversation,"current"), NativeRatchetCrypto.frame{ writeInt(1347569475); writeInt(1); writeLong(next.epoch); write(NativeMessagingFanoutCodec.unhex(next.digest))})
   // Layout: epoch, length-prefixed signed header, page count, then each page length-prefixed. at
   // parses it back in the same order.
   vault.put(slot, NativeRatchetCrypto.frame{ writeLong(next.epoch); val h=next.signedHeader(); writeInt(h.size); write(h); val ps=next.targetPages(); writeInt(ps.size); ps.forEach{ writeInt(it.size); write(it)} })
  }
  // The copies of the removed records are zeroed only after the commit.
  removedPrevious.values.forEach{ it?.fill(0) }
  return next
 }

 /** 不带转移证明地安装已签名的成员关系。 */
 fun install(conversation:String, packet: ByteArray, pages:List<ByteArray>) = accept(conversation,packet,pages)

 /**
  * There are four slots, so epochs 5 and 9 share a slot and the newer one overwrites the older.
  */
 private fun slot(c: String, epoch: Long) = id(c, "epoch-${epoch % SLOTS}")

 /**
  * Returns null when the slot is empty or holds another epoch, for example when asking for 5 while
  * the slot holds 9.
  */
 fun at(conversation: String, epoch: Long): NativeVerifiedMembership? {
  stores.requireActive()
  val stored = stores.messageState.transaction(setOf(slot(conversation, epoch))){ it[slot(conversation, epoch)] } ?: return null
  try {
   val input = ByteBuffer.wrap(stored)
   if (input.long != epoch) return null
   val header = with(NativeRatchetCrypto) { input.bytes(2200) }
   val pageCount = input.int
   // The page count must be 1 to 512. Lengths are bounded by the limits passed to bytes.
   require(pageCount in 1..512)
   val pages = ArrayList<ByteArray>(pageCount)
   repeat(pageCount) { pages += with(NativeRatchetCrypto) { input.bytes(65536) } }
   // Trailing bytes reject the stored record.
   require(!input.hasRemaining())
   // Stored packets are verified again on every read, so a certificate that fails policy now makes
   // reads throw.
   val verified = verify(conversation, header, pages); require(verified.epoch == epoch)
   return verified
  } finally { stored.fill(0) }
 }

 /**
  * Returns 0 when there is no current header, and current treats 0 or less as no membership.
  */
 fun epoch(conversation:String): Long = stores.messageState
  .transaction(setOf(id(conversation,"current"))){ it[id(conversation,"current")] }?.let{
    try { val b=ByteBuffer.wrap(it); require(b.int == 1347569475 && b.int == 1); b.long } finally { it.fill(0) }
   } ?: 0L

 fun current(conversation: String): NativeVerifiedMembership? {
  val v = epoch(conversation); if(v <= 0L) return null
  // current 指向的 slot 缺失或已被其他 epoch 覆盖时视为冲突。
  return at(conversation, v) ?: throw NativeVaultConflict()
 }

 /** 返回 roster 无法验证或落后于成员关系所记录版本的对端帐号。 */
 fun stale(conversation: String): Set<String> {
  // Example: a target recorded with roster revision 4 while the peer roster is at 3 marks that
  // account stale. Local targets are skipped.
  val current = current(conversation) ?: return emptySet()
  return current.targets.filterNot{it.scope.account == local.account}.groupBy{it.scope.account}.filter { (account, targets) ->
   val remote = try { stores.peers.ordinary(account) } catch(_: NativePeerUnverified) { null }
   remote == null || targets.any { it.rosterRevision > remote.revision }
  }.keys
 }

 companion object {
  const val SLOTS = 4

  /**
   * Domain-separated under the authority scope. prepareHandoff signs this statement and succeed
   * verifies it, so changing the field order invalidates existing proofs.
   */
  fun handoffStatement(authority: NativeRatchetParty, conversation:String, epoch:Long, previous:String, account:String): ByteArray =
   authority.scope.context("pearl/group-membership/handoff/draft1", NativeRatchetCrypto.frame {
    NativeRatchetCrypto.text(this,conversation); writeLong(epoch); NativeRatchetCrypto.text(this,previous)
    NativeRatchetCrypto.text(this,account); NativeRatchetCrypto.text(this,authority.device); NativeRatchetCrypto.text(this,authority.certificate)
   })
 }
}
