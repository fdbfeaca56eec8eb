/*
 * Shared callback that takes two Int arguments and ignores both.
 */
package com.ixsalix.lumeterm

internal val noOpIntPair: (Int, Int) -> Unit = { _, _ -> }
