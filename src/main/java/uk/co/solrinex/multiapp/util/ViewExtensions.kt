/*
 * Small View helpers for visibility, fades and inflation into a parent. The @JvmName top-level
 * twins let Java callers pass the view as a plain argument.
 */
package uk.co.solrinex.multiapp.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

fun View.visibleIf(visible: Boolean) {
    // Hidden views use GONE, so they take no layout space.
    visibility = if (visible) View.VISIBLE else View.GONE
}

@JvmName("visibleIfView")
fun visibleIf(view: View, visible: Boolean) = view.visibleIf(visible)

fun View.makeGone() {
    visibility = View.GONE
}

fun View.makeInvisible() {
    visibility = View.INVISIBLE
}

fun View.makeVisible() {
    visibility = View.VISIBLE
}

fun View.displayIfNotEmpty(items: Collection<*>) = visibleIf(items.isNotEmpty())

fun View.fadeIn(duration: Long) {
    // Alpha is set to 0 before the view is made visible, so it never flashes at full opacity.
    alpha = 0f
    makeVisible()
    animate().alpha(1f).setDuration(duration)
}

/** Fades the view out, runs onFadedOut, then fades it back in. */
fun View.startFadeAnimation(duration: Long, onFadedOut: () -> Unit) {
    // onFadedOut runs while the view is fully transparent, which makes it the point to swap
    // content; the fade back in starts only after it returns.
    animate().alpha(0f).setDuration(duration).withEndAction {
        onFadedOut()
        animate().alpha(1f).setDuration(duration)
    }
}

@JvmName("startFadeAnimationOf")
fun startFadeAnimation(view: View, duration: Long, onFadedOut: () -> Unit) = view.startFadeAnimation(duration, onFadedOut)

/**
 * attachToRoot defaults to false: the parent supplies layout params, and the caller adds the view
 * itself, as the result adapter does with addView.
 */
fun ViewGroup.inflate(@LayoutRes layoutId: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)
