/*
 * Orders proxy nodes alphabetically by label, so letter case never changes the sort order.
 */
package com.ixsalix.lumeterm

class ProxyNodeNameComparator(
    // 优先用 name，空白时回退 host，并统一小写比较。
) : Comparator<ProxyNode> {
    override fun compare(left: ProxyNode, right: ProxyNode): Int {
        // Example: name "Beta" against a blank name with host "alpha" compares "beta" to "alpha",
        // so the second node sorts first.
        val leftName = left.name.ifBlank { left.host }.lowercase()
        val rightName = right.name.ifBlank { right.host }.lowercase()
        return compareValues(leftName, rightName)
    }
}
