/*
 * Shared callback that takes one String argument and ignores it.
 */
package com.ixsalix.lumeterm

internal val noOpString: (String) -> Unit = {}
