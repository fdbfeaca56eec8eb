/*
 * Renders a shell's output into a scrolling monospaced text view and turns key and input-method
 * events into the strings a shell expects. appendOutput passes each character through a small
 * escape-state machine and writes printable characters into the last line of a bounded line list
 * at a cursor. It then redraws the whole transcript and scrolls to the bottom. Size changes and
 * font changes both go through reportSize, which turns pixels into a character grid and calls
 * onResize only when the grid changes. The callbacks are public vars that the owner replaces to
 * receive input, size, taps and transcript saves.
 */
package com.ixsalix.lumeterm

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.text.method.ScrollingMovementMethod
import android.util.TypedValue
import android.view.KeyEvent
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

/**
 * The terminal view: the shell's output as text. Control sequences it does not draw are left out;
 * carriage return and backspace move the cursor on the current line. Typed keys go to onInput, the
 * size in characters to onResize.
 */
class TermuxTerminalSurface(context: Context, private val limit: Int = 2000) : TextView(context) {
    var onInput: (String) -> Unit = noOpString
    var onResize: (Int, Int) -> Unit = noOpIntPair
    var onTap: () -> Unit = noOpUnit
    var onSaveTranscript: (String, String) -> Unit = noOpStringPair
    var columns = 0
        private set
    var rows = 0
        private set

    /**
     * Starts with one line, and put always writes into the last one; with a limit of at least 1
     * the trim in appendOutput never empties it.
     */
    private val lines = mutableListOf(StringBuilder())
    /**
     * Column in the last line where the next character goes. After \r or \b it can sit inside the
     * line, so later characters overwrite rather than insert.
     */
    private var cursor = 0
    private var escape = 0 // 0 none, 1 after ESC, 2 in CSI, 3 in OSC
    /**
     * Kept so dismissUiDialogs can close the long-press menu if it is still open.
     */
    private var menu: AlertDialog? = null

    /** What the terminal shows, one line per screen line. */
    val transcript: String get() = lines.joinToString("\n")

    init {
        setBackgroundColor(Color.rgb(0x0B, 0x0E, 0x11))
        setTextColor(Color.rgb(0xE3, 0xE7, 0xEC))
        typeface = Typeface.MONOSPACE
        setPadding(8, 8, 8, 8)
        isFocusableInTouchMode = true
        isVerticalScrollBarEnabled = true
        movementMethod = ScrollingMovementMethod()
        // A tap takes focus before asking for the soft keyboard, because the input method attaches
        // only to a focused view.
        setOnClickListener {
            requestFocus()
            context.getSystemService(InputMethodManager::class.java)?.showSoftInput(this, 0)
            onTap()
        }
        setOnLongClickListener {
            menu = AlertDialog.Builder(context)
                .setItems(arrayOf(context.getString(R.string.save_transcript))) { _, _ -> onSaveTranscript("lumeterm-transcript.txt", transcript) }
                .show()
            // Returning true consumes the long press, so the click listener does not also fire.
            true
        }
    }

    fun setFontSize(sp: Int) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.toFloat())
        // Uses the current pixel size, so onResize fires only if the new text size changes the
        // character grid.
        reportSize(width, height)
    }

    /** Shows more of the shell's output. */
    fun appendOutput(text: String) {
        for (c in text) {
            when (escape) {
                // After ESC, '[' opens a CSI sequence and ']' an OSC string; any other character
                // ends the escape and is dropped, not drawn.
                1 -> escape = when (c) { '[' -> 2; ']' -> 3; else -> 0 }
                // A CSI sequence ends at its final character in '@'..'~'. Parameter characters
                // such as digits and ';' are skipped, so ESC [ 3 1 m draws nothing.
                2 -> if (c in '@'..'~') escape = 0
                // An OSC string ends at BEL, or at ESC, which goes back to state 1. There the
                // following backslash of an ESC-backslash terminator is swallowed.
                3 -> if (c == '\u0007') escape = 0 else if (c == '\u001b') escape = 1
                else -> when (c) {
                    '\u001b' -> escape = 1
                    '\r' -> cursor = 0
                    '\n' -> { lines.add(StringBuilder()); cursor = 0 }
                    '\b' -> if (cursor > 0) cursor--
                    '\t' -> repeat(8 - cursor % 8) { put(' ') }
                    else -> if (c >= ' ') put(c)
                }
            }
        }
        // Trims the oldest lines only after the whole chunk is processed, so a chunk with many
        // newlines can briefly exceed limit.
        while (lines.size > limit) lines.removeAt(0)
        setText(transcript)
        // Height of all laid-out text minus the visible content height; a positive value is how
        // far to scroll to bring the last line into view. A null layout counts as 0.
        val overflow = (layout?.getLineTop(lineCount) ?: 0) - (height - paddingTop - paddingBottom)
        if (overflow > 0) scrollTo(0, overflow)
    }

    private fun put(c: Char) {
        val line = lines.last()
        // Overwrites at the cursor when it is inside the line and appends at the end, so "abc\rX"
        // leaves "Xbc".
        if (cursor < line.length) line.setCharAt(cursor, c) else line.append(c)
        cursor++
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        reportSize(w, h)
    }

    private fun reportSize(w: Int, h: Int) {
        // The width of 'M' in the monospaced font stands for one cell; the floor of 1 keeps the
        // division away from zero.
        val charWidth = paint.measureText("M").coerceAtLeast(1f)
        // Example: 1000 px wide with 8 px padding on each side and 'M' at 12 px gives 984 / 12 =
        // 82 columns.
        val cols = ((w - paddingLeft - paddingRight) / charWidth).toInt().coerceAtLeast(1)
        val rowCount = ((h - paddingTop - paddingBottom) / lineHeight.coerceAtLeast(1)).coerceAtLeast(1)
        // Zero sizes from before layout are ignored, and an unchanged grid does not fire onResize
        // again.
        if (w > 0 && h > 0 && (cols != columns || rowCount != rows)) {
            columns = cols
            rows = rowCount
            onResize(cols, rowCount)
        }
    }

    /**
     * Tells the system this view takes text input, so the soft keyboard can attach to it.
     */
    override fun onCheckIsTextEditor(): Boolean = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN
        // With fullEditor false the connection keeps no editable text; every commit is forwarded
        // to onInput and nothing is stored in the view.
        return object : BaseInputConnection(this, false) {
            override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
                onInput(text.toString())
                return true
            }

            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                // Each character deleted before the cursor becomes one DEL, the same character the
                // hardware Backspace key sends below; afterLength is not used.
                repeat(beforeLength) { onInput("\u007f") }
                return true
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val text = when (keyCode) {
            KeyEvent.KEYCODE_ENTER -> "\r"
            KeyEvent.KEYCODE_DEL -> "\u007f"
            KeyEvent.KEYCODE_TAB -> "\t"
            else -> event.unicodeChar.takeIf { it != 0 }?.toChar()?.toString()
        } ?: return super.onKeyDown(keyCode, event)
        onInput(text)
        return true
    }

    /** Closes the dialogs this view opened. */
    fun dismissUiDialogs() {
        menu?.dismiss()
        menu = null
    }
}
