/*
 * Marks a sync that was refused because another one already holds the flag.
 */
package com.ixsalix.lumeterm

class SyncInProgressException : IllegalStateException()
