/*
 * Wraps one EditText that fills the view, set to numeric password input, and forwards each text
 * change to an optional InputEndListener: first input from onTextChanged, then afterTextChanged
 * with the final text. The text property reads the field directly, so it works with no listener
 * set.
 */
package com.obnonia.token.ui

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import android.widget.FrameLayout

/**
 * The six-digit password field.
 */
class CodeEditView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    interface InputEndListener {
        fun afterTextChanged(str: String?)

        fun input(str: String?)
    }

    private val editText = EditText(context)
    private var listener: InputEndListener? = null

    val text: String
        get() = editText.text.toString()

    init {
        editText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        // The LengthFilter also applies to setText, so typing or setting 1234567 leaves 123456.
        editText.filters = arrayOf(InputFilter.LengthFilter(6))
        editText.background = null
        editText.hint = "六位数字密码"
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                listener?.afterTextChanged(s?.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                listener?.input(s?.toString())
            }
        })
        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setOnInputEndCallBack(listener: InputEndListener) {
        this.listener = listener
    }
}
