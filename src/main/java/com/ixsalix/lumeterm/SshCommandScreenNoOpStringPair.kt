/*
 * Shared callback that takes two String arguments and ignores both.
 */
package com.ixsalix.lumeterm

internal val noOpStringPair: (String, String) -> Unit = { _, _ -> }
