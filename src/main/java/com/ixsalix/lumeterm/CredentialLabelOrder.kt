package com.ixsalix.lumeterm

import kotlin.comparisons.compareValues

// Orders credentials by name, falling back to the id when the name is blank.
internal class CredentialLabelOrder : Comparator<Credential> {
    override fun compare(a: Credential, b: Credential): Int {
        // Lowercased so case is ignored, including for the id fallback.
        val aa = a.name.ifBlank { a.id }.lowercase()
        val bb = b.name.ifBlank { b.id }.lowercase()
        return compareValues(aa, bb)
    }
}
