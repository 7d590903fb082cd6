package uk.co.solrinex.multiapp.ui.home.viewholders

import android.content.Intent
import android.net.Uri
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import uk.co.solrinex.R
import uk.co.solrinex.multiapp.data.model.items.HomeAdapterItem

/**
 * Shows a banner advert in container. An AdMob banner (source "admob") is an ad service that is
 * not rebuilt here: a plain stand-in view takes its place. Other banners show their link, which a
 * tap opens. tag names the placement.
 */
class BannerAdViewHolderProvider(
    private val activity: FragmentActivity?,
    private val container: FrameLayout,
    private val tag: String
) : ViewHolderProvider<HomeAdapterItem.BannerAdItem> {

    override fun bind(model: HomeAdapterItem.BannerAdItem) {
        cleanup()
        val context = activity ?: container.context
        val view = TextView(context).apply {
            this.tag = this@BannerAdViewHolderProvider.tag
            setBackgroundResource(R.color.advertBackground)
            setPadding(16, 16, 16, 16)
            if (model.source == "admob") {
                text = context.getString(R.string.advert_admob)
            } else {
                text = context.getString(R.string.advert_banner, model.url ?: "")
                model.url?.let { url -> setOnClickListener { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
            }
        }
        container.addView(view)
    }

    fun cleanup() {
        container.removeAllViews()
    }
}
