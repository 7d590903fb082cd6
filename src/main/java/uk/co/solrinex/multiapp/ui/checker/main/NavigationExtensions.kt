package uk.co.solrinex.multiapp.ui.checker.main

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.navigation.NavController

/** Navigates by action only when the current destination has it, so a double tap does not crash. */
fun NavController.navigateSafe(@IdRes resId: Int, args: Bundle?) {
    if (currentDestination?.getAction(resId) != null) navigate(resId, args)
}
