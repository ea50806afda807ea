/*
 * Builds a binary hash tree over at most 100 one-time leaves and checks membership paths against
 * its root. Leaves and inner nodes are hashed under different domain text, so a leaf digest cannot
 * be replayed as a node digest. root, path and verify all pair nodes the same way through up or
 * its mirror, so a path taken from path verifies against root when it has exactly depth(count)
 * siblings.
 */
package app.zenberex.shell.security

object NativeRatchet3Tree {
    private const val LEAF = "pearl/ratchet3/one-time/1"

    private const val NODE = "pearl/ratchet3/one-time-node/1"

    fun leafInput(index: Int, point: ByteArray, kem: ByteArray): ByteArray {
        require(index in 0..<100)
        require(point.size == 65 && kem.size == 1568)
        return NativeRatchetCrypto.frame { out ->
            out.writeInt(index)
            out.write(point)
            out.write(kem)
        }
    }

    fun leaf(index: Int, point: ByteArray, kem: ByteArray): ByteArray {
        val input = leafInput(index, point, kem)
        return NativeRatchetCrypto.hash(
            NativeRatchetCrypto.frame { out ->
                NativeRatchetCrypto.text(out, LEAF)
                out.write(input)
            },
        )
    }

    fun node(left: ByteArray, right: ByteArray): ByteArray {
        require(left.size == 32 && right.size == 32)
        return NativeRatchetCrypto.hash(
            NativeRatchetCrypto.frame { out ->
                NativeRatchetCrypto.text(out, NODE)
                out.write(left)
                out.write(right)
            },
        )
    }

    // An odd node at the end of a level is paired with itself.
    private fun up(level: List<ByteArray>): List<ByteArray> =
        level.chunked(2).map { pair -> node(pair[0], pair.getOrElse(1) { pair[0] }) }

    fun root(leaves: List<ByteArray>): ByteArray {
        require(leaves.size <= 100)
        if (leaves.isEmpty()) return ByteArray(32)
        var level = leaves
        while (level.size > 1) level = up(level)
        return level.single().copyOf()
    }

    /**
     * Repeatedly halves the width, rounding up, and counts the steps. For example, 5 leaves go 5
     * to 3 to 2 to 1, so the depth is 3.
     */
    fun depth(count: Int): Int {
        require(count in 1..<101)
        var width = count
        var steps = 0
        while (width > 1) {
            width = (width + 1) / 2
            steps += 1
        }
        return steps
    }

    fun path(leaves: List<ByteArray>, index: Int): List<ByteArray> {
        require(leaves.size in 1..<101)
        require(index in leaves.indices)
        val siblings = ArrayList<ByteArray>()
        var level = leaves
        var position = index
        while (level.size > 1) {
            // An even position takes its right neighbour, or itself when it is last on an odd
            // level. An odd position takes its left neighbour. For 5 leaves at index 4, the
            // siblings are leaf 4 itself, then node 2 itself, then node 0, which gives 3 entries.
            siblings += (if (position % 2 == 0) level.getOrElse(position + 1) { level[position] } else level[position - 1])
                .copyOf()
            level = up(level)
            position /= 2
        }
        return siblings
    }

    fun verify(
        root: ByteArray,
        count: Int,
        index: Int,
        leaf: ByteArray,
        path: List<ByteArray>,
    ): Boolean {
        if (count !in 1..<101 || index !in 0..<count) {
            return false
        }
        // Requiring the full depth stops a short path from ending at an inner node and matching an
        // intermediate hash.
        if (path.size != depth(count)) {
            return false
        }
        if (path.any { it.size != 32 }) {
            return false
        }
        var value = leaf
        var position = index
        path.forEach { sibling ->
            value = if (position % 2 == 0) {
                node(value, sibling)
            } else {
                node(sibling, value)
            }
            position /= 2
        }
        return NativeRatchetCrypto.same(value, root)
    }
}
