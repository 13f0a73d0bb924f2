/*
 * Wires the favorite, Twitter and Facebook share buttons for one asset and drives a TV-remote
 * highlight among them. Construction runs the three setup methods, which set the click handlers
 * and the first favorite icon. A favorite click flips the asset's flag at once and sends the add
 * or remove call on an IO coroutine. On TV, handleRemoteKey moves the shared selection field,
 * updateSelection paints a highlight on the matching foreground view, and Center clicks the
 * selected button.
 */
package ru.dalviza.sotalcloud.Menu.Module.Info

import android.content.Context
import android.view.KeyEvent
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import ru.dalviza.sotalcloud.Menu.Base.VisualElement
import ru.dalviza.sotalcloud.Net.AuthorizationRequest
import ru.dalviza.sotalcloud.Net.OperatorInfoRequest
import ru.dalviza.sotalcloud.R
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.Utility.Device
import ru.dalviza.sotalcloud.Utility.RemoteDeviceService
import ru.dalviza.sotalcloud.Utility.View.ColorImageView
import ru.dalviza.sotalcloud.api.Asset
import ru.dalviza.sotalcloud.social.FacebookConfig
import ru.dalviza.sotalcloud.social.FacebookHelper

class ItemInfoControlPanel(context: Context, view: View, private val asset: Asset) : VisualElement<View>(context, view) {
    internal var app = context.applicationContext as SotalcloudApplication
    private val favoriteButton = view.findViewById<View>(R.id.favorite_button)
    private val favoriteIcon = view.findViewById<ColorImageView>(R.id.favorite_icon)
    private val favoriteForeground = view.findViewById<View>(R.id.favorite_foreground)
    private val facebookButtonContainer = view.findViewById<View>(R.id.facebook_button_container)
    private val facebookButton = view.findViewById<View>(R.id.facebook_button)
    private val facebookForeground = view.findViewById<View>(R.id.facebook_foreground)
    private val twitterButton = view.findViewById<View>(R.id.twitter_button)
    private val twitterForeground = view.findViewById<View>(R.id.twitter_foreground)
    /**
     * The button currently highlighted for remote navigation, compared by reference (===) against
     * the button fields; it starts on the favorite button.
     */
    private var selection = favoriteButton

    init {

        setupFavoriteButton()
        setupTwitterButton()
        setupFacebookButton()
    }

    private fun setupFavoriteButton() {
        updateFavoriteIcon(asset!!.favorite)
        favoriteButton.setOnClickListener { v ->
            val favorite = asset!!.favorite
            asset!!.favorite = !asset!!.favorite
            // The icon flips before the request completes, and a failed request reverts the local
            // flag and the icon.
            updateFavoriteIcon(asset!!.favorite)
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    if (!favorite)
                        app!!.api.addToFavorites(asset!!.id)
                    else
                        app!!.api.removeFromFavorites(asset!!.id)
                } catch (e: Exception) {
                    // The catch block runs on the IO dispatcher, so the revert is posted to the
                    // icon's view to run on the UI thread.
                    favoriteIcon.post {
                        asset!!.favorite = favorite
                        updateFavoriteIcon(favorite)
                    }

                }
            }
        }
    }

    private fun setupTwitterButton() {
        // Falls back to an operator-specific URL (already percent-encoded) when no app URL is configured
        val linkToOperator= (
                if (OperatorInfoRequest.getSavedPlatformInfo() != null && OperatorInfoRequest.getSavedPlatformInfo().app_url != null && !OperatorInfoRequest.getSavedPlatformInfo().app_url.isEmpty())
                    OperatorInfoRequest.getSavedPlatformInfo().app_url
                else
                    "http%3A%2F%2F"+AuthorizationRequest.getOperatorExtId(context)+".media-portal.example"
                )

        facebookButton.setOnClickListener { onFacebookClicked() }
        // The tweet text is the base link, then an encoded "/asset/" segment and the asset id, all
        // inside the query string.
        twitterButton.setOnClickListener { delegate.showWebSite("https://twitter.com/intent/tweet?text=" + linkToOperator + "%2Fasset%2F" + asset.id) }
    }

    private fun setupFacebookButton() {
        // The Facebook button stays only when a share mode is set and the device is not a TV;
        // otherwise its whole container is hidden.
        if (app.facebookConfig.getShareMode() != null && Device.getType() !== Device.Type.TV)
            facebookButton.setOnClickListener { onFacebookClicked() }
        else
            facebookButtonContainer.visibility = View.GONE
    }

    private fun onFacebookClicked() {
        // Share modes other than APP and CONTENT make the click do nothing.
        when (app.facebookConfig.getShareMode()) {
            FacebookConfig.ShareMode.APP -> FacebookHelper.shareApp(context, app.facebookConfig)
            FacebookConfig.ShareMode.CONTENT -> FacebookHelper.share(context, app.facebookConfig, asset)
            else -> {}
        }
    }

    /**
     * The icon shows the action a click would take, so an asset already marked favorite gets the
     * unfavorite drawable.
     */
    internal fun updateFavoriteIcon(favorite: Boolean) {
        if (favorite)
            favoriteIcon.setImageResource(R.drawable.unfavorite)
        else
            favoriteIcon.setImageResource(R.drawable.favorite)
    }

    override fun enableTVSelection() {
        super.enableTVSelection()
        updateSelection()
    }

    override fun disableTVSelection() {
        super.disableTVSelection()

        // All three highlights are cleared, but selection is kept, so the next enableTVSelection
        // redraws the highlight on the same button.
        favoriteForeground.background = null
        facebookForeground.background = null
        twitterForeground.background = null
    }

    override fun updateViewStyle() {
        super.updateViewStyle()

        favoriteIcon.setColor(style.general.activeColor())
    }

    override fun handleRemoteKey(key: RemoteDeviceService.Key, keyCode: Int, event: KeyEvent): Boolean {
        // The base class handles the key first; if it consumes it, selection is left unchanged.
        val handled = super.handleRemoteKey(key, keyCode, event)
        if (handled) return true

        val previousSelection = selection

        when (key) {
            // Left moves only from Twitter to a visible favorite button, and Right only from
            // favorite to Twitter; any other key or position keeps the selection.
            RemoteDeviceService.Key.Left -> if (selection === twitterButton && favoriteButton!!.visibility == View.VISIBLE)
                selection = favoriteButton
            RemoteDeviceService.Key.Right -> if (selection === favoriteButton)
                selection = twitterButton
            // Center always reports the key as handled after clicking the selected button.
            RemoteDeviceService.Key.Center -> {
                selection!!.callOnClick()
                return true
            }
            else -> {}
        }
        updateSelection()
        // Handled only when the highlight moved, so Left on the favorite button returns false and
        // the key passes back to the caller.
        return selection !== previousSelection
    }

    private fun updateSelection() {
        // Only the foreground of the selected button gets the style's selection background; the
        // other two are set to null.
        favoriteForeground.setBackground(if (selection === favoriteButton) RemoteDeviceService.selectionBackground(style!!) else null)
        facebookForeground.setBackground(if (selection === facebookButton) RemoteDeviceService.selectionBackground(style!!) else null)
        twitterForeground.setBackground(if (selection === twitterButton) RemoteDeviceService.selectionBackground(style!!) else null)
    }
}
