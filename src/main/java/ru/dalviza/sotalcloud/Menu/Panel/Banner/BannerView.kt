/*
 * A selectable panel view that shows a banner image with a description bar of logo, title and
 * subtitle. The bannerVisible flag collapses the view. hide sets it and requests layout, after
 * which onMeasure reports zero height and getMarginInset drops the style margins, so the banner
 * takes no space. updateStyle resizes the image to the showcase banner size from the current
 * style.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Banner

import android.content.Context
import android.widget.TextView

import ru.dalviza.sotalcloud.AppDecisionConfig
import ru.dalviza.sotalcloud.Menu.Panel.Item.BaseSelectionView
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.Utility.Data.Inset
import ru.dalviza.sotalcloud.Utility.Style.ViewService
import ru.dalviza.sotalcloud.Utility.View.NetImageView
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.api.Resource
import android.view.View

open class BannerView(context: Context) : BaseSelectionView(context, R.layout.panel_banner) {

    protected val imageView: NetImageView = findViewById(R.id.banner_image)
    protected val logoView: NetImageView = findViewById(R.id.logo_view)

    protected val descriptionBar: View = findViewById(R.id.description_bar)
    protected val titleLabel: TextView = findViewById(R.id.title_label)
    protected val subtitleLabel: TextView = findViewById(R.id.subtitle_label)

    /**
     * Read by onMeasure and getMarginInset. Change it only together with requestLayout so that a
     * new measurement picks it up.
     */
    private var bannerVisible = true

    init {
        // This global setting is applied once, at construction. A later setAsset call can make the
        // logo visible again.
        if (AppDecisionConfig.hideDescriptionBarInBanner) {
            subtitleLabel.visibility = View.GONE
            logoView.visibility = View.GONE
            titleLabel.visibility = View.GONE
            descriptionBar.visibility = View.GONE
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The width stays as measured, so only the height collapses to zero.
        if (!bannerVisible) {
            setMeasuredDimension(measuredWidth, 0)
        }
    }

    fun hide() {
        bannerVisible = false
        requestLayout()
    }

    private fun show() {
        bannerVisible = true
        requestLayout()
    }

    fun setBannerImage(image: Resource) {
        imageView.setResource(image)
    }

    /**
     * The logo is shown only for channel assets that have a poster, and it is hidden for any other
     * asset. This way a reused view does not keep an earlier logo.
     */
    fun setAsset(asset: Asset) {
        val logo = asset.getPoster()

        if(asset.type == "channel" && logo != null) {
            logoView.setResource(logo)
            logoView.visibility = View.VISIBLE
        } else {
            logoView.visibility = View.GONE
        }

        titleLabel.setText(asset.name)
        subtitleLabel.setText(asset.description)
    }

    fun setDisplayName(displayNameString: String) {
        titleLabel.setText(displayNameString)
    }

    fun setActionBanner(actionLink: String?) {
        descriptionBar.visibility = View.GONE
    }

    override fun updateStyle() {
        super.updateStyle()

        ViewService.changeViewSize(imageView, style.showcase.bannerSize())
    }

    /**
     * A hidden banner returns an empty inset, so no margin is left around the collapsed view.
     */
    override fun getMarginInset(): Inset {
        return if (bannerVisible) {
            Inset(0, style.banner.topMargin(), 0, style.banner.bottomMargin())
        } else {
            Inset()
        }
    }
}
