/*
 * Orders bundle indexes by keepUntil in ascending order, so the earliest expiry sorts first.
 */
package app.zenberex.shell.security

private class NativeRatchet3MessagingBundleComparator : Comparator<NativeRatchet3Messaging.BundleIndex> {
    override fun compare(left: NativeRatchet3Messaging.BundleIndex, right: NativeRatchet3Messaging.BundleIndex): Int =
        left.keepUntil.compareTo(right.keepUntil)
}
