/*
 * A Button with white text whose background tint follows its enabled state: the given colour when
 * enabled and the disabled colour otherwise.
 */
package uk.co.solrinex.multiapp.ui.common.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.Button
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import uk.co.solrinex.R

/** A button in the app's colour that greys out while disabled. */
class RoundedButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Button(context, attrs) {
    init {
        setTextColor(ContextCompat.getColor(context, R.color.white))
        // Applies the tint for the enabled state the view was inflated with, so the first draw
        // already matches that state.
        toggleEnabled(isEnabled)
    }

    fun toggleEnabled(enabled: Boolean, @ColorRes color: Int = R.color.colorPrimary) {
        isEnabled = enabled
        backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, if (enabled) color else R.color.disabled))
    }
}
