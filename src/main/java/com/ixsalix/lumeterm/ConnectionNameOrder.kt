/*
 * Sorts connections by lowercased name, so names differing only in case compare equal.
 */
package com.ixsalix.lumeterm

import kotlin.comparisons.compareValues

internal class ConnectionNameOrder : Comparator<Connection> {
    override fun compare(a: Connection, b: Connection): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
