/*
 * Turns an ad into a tappable panel entry. The constructor shows the ad's first picture on its
 * BannerView, and a tap routes the ad's URL by its scheme. Asset links run on a main-thread
 * coroutine that fetches the asset on the IO dispatcher and opens the info module for its type
 * while the screen is blocked. Web links go straight to the delegate's site viewer.
 */
package ru.dalviza.sotalcloud.Menu.Panel.Banner

import android.content.Context
import android.net.Uri
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.dalviza.sotalcloud.Menu.Controller.ModuleDelegate
import ru.dalviza.sotalcloud.Menu.Fabric.ModuleType
import ru.dalviza.sotalcloud.Menu.Panel.Item.PanelItem
import ru.dalviza.sotalcloud.SotalcloudApplication
import ru.dalviza.sotalcloud.api.Ad
import ru.dalviza.sotalcloud.api.Asset

class BannerPanelItem : PanelItem<BannerView> {

    private val app: SotalcloudApplication
    private val banner: Ad

    constructor(context: Context, view: BannerView, banner: Ad) : super(context, view) {
        this.app = context.applicationContext as SotalcloudApplication
        this.banner = banner

        // An ad with no pictures leaves the image unset instead of failing.
        banner.pictures.getOrNull(0)?.let {
            view.setBannerImage(it)
        }
    }

    override fun onTap() {
        val uri: Uri
        // A parse failure is logged and the tap is dropped.
        try {
            uri = Uri.parse(banner.url)
        } catch (e: Exception) {
            Log.d(TAG, "error parsing ${banner.url}: $e")
            return
        }

        // Any other scheme is ignored, so the tap does nothing.
        when (uri.scheme) {
            "asset" -> GlobalScope.launch(Dispatchers.Main) {
                openAsset(uri)
            }
            "http", "https" -> {
                openWeb(uri)
            }
        }
    }

    private suspend fun openAsset(uri: Uri) {
        delegate.blockScreen()

        try {
            val assetId = uri.host.toInt()
            val asset = withContext(Dispatchers.IO) {
                app.api.getAsset(assetId)
            }

            when (asset.type) {
                "channel" -> delegate.addModule(ModuleType.ChannelInfo, ModuleDelegate.StackType.Stack, asset)
                "movie" -> delegate.addModule(ModuleType.MovieInfo, ModuleDelegate.StackType.Stack, asset)
                "series" -> delegate.addModule(ModuleType.SeriesInfo, ModuleDelegate.StackType.Stack, asset)
                else -> throw IllegalArgumentException("unsupported asset type: ${asset.type}")
            }
        } catch (e: Exception) {
            Log.d(TAG, "error opening $uri: $e")
            delegate.unblockScreen()
        }
    }

    private fun openWeb(url: Uri) {
        delegate.showWebSite(url.toString())
    }

    companion object {
        const val TAG = "BannerPanelItem"
    }
}
