/*
 * Collects up to three optional text-change callbacks through a builder-style block.
 * addTextWatcher in ViewExt.kt fills one instance by running the caller's block, then forwards
 * each TextWatcher event to whichever callback was set and skips the rest. Calling a setter twice
 * keeps only the last action.
 */
package com.zenveren.transaction.utils

import android.text.Editable

class TextChangeListener {

    internal var actionAfterTextChanged: ((Editable) -> Unit)? = null

    fun afterTextChanged(action: (s: Editable) -> Unit) {
        actionAfterTextChanged = action
    }

    internal var actionBeforeTextChanged: ((s: CharSequence, start: Int, count: Int, after: Int) -> Unit)? = null

    fun beforeTextChanged(action: (s: CharSequence, start: Int, count: Int, after: Int) -> Unit) {
        actionBeforeTextChanged = action
    }

    internal var actionOnTextChanged: ((s: CharSequence, start: Int, before: Int, count: Int) -> Unit)? = null

    fun onTextChanged(action: (s: CharSequence, start: Int, before: Int, count: Int) -> Unit) {
        actionOnTextChanged = action
    }

}
