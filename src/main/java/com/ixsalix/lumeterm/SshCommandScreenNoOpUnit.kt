/*
 * Shared callback with no arguments whose invocation does nothing.
 */
package com.ixsalix.lumeterm

internal val noOpUnit: () -> Unit = {}
