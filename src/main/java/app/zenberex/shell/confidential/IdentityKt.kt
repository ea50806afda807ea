@file:JvmName("IdentityKt")

package app.zenberex.shell.confidential

// The all-ones u32 marks an absent one-time prekey on the wire;
// `verifyBundle` refuses every bundle whose ids would collide with it.
const val NO_ONE_TIME: Long = 0xFFFFFFFFL
