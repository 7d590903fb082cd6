package uk.co.solrinex.multiapp.ui.base

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/** A screen without a view model: its view is inflated from layoutId. */
abstract class BaseFragmentWithoutViewModel(@LayoutRes layoutId: Int) : Fragment(layoutId)
