package com.ixsalix.lumeterm

import android.content.Context

/** The text a user is shown for an error: its message, or its type when it has none. */
fun userErrorText(context: Context, error: Throwable): String =
    error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName
