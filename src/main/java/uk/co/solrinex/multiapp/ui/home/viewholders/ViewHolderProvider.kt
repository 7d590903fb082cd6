package uk.co.solrinex.multiapp.ui.home.viewholders

/** A view holder that shows one model. */
interface ViewHolderProvider<T> {
    fun bind(model: T)
}
