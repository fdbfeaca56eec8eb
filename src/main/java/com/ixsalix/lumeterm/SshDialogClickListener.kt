/*
 * Acts as the click listener for a dialog that uses an EditText and a CheckBox. Each click passes
 * the clicked view, those widgets, the dialog itself, the connection and history, and the host,
 * port, user, key, save and error states to onDialogClick.
 */
package com.ixsalix.lumeterm

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.EditText

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlin.jvm.internal.Ref

/**
 * flag is a Ref.BooleanRef, which is a shared mutable box, so any value that onDialogClick writes
 * to it is visible to every other holder of the same Ref.
 */
internal class SshDialogClickListener(
    private val input: EditText,
    private val context: Context,
    private val flag: Ref.BooleanRef,
    private val connection: Connection,
    private val checkBox: CheckBox,
    private val history: SnapshotStateList<List<String>>,
    private val dialog: AlertDialog,
    private val hostState: MutableState<String>,
    private val portState: MutableState<String>,
    private val userState: MutableState<String>,
    private val keyState: MutableState<String>,
    private val saveState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) : View.OnClickListener {
    override fun onClick(view: View) = onDialogClick(
        view = view,
        input = input,
        context = context,
        flag = flag,
        connection = connection,
        checkBox = checkBox,
        history = history,
        dialog = dialog,
        hostState = hostState,
        portState = portState,
        userState = userState,
        keyState = keyState,
        saveState = saveState,
        errorState = errorState,
    )
}
