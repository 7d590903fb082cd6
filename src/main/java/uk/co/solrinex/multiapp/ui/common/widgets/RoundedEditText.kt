package uk.co.solrinex.multiapp.ui.common.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

/** The app's text field. */
class RoundedEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : EditText(context, attrs)
