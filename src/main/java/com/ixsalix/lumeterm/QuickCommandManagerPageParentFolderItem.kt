package com.ixsalix.lumeterm

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// List item that lets the user pick the parent folder of a quick command.
internal class QuickCommandManagerPageParentFolderItem(
    val selectedParentExpandedDelegate: MutableState<Boolean>,
    val folderOptions: List<Pair<String, List<Int>>>,
    val rootFolderLabel: String,
    val selectedParentPathDelegate: MutableState<List<Int>>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The expansion flag and selected path are passed as state holders, so the selector sees
        // their current values. folderOptions and rootFolderLabel are fixed for this instance.
        ParentFolderSelector(
            selectedParentExpandedDelegate,
            folderOptions,
            rootFolderLabel,
            selectedParentPathDelegate
        )
    }
}
